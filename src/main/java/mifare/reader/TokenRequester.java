/*
 * Sends JSON requests over Volley and reports each outcome through an AccessLogicRunnable. get,
 * post and patch all go through sendJsonRequest, which builds one ResponseHolder per request. The
 * request records the status code while parsing, then the success or error handler fills the
 * holder and calls the listener's run with it. Each request carries the stored token as its
 * Authorization header, allows 7.5 seconds, and is never retried.
 */
package mifare.reader;

import android.content.Context;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TokenRequester {
    private final static String TAG = "c";

    // Auth token to send for the access service
    private String authToken;

    // Application context
    private Context appContext;

    // Queue to run the volley requests on
    private RequestQueue requestQueue;

    /**
     * One request queue per instance, shared by every call made through it; the token is sent
     * exactly as given.
     */
    public TokenRequester(Context context, String authToken) {
        Log.i(TAG, "Fetching initial id token");
        appContext = context.getApplicationContext();
        this.authToken = authToken;
        requestQueue = Volley.newRequestQueue(context);
    }

    /**
     * Make a GET request
     *
     * @param url Request url
     * @param listener Callback function that is called with the result
     */
    public void get(String url, AccessLogicRunnable listener) {
        sendJsonRequest(Request.Method.GET, url, null, listener);
    }

    /**
     * Make a POST request
     *
     * @param url Request url
     * @param jsonData BODY
     * @param listener Callback function that is called with the result
     */
    public void post(String url, JSONObject jsonData, AccessLogicRunnable listener) {
        // A null jsonData sends the request with no body.
        sendJsonRequest(Request.Method.POST, url, jsonData,listener);
    }

    /**
     * Make a PATCH request
     *
     * @param url Request url
     * @param jsonData BODY
     * @param listener Callback function that is called with the result
     */
    public void patch(String url, JSONObject jsonData, AccessLogicRunnable listener) {
        sendJsonRequest(Request.Method.PATCH, url, jsonData, listener);
    }

    /**
     * Marks the holder as successful and stores the parsed body; the status code was already set
     * in parseNetworkResponse.
     */
    private static void onResponse(String url, ResponseHolder response, AccessLogicRunnable listener,
                                   JSONObject data) {
        Log.i(TAG, url + " : Response:" + data.toString());
        response.setSuccess(true);
        response.setData(data);
        listener.run(response);
    }

    /**
     * Sets success to false; the status code and data are filled only when the server sent a body
     * that parses as JSON.
     */
    private static void onError(ResponseHolder response, AccessLogicRunnable listener,
                                VolleyError error) {
        Log.e(TAG, "sendRequest: ", error);
        response.setSuccess(false);
        // networkResponse is null for failures with no HTTP reply, such as a timeout or no
        // connection, so the holder keeps errorCode and data as they were.
        if (error.networkResponse != null && error.networkResponse.data != null) {
            String s = null;
            try {
                s = new String(error.networkResponse.data,
                        Charset.forName("UTF-8"));
                JSONObject data = new JSONObject(s);
                response.setErrorCode(error.networkResponse.statusCode);
                response.setData(data);
            } catch (JSONException e) {
                Log.e(TAG, "Error Response parse error for:" + s);
            }
        }
        listener.run(response);
        response.getErrorCode();
    }

    private void sendJsonRequest(final int httpMethod, final String url, JSONObject jsonData,
                                 final AccessLogicRunnable listener) {
        // The handlers and parseNetworkResponse all capture this single holder, which ties one
        // request to one result.
        ResponseHolder response = new ResponseHolder();
        Request<JSONObject> request = new JsonObjectRequest(
                httpMethod,
                url,
                jsonData,
                j -> onResponse(url, response ,listener ,j),
                error -> onError(response, listener, error)) {
            @Override
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse networkResponse) {
                if (networkResponse != null)
                    response.setErrorCode(networkResponse.statusCode);
                return super.parseNetworkResponse(networkResponse);
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json");
                headers.put("Authorization", authToken);
                return headers;
            }

        };

        Log.i(TAG, "JSONRequest: url: " + request.getUrl());
        Log.i(TAG, "JSONRequest: body" + jsonData);

        // 7500 ms timeout, zero retries and a backoff multiplier of 1.0, so a slow reply fails
        // once, without a resend.
        request.setRetryPolicy(new DefaultRetryPolicy(7500, 0, 1.0f));
        requestQueue.add(request);
    }

}
