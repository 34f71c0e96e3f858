/*
 * Sends the SDK's authenticated HTTP calls: JSON requests through a Volley queue and log-file
 * uploads through OkHttp. Public entries first get a token from TokenStorage through a callback
 * object, which then calls sendWithLogging or uploadLogFile. Volley results move onto a private
 * handler thread, where SuccessDeliveryTask or ResponseHandlerTask fills the ApiResult, retries
 * failures that lack a response body and calls the ApiCallback. startTime and endTime are fields
 * shared by every request and read when a failure is logged.
 */
package com.pelnetro.smartaccesssdk;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.pelnetro.smartaccesssdk.errors.RenviniaACServiceException;

import api.ApiCallback;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

class ApiBackend {



    /**
     * Runs on the ApiBackend HandlerThread; result delivery and the delayed Volley retries in
     * ResponseHandlerTask are posted here.
     */
    Handler handler;
    private final RequestQueue requestQueue;
    /**
     * Epoch seconds written when any request is sent (startTime) or a logged failure is handled
     * (endTime); TimingInfo reads both.
     */
    int startTime;
    int endTime;

    /**
     * ResponseHandlerTask calls the listener without a null check when a request sent with logging
     * fails, so it has to be set first.
     */
    public void setListener(EventReporter listener) {

        this.listener = listener;
    }

    EventReporter listener;
    final TokenStorage dispatcher;
    private final String keyPairId;

    ApiBackend(Context context, TokenStorage dispatcher) {

        this.requestQueue = Volley.newRequestQueue(context);

        this.dispatcher = dispatcher;

        // Read once here and sent as the key-pair-id header on every Volley request.
        this.keyPairId = KeyStoreHelper.getKeyPairId(context);

        HandlerThread handlerThread = new HandlerThread("ApiBackend");
        handlerThread.start();

        handler = new Handler(handlerThread.getLooper());



    }

    public void get(String url, ApiCallback callback) {

        // 0 and 1 are Volley's Request.Method GET and POST codes.
        requestWithAuth(0,url,null,callback);
    }

    public void post(String url, JSONObject params, ApiCallback callback) {

        requestWithAuth(1,url,params, callback);
    }

    /**
     * The upload goes through UploadTokenCallback, which adds the 401 refresh and a transport
     * retry count of 2.
     */
    public void uploadFile(String url,File file, ApiCallback callback) {

        dispatcher.fetchToken(new UploadTokenCallback(this,url,file, callback));

    }

    final void uploadLogFile(final String url, File file, String token, final ApiCallback callback, final int failures, final int retryDelay) {

        // A new OkHttp client per attempt; the token is sent as the Authorization header as given,
        // with no scheme prefix.
        final OkHttpClient client = new OkHttpClient()
                .newBuilder()
                .build();

        MediaType fileMediaType = MediaType.parse("text/plain");
        final RequestBody reqBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("logFile", file.getName(),RequestBody.create(fileMediaType, file))
                .build();

        Request request = new Request.Builder()
                .url(url)
                .method("POST", reqBody)
                .addHeader("Content-Type", "multipart/form-data")
                .addHeader("Authorization", token)
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

                // Only transport failures retry: failures 2 allows three attempts, the count going
                // 2, 1, 0 before the error is reported; retries are posted to the main looper, not
                // to handler.
                if (failures > 0) {

                    // Retry after retryDelay ms
                    new Handler(Looper.getMainLooper()).postDelayed(() -> retryUpload(url, file, token, callback, failures, retryDelay), retryDelay);
                    return;
                }

                Throwable throwable = e;

                ApiResult result = new ApiResult();
                result.setSuccessful(false);
                result.setError(new RenviniaACServiceException("ApiError",result.getStatus(),"Could not contact the cloud server. Please check your internet connection.",null,throwable));

                callback.onResult(result);

            }

