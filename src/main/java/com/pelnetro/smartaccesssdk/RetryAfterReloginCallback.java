package com.pelnetro.smartaccesssdk;

import api.ApiCallback;

import callbacks.ResultCallback;

import org.json.JSONObject;

/**
 * Runs after the refresh that a 401 triggered. On success the request is sent once more with the
 * refreshed token, and that result (another 401 too) goes to the caller. On error the caller gets
 * the original 401 result.
 */
class RetryAfterReloginCallback implements ResultCallback<String> {

    final TokenRetryCallback tokenRetry;
    final int method;
    final String url;
    final JSONObject body;
    final ApiCallback callback;
    final ApiResult result;

    RetryAfterReloginCallback(TokenRetryCallback tokenRetry,int method,String url,JSONObject body,ApiCallback callback,ApiResult result)
    {



        this.tokenRetry = tokenRetry;
        this.method = method;
        this.url = url;
        this.body = body;
        this.callback = callback;
        this.result = result;
    }
    @Override
    public void onSuccess(String token) {

        this.tokenRetry.backend.sendWithLogging(this.method,this.url,this.body, token, this.callback);

    }

    @Override
    public void onFailure(Throwable t) {


        callback.onResult(result);

    }

}
