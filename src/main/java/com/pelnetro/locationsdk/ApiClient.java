/*
 * Sends JSON requests through a Volley queue and reports each outcome to a ResultCallback as an
 * ApiResponse. postJson goes through sendRequestWithToken, which first asks TokenStorage for a
 * valid token and only then calls sendRequest. If getting the token fails, that failure goes
 * straight to the callback and no network call is made. sendRequest adds the token and fixed
 * headers and records the HTTP status while the response is parsed. It then routes the result to
 * handleSuccess or handleError; both fill the same ApiResponse and invoke the callback once.
 */
package com.pelnetro.locationsdk;

import android.content.Context;
import android.util.Log;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import app.session.ResultCallback;

import exceptions.ApiException;
import exceptions.ConnectionException;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import callback.Callback;

import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

class ApiClient {
    private static final String TAG = "d";
    private Context context;
    private RequestQueue requestQueue;
    private TokenStorage tokenProvider;

    ApiClient(Context context,
              TokenStorage tokenProvider) {
        // Keeps the application context, not the one passed in, so the stored reference is not
        // tied to the caller's component.
        this.context = context.getApplicationContext();
        this.requestQueue = Volley.newRequestQueue(context);
        this.tokenProvider = tokenProvider;
    }

    /**
     * Runs on a successful reply. The status code was already recorded in parseNetworkResponse, so
     * this only adds the success flag and the body before notifying the callback.
     */
    private static void handleSuccess(String url, final ApiResponse apiResponse, final ResultCallback callback, JSONObject response) {
        Log.i(TAG, url + " : Response:" + response.toString());
        apiResponse.setSuccess(true);
        apiResponse.setData(response);
        callback.onResult(apiResponse);
    }

    private static void handleError(final ApiResponse apiResponse, final ResultCallback callback, VolleyError error) {
        Log.e(TAG, "sendRequest: " + error.toString(), error);
        apiResponse.setSuccess(false);
        // With no response or no response body there is nothing to parse, so the failure is
        // reported as a ConnectionException and the status code and data stay unset.
        if ((error.networkResponse == null) || (error.networkResponse.data == null)) {
            apiResponse.setError(new ConnectionException("Connection failed. Please check your internet connection.", error));
        } else {
            // Declared outside the try so the catch block can still log the raw body text.
            String utf8 = null;
            try {
                utf8 = new String(error.networkResponse.data, Charset.forName("UTF-8"));
                Log.e(TAG, "sendRequest: "+utf8);
                // The error body is expected to be a JSON object. Its status code and body are
                // kept, and its "message" field becomes the ApiException message.
                JSONObject data = new JSONObject(utf8);
                apiResponse.setStatusCode(error.networkResponse.statusCode);
                apiResponse.setData(data);
                String msg = data.optString("message");
                apiResponse.setError(new ApiException(msg, error));
            } catch (JSONException e) {
                Log.e(TAG, "Error Response parse error for:" + utf8);
                apiResponse.setError(new ApiException(e.getMessage(), error));
            }
        }
        // Every branch above reaches this call, so the callback is notified exactly once per
        // failed request.
        callback.onResult(apiResponse);
    }

    /**
     * Always a POST, and always sent with a freshly obtained token.
     */
    public void postJson(String url, JSONObject body,
                         ResultCallback callback) {
        sendRequestWithToken(Request.Method.POST, url, body, callback);
    }

    /**
     * The token string is sent unchanged as the Authorization header value, alongside a JSON
     * content type and an API key header.
     */
    public void sendRequest(int method, final String url, final JSONObject body, final String token,
                            final ResultCallback callback) {
        // A single ApiResponse is shared by the parse override and both listeners, so the status
        // code recorded during parsing is still present when handleSuccess runs.
        final ApiResponse apiResponse = new ApiResponse();
        final JsonObjectRequest request = new JsonObjectRequest(method, url, body,
                response -> handleSuccess(url, apiResponse, callback, response),
                error -> handleError(apiResponse, callback, error)) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("Content-Type", "application/json");
                params.put("Authorization", token);
                params.put("sp-api-key", "YOUR_API_KEY");
                return params;
            }

            @Override
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                if (response != null) {
                    apiResponse.setStatusCode(response.statusCode);
                }
                return super.parseNetworkResponse(response);
            }
        };
        Log.i(TAG, "JSONRequest: " + "url: " + request.getUrl());
        Log.i(TAG, "JSONRequest: " + "body" + body);
        // A 7500 ms timeout with 0 retries and a backoff multiplier of 1 means each request is
        // tried once and fails if no reply arrives within 7.5 s.
        request.setRetryPolicy(new DefaultRetryPolicy(7500, 0, 1f));
        requestQueue.add(request);
    }

    public void sendRequestWithToken(final int method, final String url, final JSONObject body, final ResultCallback callback) {
        // Getting the token is asynchronous, so the request is only built once onSuccess delivers
        // it.
        tokenProvider.getValidToken(new Callback<String>() {
            @Override
            public void onSuccess(String result) {
                ApiClient.this.sendRequest(method, url, body, result, callback);
            }

            @Override
            public void onFailure(Throwable error) {
                ApiResponse apiResponse = new ApiResponse();
                apiResponse.setSuccess(false);
                apiResponse.setError(error);
                callback.onResult(apiResponse);
            }
        });
    }
}
