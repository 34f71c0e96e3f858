/*
 * Receives the token fetched for requestWithAuth and sends the request with logging; a result with
 * status 401 goes to refreshToken with a RetryAfterReloginCallback, any other result straight to
 * the caller.
 */
package com.pelnetro.smartaccesssdk;

import api.ApiCallback;

import callbacks.ResultCallback;

import org.json.JSONObject;

class TokenRetryCallback implements ResultCallback<String> {

    final ApiBackend backend;
    final int method;
    final String url;
    final JSONObject body;
    final ApiCallback callback;

     TokenRetryCallback(ApiBackend backend,int method,String url,JSONObject body,ApiCallback callback) {

        this.backend = backend;
        this.method = method;
        this.url = url;
        this.body = body;
        this.callback = callback;

    }

    @Override public void onSuccess(final String token) {
        backend.sendWithLogging(this.method, this.url, this.body, token, result -> retryOnUnauthorized(method, url, body, callback, result));
    }

    private void retryOnUnauthorized(int method,String url,JSONObject body,ApiCallback callback,ApiResult result)
    {
        // Only 401 triggers the refresh; 403 and other statuses pass through unchanged.
        if(result.getStatus()==401)
        {
            backend.dispatcher.refreshToken(new RetryAfterReloginCallback(this,method,url,body,callback, result));

        }
        else {

            callback.onResult(result);

        }
    }
    /**
     * The token could not be fetched, so no request is sent; the caller gets a failed ApiResult
     * holding that throwable.
     */
    @Override
    public void onFailure(Throwable t) {



        final ApiResult result = new ApiResult();
        result.setSuccessful(false);

        result.setError(t);
        callback.onResult(result);

    }

}
