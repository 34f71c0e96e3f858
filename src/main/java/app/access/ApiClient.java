/*
 * Sends JSON and multipart HTTP requests to a backend and reports each outcome to a ResultCallback
 * as an ApiResult holding a success flag, the HTTP status code in its count, and any JSON body.
 * One shared instance holds the application context and one Volley request queue. Authenticated
 * calls first ask SessionStateManager.fetchIdToken for a pair: the first value becomes the
 * Authorization header, and a non-null second value is an error that fails the call at once. A 401
 * reply marks the session invalidated, and a token error reading "Need to login again" marks it
 * expired. Multipart uploads use OkHttp and post their result back to the main thread.
 */
package app.access;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.util.Pair;

import app.main.AppUtils;
import app.main.SessionStateManager;

import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoDevice;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUser;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserSession;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.AuthenticationContinuation;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.ChallengeContinuation;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.MultiFactorAuthenticationContinuation;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.AuthenticationHandler;
import com.renvinia.smartaccess.Shared.CognitoConfig;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

public class ApiClient {
    private static final String TAG = "h";
    private static ApiClient instance;
    /**
     * Filled at construction from the token the application object keeps in memory, and refreshed
     * by authHandler.
     */
    private String idToken;
    private Context context;
    private RequestQueue requestQueue;
    /**
     * Cognito session callbacks. A successful session stores its ID token's JWT string. A request
     * for sign-in details falls back to the token the application object holds in memory. MFA and
     * challenge callbacks do nothing, and failure only logs.
     */
    private AuthenticationHandler authHandler = new AuthenticationHandler() {
        @Override
        public void onSuccess(CognitoUserSession cognitoUserSession, CognitoDevice device) {
            idToken = cognitoUserSession.getIdToken().getJWTToken();
            Log.i("from getsession", "idtoken updated");
        }

        @Override
        public void getAuthenticationDetails(AuthenticationContinuation authenticationContinuation, String username) {
            idToken = ((CognitoConfig) context.getApplicationContext()).getIdTokenFromMemory();
            Log.i("from getsession", "getAuthenticationDetails");
        }

        @Override
        public void getMFACode(MultiFactorAuthenticationContinuation multiFactorAuthenticationContinuation) {

        }

        @Override
        public void onFailure(Exception e) {

            Log.i("from getsession", "failure");
        }

        @Override
        public void authenticationChallenge(ChallengeContinuation challengeContinuation) {

        }
    };



    private ApiClient(Context context) {
        Log.i(TAG, "Fetching initial id token");
        // Only the application context is kept, so the long-lived singleton holds no reference to
        // the activity or service that created it.
        this.context = context.getApplicationContext();
        // The application object must be a CognitoConfig, or this cast throws ClassCastException.
        idToken = ((CognitoConfig)this.context.getApplicationContext()).getIdTokenFromMemory();
        this.requestQueue = Volley.newRequestQueue(context);
    }

    /**
     * Creates the shared instance on the first call. Later calls return it unchanged and ignore
     * the context they pass.
     */
    public static ApiClient getInstance(Context context) {
        if (instance == null) {
            instance = new ApiClient(context);
        }
        return instance;
    }
    @Deprecated
    public static ApiClient getInstanceForUser(CognitoUser user, Context context) {
        return getInstance(context);
    }

    /**
     * Volley method code 1 is POST. The token handling and result delivery are those of
     * sendRequest.
     */
    public void postJson(String url, JSONObject params, ResultCallback callback) {
        Log.d(TAG, "postURL : " + url);
        sendRequest(1, url, params, callback);
    }
    /**
     * Sends a POST without an Authorization header only when authFlag is false. When authFlag is
     * true nothing is queued and the callback is never called.
     */
    public void postUrlWithAuthFlag(String url, boolean authFlag, JSONObject params, ResultCallback callback) {
        Log.d(TAG, "postURL : " + url);
        sendUnauthenticatedRequest(1, url, params, callback, authFlag);
    }

    public void putJson(String url, JSONObject params, ResultCallback callback) {
        // 7 is Volley's PATCH method
        sendRequest(7, url, params, callback);
    }

    /**
     * Volley method code 0 is GET. With a null body, JsonObjectRequest sends no payload.
     */
    public void getUrl(String url, ResultCallback callback) {
        Log.d(TAG, "getURL:" + url);
        sendRequest(0, url, null, callback);
    }

