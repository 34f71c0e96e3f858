/*
 * Handles a failed Volley request on the ApiBackend handler thread: builds the ApiResult's error
 * from the response body when there is one, retries when there is none, optionally sends an error
 * record, and then calls the callback. A retry returns early, so the callback is called once, by
 * the last attempt.
 */
package com.pelnetro.smartaccesssdk;

import com.android.volley.VolleyError;
import com.pelnetro.smartaccesssdk.errors.RenviniaACServiceException;

import api.ApiCallback;

import java.nio.charset.Charset;

import org.json.JSONException;
import org.json.JSONObject;

class ResponseHandlerTask implements Runnable {

    final ApiBackend backend;
    final VolleyError error;
    final ApiResult result;
    final int retryCount;
    final int method;
    final String url;
    final JSONObject body;
    final String authorization;
    final ApiCallback callback;
    final int retryDelayMs;
    final boolean logTiming;

     ResponseHandlerTask(ApiBackend backend,VolleyError error, ApiResult result,int retryCount,int method,String url,JSONObject body,String authorization,ApiCallback callback,int retryDelayMs,boolean logTiming) {

        this.backend = backend;
        this.error = error;
        this.result = result;
        this.retryCount = retryCount;
        this.method = method;
        this.url = url;
        this.body = body;
        this.authorization = authorization;
        this.callback = callback;
        this.retryDelayMs = retryDelayMs;
        this.logTiming = logTiming;
    }

    /**
     * Passes retryCount - 1 on, so sendWithLogging's 2 gives retries at counts 1 and 0 before
     * giving up.
     */
    private void retryDelayed(int method, String url, JSONObject body, String authorization, ApiCallback callback, int retryCount, int retryDelayMs, boolean logTiming) {

        backend.sendRequest(method,url,body,authorization,callback,retryCount-1,retryDelayMs,logTiming);

    }

    @Override
    public void run() {

        String response = null;

        error.toString();

        result.setSuccessful(false);



        RenviniaACServiceException renviniaACServiceException = null;

        // Stays true only when the error carries no response body; only then is the request retried
        boolean parseError = true;

        if (error.networkResponse != null && error.networkResponse.data != null) {

            parseError = false;

            try {

                // Any error response with a body, such as 400, 401 or 500, takes this path and is
                // not retried.
                response = new String(error.networkResponse.data, Charset.forName("UTF-8"));
                JSONObject object = new JSONObject(response);


                result.setStatus(error.networkResponse.statusCode);
                result.setResponse(object);

                // For {"message":{"errorMessage":"Denied"}} the error text is Denied; for
                // {"message":"Denied"} it is Denied too; with no message it is the string null.
                Object err = object.opt("message");

                if (err instanceof JSONObject) {

                    renviniaACServiceException = new RenviniaACServiceException("ApiError",result.getStatus(),((JSONObject) err).optString("errorMessage"),null,error);
                    result.setError(renviniaACServiceException);

                } else  {

                    renviniaACServiceException = new RenviniaACServiceException("ApiError",result.getStatus(),String.valueOf(err),null,error);
                    result.setError(renviniaACServiceException);


                }

            } catch (JSONException e) {

                // A non-JSON body becomes the error text as is; the status is not set because
                // setStatus comes after parsing.
                renviniaACServiceException = new RenviniaACServiceException("ApiError",result.getStatus(),response,null,error);

            }
        }

        if (parseError == true) {

            if (retryCount > 0) {

                // The retry is posted back to the same handler after retryDelayMs, and this
                // attempt ends without calling back.
                backend.handler.postDelayed(() -> retryDelayed(method,url,body,authorization,callback,retryCount,retryDelayMs,logTiming),retryDelayMs);
                return;

            }
            renviniaACServiceException = new RenviniaACServiceException("ApiError",result.getStatus(),"Could not contact the cloud server. Please check your internet connection.",null,error);

        }

        // Set again after the branches so the JSON-parse and no-body cases also get their
        // exception.
        result.setError(renviniaACServiceException);

        if (logTiming == true) {


            backend.endTime = (int) (System.currentTimeMillis() / 1000);
            JSONObject data = new JSONObject(new TimingInfo(this));

            // This JSONObject shadows the VolleyError field within the block.
            JSONObject error = new JSONObject(new ErrorReport(this,data,renviniaACServiceException));

            // Sent with the request's token as the tag; listener must already be set.
            backend.listener.sendAsyncTaggedRecord("error","api",1,error,authorization);

        }




        this.callback.onResult(result);

    }
}