            private void retryUpload(String url, File file, String token, ApiCallback callback, int failures, int retryDelay) {
                uploadLogFile(url, file, token, callback, failures - 1, retryDelay);
            }

            // Any HTTP status, 4xx and 5xx included, ends the attempt without retry; the kept
            // status lets UploadTokenCallback spot a 401.
            @Override
            public void onResponse(Call call, Response response) {


                ApiResult result = new ApiResult();
                result.setSuccessful(response.isSuccessful());

                result.setStatus(response.code());
                if (!response.isSuccessful()) {
                    result.setError(new RenviniaACServiceException("ApiError",result.getStatus(),"Could not contact the cloud server. Please check your internet connection.",null,null));
                    response.toString();
                    result.getError();
                }

                response.close();
                callback.onResult(result);
            }
        });

        file.getName();

    }

    /**
     * A 401 triggers a token refresh and one more send with the refreshed token, whose result
     * goes to the caller.
     */
    public void requestWithAuth(int method, String url,JSONObject params, final ApiCallback callback) {

        dispatcher.fetchToken(new TokenRetryCallback(this,method,url,params,callback));

    }


    final void sendRequest(final int method, final String url, JSONObject params, final String token, final ApiCallback callback, final int failures, final int retryDelay, final boolean report) {

        final ApiResult result = new ApiResult();
        // Whole seconds; each new request or retry overwrites this shared value.
        startTime = (int) (System.currentTimeMillis()/ 1000);



        final ApiBackend backend = this;
        // Success goes to postSuccess and any VolleyError to postResponse; both only hand the work
        // to the handler thread.
        com.android.volley.Request<JSONObject> request = new JsonObjectRequest(method, url, params, response -> backend.postSuccess(url, result, callback, response), error -> backend.postResponse(result, failures, method, url, params, token, callback, retryDelay, report, error)) {



            @Override
            public Map<String, String> getHeaders() {

                Map<String, String> headers = new HashMap<>();

                headers.put("Content-Type", "application/json");
                headers.put("Authorization", token);
                headers.put("sp-api-key", "YOUR_API_KEY");
                headers.put("key-pair-id", keyPairId);

                return headers;
            }

            @Override
            protected com.android.volley.Response<JSONObject> parseNetworkResponse(NetworkResponse response) {


                // Records the status before parsing so a successful result carries its code; error
                // responses get theirs in ResponseHandlerTask.
                if (response != null) {

                    result.setStatus(response.statusCode);
                }

                return super.parseNetworkResponse(response);
            }
        };

        request.toString();

        Objects.toString(params);

        // 20 s timeout and zero Volley-level retries, so the only retries are the bodiless-failure
        // ones counted by failures.
        request.setRetryPolicy(new DefaultRetryPolicy(20000, 0, 1.0F));

        this.requestQueue.add(request);

    }

    public void sendWithLogging(int method, final String url, JSONObject params, final String token, final ApiCallback callback) {

        // 2 retries 1000 ms apart; report true makes ResponseHandlerTask send an error record with
        // timing for a failed request.
        sendRequest(method, url, params, token, callback, 2, 1000, true);

    }

    public void sendWithoutLogging(int method, final String url, JSONObject params, final String token, final ApiCallback callback) {

        sendRequest(method, url, params, token, callback, 2, 1000, false);

    }

    /**
     * Volley delivers listener calls on the main thread; this and postResponse move the result
     * handling onto the ApiBackend handler thread.
     */
    private void postSuccess(String url, ApiResult result, ApiCallback callback, JSONObject response) {

        handler.post(new SuccessDeliveryTask(this,url,response,result,callback));

    }

    private void postResponse(ApiResult result, int failures, int method, String url, JSONObject params, String token, ApiCallback callback, int retryDelay, boolean report, VolleyError error) {

        handler.post(new ResponseHandlerTask(this,error,result,failures,method,url,params,token,callback,retryDelay,report));

    }




}
