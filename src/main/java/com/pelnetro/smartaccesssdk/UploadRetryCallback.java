package com.pelnetro.smartaccesssdk;

import api.ApiCallback;

import callbacks.ResultCallback;

import java.io.File;

/**
 * After a refresh, success uploads once more with the refreshed token, and that result (another
 * 401 too) goes to the caller. Failure returns the original 401 result.
 */
class UploadRetryCallback implements ResultCallback<String> {


    final UploadTokenCallback tokenCallback;
    final String url;
    final File file;
    final ApiCallback callback;
    final ApiResult result;

    UploadRetryCallback(UploadTokenCallback tokenCallback,String url,File file,ApiCallback callback,ApiResult result) {

        this.tokenCallback = tokenCallback;
        this.url = url;
        this.file = file;
        this.callback = callback;
        this.result = result;
    }

    @Override
    public void onFailure(Throwable t) {


        callback.onResult(result);

    }

    @Override
    public void onSuccess(final String token) {

        tokenCallback.backend.uploadLogFile(this.url, this.file, token, this.callback, 2, 1000);

    }

}