    /**
     * Volley method code 3 is DELETE, sent with no body.
     */
    public void deleteUrl(String url, ResultCallback callback) {
        sendRequest(3, url, null, callback);
    }



    /**
     * Fetches a token, then queues a JsonObjectRequest whose listeners fill one ApiResult and hand
     * it to the callback. Volley delivers its listeners on the main thread. The token-error branch
     * instead calls the callback from the thread that runs fetchIdToken's callback.
     */
    public void sendRequest(int method, String url, JSONObject params,
                            final ResultCallback callback) {
        // Created once per call and shared by parseNetworkResponse, which records the status of a
        // successful reply, and by whichever listener finishes the call.
        final ApiResult result = new ApiResult();
        SessionStateManager.getInstance(context).fetchIdToken(pair -> {
            // A null second value means the token fetch succeeded and pair.first holds the token.
            if (pair.second == null) {
                Log.d(TAG, "sendRequest: " + url);
                com.android.volley.Request<JSONObject> request = new JsonObjectRequest(method, url, params,
                        response -> {
                            Log.i(TAG, url + " : Response:" + response.toString());
                            result.setSuccess(true);
                            result.setJson(response);
                            callback.handleResult(result);
                        },
                        error -> {
                            Log.e(TAG, "sendRequest: ", error);
                            result.setSuccess(false);
                            // Without a networkResponse no reply arrived, for example after a
                            // timeout or with no connection, so only success=false is reported.
                            if (error.networkResponse != null && error.networkResponse.data != null) {
                                String responseBody = null;
                                try {
                                    responseBody = new String(error.networkResponse.data, Charset.forName("UTF-8"));
                                    JSONObject jsonObject = new JSONObject(responseBody);

                                    // The status code is stored only after the body parses as
                                    // JSON. An error reply with a non-JSON body therefore leaves
                                    // the count unset, and the 401 check below does not fire.
                                    result.setCount(error.networkResponse.statusCode);
                                    result.setJson(jsonObject);
                                } catch (JSONException e) {
                                    Log.e(TAG, "Error Response parse error for:" + responseBody);
                                }
                            }
                            callback.handleResult(result);
                            // Runs after the callback has received the failure, so callers see the
                            // result before the session state changes.
                            if (result.getCount() == 401) {
                                SessionStateManager.getInstance(context).markSessionInvalidated();
                            }
                        }) {
                    @Override
                    public Map<String, String> getHeaders() {
                        Map<String, String> headers = new HashMap<>();
                        headers.put("Content-Type", "application/json");
                        // The token is sent exactly as fetchIdToken returned it; no scheme prefix
                        // is added here.
                        headers.put("Authorization", pair.first);
                        return headers;
                    }

                    @Override
                    protected com.android.volley.Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                        if (response != null) {
                            result.setCount(response.statusCode);
                        }
                        return super.parseNetworkResponse(response);
                    }
                };
                // Print complete request
                Log.i(TAG, "JSONRequest: url: " + request.getUrl());
                Log.i(TAG, "JSONRequest: body" + params);

                // 20000 ms timeout and 0 retries: a single attempt that fails after 20 seconds.
                // The 1.0 backoff multiplier has no effect when there are no retries.
                request.setRetryPolicy(new DefaultRetryPolicy(20000, 0, 1.0f));
                requestQueue.add(request);
            } else {
                result.setSuccess(false);
                callback.handleResult(result);
                // Only this exact message marks the session expired. Any other token error just
                // fails the call.
                if ("Need to login again".equals(pair.second.getMessage())) {
                    SessionStateManager.getInstance(context).markSessionExpired();
                }
            }
        });

    }

    public void sendUnauthenticatedRequest(int method, String url, JSONObject params,
                            final ResultCallback callback, boolean authFlag) {
        // Same request shape as sendRequest but with no token and no session-state handling, so a
        // 401 here changes nothing.
        final ApiResult result = new ApiResult();
            if (!authFlag) {
                com.android.volley.Request<JSONObject> request = new JsonObjectRequest(method, url, params,
                        response -> {
                            Log.i(TAG, url + " : Response:" + response.toString());
                            result.setSuccess(true);
                            result.setJson(response);
                            callback.handleResult(result);
                        },
                        error -> {
                            Log.e(TAG, "sendRequest: ", error);
                            result.setSuccess(false);
                            if (error.networkResponse != null && error.networkResponse.data != null) {
                                String responseBody = null;
                                try {
                                    responseBody = new String(error.networkResponse.data, Charset.forName("UTF-8"));
                                    JSONObject jsonObject = new JSONObject(responseBody);

                                    result.setCount(error.networkResponse.statusCode);
                                    result.setJson(jsonObject);
                                } catch (JSONException e) {
                                    Log.e(TAG, "Error Response parse error for:" + responseBody);
                                }
                            }
                            callback.handleResult(result);
                        }) {
                    @Override
                    protected com.android.volley.Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                        if (response != null) {
                            result.setCount(response.statusCode);
                        }
                        return super.parseNetworkResponse(response);
                    }

                    @Override
                    public Map<String, String> getHeaders() {
                        Map<String, String> headers = new HashMap<>();
                        headers.put("Content-Type", "application/json");
                        return headers;
                    }
                };
                // Print complete request
                Log.i(TAG, "JSONRequest: url: " + request.getUrl());
                Log.i(TAG, "JSONRequest: body" + params);

                request.setRetryPolicy(new DefaultRetryPolicy(20000, 0, 1.0f));
                requestQueue.add(request);
            }
    }

    /**
     * Fetches a token for each upload. It passes the pair, and a fresh ApiResult that is used only
     * if the token fetch fails, to multipartRequest.
     */
    public void multipartRequestFor(String url, Map<String, String> map, List<AppUtils.Attachment> files, ResultCallback callback) {
        ApiResult result = new ApiResult();

        SessionStateManager.getInstance(context).fetchIdToken(pair -> {
            multipartRequest(map, files, url, callback, result, pair);

        });
    }
    /**
     * Builds a multipart form with one text part per map entry and one file part per attachment,
     * then runs it asynchronously on a new OkHttpClient.
     */
    private void multipartRequest(Map<String, String> map, List<AppUtils.Attachment>files, String url,
                                  ResultCallback callback, ApiResult result, Pair<String, Exception> pair) {
        if (pair.second == null) {
            OkHttpClient client = new OkHttpClient().newBuilder().build();

            MultipartBody.Builder requestBody = new MultipartBody.Builder().setType(MultipartBody.FORM);
            for (Map.Entry<String, String> entry : map.entrySet()) {
                requestBody.addFormDataPart(entry.getKey(), entry.getValue());
            }
            for (AppUtils.Attachment f : files) {
                // Each attachment's label is the form field name and the file's own name is the
                // filename. getValue() is parsed as the part's media type.
                requestBody.addFormDataPart(f.getLabel(), f.getFile().getName(),
                        RequestBody.create(MediaType.parse(f.getValue()), f.getFile()));
            }
            MultipartBody requestBody2 = requestBody.build();
            Request request = new Request.Builder()
                    .url(url)
                    .method("POST", requestBody2)
                    .addHeader("Content-Type", "multipart/form-data")
                    .addHeader("Authorization", pair.first)
                    .build();
            Log.e(TAG, "multipartRequest BODY: " + requestBody2.toString() );
            client.newCall(request).enqueue(new Callback() {
                // OkHttp calls back on its own worker threads, so both outcomes are posted through
                // this main-looper Handler before the callback runs.
                Handler mainHandler = new Handler(context.getMainLooper());
                @Override public void onFailure(Call call, IOException e) {
                    ApiResult callResult = new ApiResult();
                    callResult.setSuccess(false);
                    Log.d(TAG, "multipartRequest onFailure: " + e.getLocalizedMessage());
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.handleResult(callResult);
                        }
                    });
                }

                // Network failures go to onFailure. Any response that arrives, whatever its status, comes
                // here with its status code. A body that is not JSON leaves the response unset,
                // but the result is still delivered.
                @Override public void onResponse(Call call, Response response) throws IOException {
                    ApiResult callResult = new ApiResult();
                    callResult.setSuccess(response.isSuccessful());
                    callResult.setCount(response.code());

                    // Reads the whole body into memory, and string() also closes it, so the body
                    // cannot be read again afterwards.
                    String json = response.body().string();
                    try {
                        JSONObject jsonObject = new JSONObject(json);
                        callResult.setJson(jsonObject);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    Log.e(TAG, "multipartRequest onResponse@@@@@@@@: " + response.toString() );

                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.handleResult(callResult);
                        }
                    });
                }
            });
        } else {
            // Uses the result passed in from multipartRequestFor, because no network call was
            // made.
            result.setSuccess(false);
            callback.handleResult(result);
            if ("Need to login again".equals(pair.second.getMessage())) {
                SessionStateManager.getInstance(context).markSessionExpired();
            }
        }
    }
}
