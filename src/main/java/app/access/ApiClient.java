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

import h9.a0_2;
import h9.c0_2;
import h9.d0_2;
import h9.e0_2;
import h9.f_2;
import h9.y_2;
import h9.z_2;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import u1.n_2;
import u1.o_2;

import v1.m_2;

/**
 * A single shared client for the app's HTTP calls. Authenticated calls first fetch an id token
 * through SessionStateManager, which returns the token in pair.first or a failure in pair.second.
 * The token is sent as-is in the Authorization header.
 */
public class ApiClient {
    private static final String TAG = "h";
    private static ApiClient instance;
    private String idToken;
    private Context context;
    private o_2 requestQueue;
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
        // Only the application context is kept, so the shared instance never holds on to an
        // activity.
        this.context = context.getApplicationContext();
        idToken = ((CognitoConfig)this.context.getApplicationContext()).getIdTokenFromMemory();
        this.requestQueue = m_2.a(context);
    }

    /**
     * Only the context from the first call is used. Once the instance exists, later arguments are
     * ignored.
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

    public void postJson(String url, JSONObject params, ResultCallback callback) {
        Log.d(TAG, "postURL : " + url);
        // 1 is Volley's POST method.
        sendRequest(1, url, params, callback);
    }
    public void postUrlWithAuthFlag(String url, boolean authFlag, JSONObject params, ResultCallback callback) {
        Log.d(TAG, "postURL : " + url);
        sendUnauthenticatedRequest(1, url, params, callback, authFlag);
    }

    public void putJson(String url, JSONObject params, ResultCallback callback) {
        // 7 is Volley's PATCH method
        sendRequest(7, url, params, callback);
    }

    public void getUrl(String url, ResultCallback callback) {
        Log.d(TAG, "getURL:" + url);
        // 0 is Volley's GET method.
        sendRequest(0, url, null, callback);
    }

    public void deleteUrl(String url, ResultCallback callback) {
        // 3 is Volley's DELETE method.
        sendRequest(3, url, null, callback);
    }



    public void sendRequest(int method, String url, JSONObject params,
                            final ResultCallback callback) {
        final ApiResult result = new ApiResult();
        // The token lookup answers through this lambda. Exactly one of the two branches below
        // reports to the callback.
        SessionStateManager.getInstance(context).fetchIdToken(pair -> {
            if (pair.second == null) {
                Log.d(TAG, "sendRequest: " + url);
                n_2 request = new v1.i_2(method, url, params,
                        response -> {
                            Log.i(TAG, url + " : Response:" + response.toString());
                            result.setSuccess(true);
                            result.setResponse(response);
                            callback.handleResult(result);
                        },
                        error -> {
                            Log.e(TAG, "sendRequest: ", error);
                            result.setSuccess(false);
                            // An error body is used only when it parses as JSON. The error's
                            // status code is set inside the same try, so a non-JSON body leaves
                            // the status code unrecorded here as well.
                            if (error.j != null && error.j.b != null) {
                                String responseBody = null;
                                try {
                                    responseBody = new String(error.j.b, Charset.forName("UTF-8"));
                                    JSONObject jsonObject = new JSONObject(responseBody);

                                    result.setStatusCode(error.j.a);
                                    result.setResponse(jsonObject);
                                } catch (JSONException e) {
                                    Log.e(TAG, "Error Response parse error for:" + responseBody);
                                }
                            }
                            // The callback sees the 401 result before the session is marked
                            // invalidated.
                            callback.handleResult(result);
                            if (result.getStatusCode() == 401) {
                                SessionStateManager.getInstance(context).markSessionInvalidated();
                            }
                        }) {
                    @Override
                    public Map<String, String> p() {
                        Map<String, String> headers = new HashMap<>();
                        headers.put("Content-Type", "application/json");
                        headers.put("Authorization", pair.first);
                        return headers;
                    }

                    @Override
                    protected u1.p_2<JSONObject> H(u1.k_2 response) {
                        if (response != null) {
                            result.setStatusCode(response.a);
                        }
                        return super.H(response);
                    }
                };
                // Print complete request
                Log.i(TAG, "JSONRequest: url: " + request.A());
                Log.i(TAG, "JSONRequest: body" + params);

                request.L(new u1.e_2(20000, 0, 1.0f));
                requestQueue.a(request);
            } else {
                result.setSuccess(false);
                callback.handleResult(result);
                // Only this exact message marks the session expired. Any other token failure is
                // just reported as a failure.
                if ("Need to login again".equals(pair.second.getMessage())) {
                    SessionStateManager.getInstance(context).markSessionExpired();
                }
            }
        });

    }

    public void sendUnauthenticatedRequest(int method, String url, JSONObject params,
                            final ResultCallback callback, boolean authFlag) {
        final ApiResult result = new ApiResult();
            // A request is sent only when authFlag is false. With true, nothing is sent and the
            // callback is never called.
            if (!authFlag) {
                n_2 request = new v1.i_2(method, url, params,
                        response -> {
                            Log.i(TAG, url + " : Response:" + response.toString());
                            result.setSuccess(true);
                            result.setResponse(response);
                            callback.handleResult(result);
                        },
                        error -> {
                            Log.e(TAG, "sendRequest: ", error);
                            result.setSuccess(false);
                            if (error.j != null && error.j.b != null) {
                                String responseBody = null;
                                try {
                                    responseBody = new String(error.j.b, Charset.forName("UTF-8"));
                                    JSONObject jsonObject = new JSONObject(responseBody);

                                    result.setStatusCode(error.j.a);
                                    result.setResponse(jsonObject);
                                } catch (JSONException e) {
                                    Log.e(TAG, "Error Response parse error for:" + responseBody);
                                }
                            }
                            callback.handleResult(result);
                        }) {
                    @Override
                    protected u1.p_2<JSONObject> H(u1.k_2 response) {
                        if (response != null) {
                            result.setStatusCode(response.a);
                        }
                        return super.H(response);
                    }

                    @Override
                    public Map<String, String> p() {
                        Map<String, String> headers = new HashMap<>();
                        headers.put("Content-Type", "application/json");
                        return headers;
                    }
                };
                // Print complete request
                Log.i(TAG, "JSONRequest: url: " + request.A());
                Log.i(TAG, "JSONRequest: body" + params);

                request.L(new u1.e_2(20000, 0, 1.0f));
                requestQueue.a(request);
            }
    }

    /**
     * Uses a separate client from the JSON calls. Each outcome is posted to a handler on the main
     * looper, so the callback runs on the main thread.
     */
    public void multipartRequestFor(String url, Map<String, String> map, List<AppUtils.FileAttachment> files, ResultCallback callback) {
        ApiResult result = new ApiResult();

        SessionStateManager.getInstance(context).fetchIdToken(pair -> {
            multipartRequest(map, files, url, callback, result, pair);

        });
    }
    private void multipartRequest(Map<String, String> map, List<AppUtils.FileAttachment>files, String url,
                                  ResultCallback callback, ApiResult result, Pair<String, Exception> pair) {
        if (pair.second == null) {
            a0_2 client = new a0_2().z().a();

            z_2.a_2 requestBody = new z_2.a_2().e(z_2.k);
            // Text fields are added before the file parts, in the map's iteration order.
            for (Map.Entry<String, String> entry : map.entrySet()) {
                requestBody.a(entry.getKey(), entry.getValue());
            }
            for (AppUtils.FileAttachment f : files) {
                requestBody.b(f.getFieldName(), f.getFile().getName(),
                        d0_2.c(y_2.f(f.getMimeType()), f.getFile()));
            }
            z_2 requestBody2 = requestBody.d();
            c0_2 request = new c0_2.a_2()
                    .h(url)
                    .e("POST", requestBody2)
                    .a("Content-Type", "multipart/form-data")
                    .a("Authorization", pair.first)
                    .b();
            Log.e(TAG, "multipartRequest BODY: " + requestBody2.toString() );
            client.A(request).v(new f_2() {
                Handler mainHandler = new Handler(context.getMainLooper());
                @Override public void a(h9.e_2 call, IOException e) {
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

                // Network failures go to a. Any response that arrives, whatever its status, comes
                // here with its status code. A body that is not JSON leaves the response unset,
                // but the result is still delivered.
                @Override public void b(h9.e_2 call, e0_2 response) {
                    ApiResult callResult = new ApiResult();
                    callResult.setSuccess(response.o0());
                    callResult.setStatusCode(response.i0());

                    String json = response.i().i0();
                    try {
                        JSONObject jsonObject = new JSONObject(json);
                        callResult.setResponse(jsonObject);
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
            // The result passed in from multipartRequestFor is used only on this token-failure
            // path. Both network outcomes above build their own.
            result.setSuccess(false);
            callback.handleResult(result);
            if ("Need to login again".equals(pair.second.getMessage())) {
                SessionStateManager.getInstance(context).markSessionExpired();
            }
        }
    }
}
