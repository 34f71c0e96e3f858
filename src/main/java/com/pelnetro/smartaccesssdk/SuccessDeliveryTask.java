/*
 * Finishes a successful Volley request on the ApiBackend handler thread: marks the shared
 * ApiResult successful, attaches the parsed JSON body and calls the callback; the status code was
 * already set in parseNetworkResponse.
 */
package com.pelnetro.smartaccesssdk;

import api.ApiCallback;

import org.json.JSONObject;

class SuccessDeliveryTask implements Runnable {

    final ApiBackend backend;
    final String url;
    final JSONObject body;
    final ApiResult result;
    final ApiCallback callback;

    SuccessDeliveryTask(ApiBackend backend,String url,JSONObject body, ApiResult result,ApiCallback callback)
    {
        this.backend = backend;
        this.url = url;
        this.body = body;
        this.result = result;
        this.callback = callback;
    }

    @Override
    public void run() {

        body.toString();

        result.setSuccessful(true);

        result.setResponse(body);

        callback.onResult(result);

    }
}
