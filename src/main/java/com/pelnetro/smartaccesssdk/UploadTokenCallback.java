/*
 * Starts the log-file upload once TokenStorage supplies a token, and routes each result: a 401
 * goes to refreshToken with an UploadRetryCallback holding the original result, anything else goes
 * to the caller unchanged.
 */
package com.pelnetro.smartaccesssdk;

import api.ApiCallback;

import callbacks.ResultCallback;

import java.io.File;

/**
 * Uploads with the fetched token, retrying transport failures twice 1000 ms apart. A 401 response
 * refreshes the token and uploads once more.
 */
class UploadTokenCallback implements ResultCallback<String> {


    final ApiBackend backend;
    final String url;
    final File file;
    final ApiCallback callback;

     UploadTokenCallback(ApiBackend backend,String url,File file,ApiCallback callback) {

        this.backend = backend;
        this.url = url;
        this.file = file;
        this.callback = callback;
    }

    @Override
    public void onSuccess(final String token) {

         // Transport retries happen inside uploadLogFile, so the 401 check sees only the final
         // result of up to three attempts.
         backend.uploadLogFile(this.url, this.file, token, result -> retryUploadOnUnauthorized(url,file,callback,result), 2, 1000);


    }

    private void retryUploadOnUnauthorized(String url,File file,ApiCallback callback,ApiResult result)
    {
        if(result.getStatus() ==401)
        {

            backend.dispatcher.refreshToken(new UploadRetryCallback(this,url,file,callback, result));


        }
        else {

            callback.onResult(result);

        }
    }
    /**
     * No token means no upload; the caller gets a failed ApiResult carrying the throwable.
     */
    @Override
    public void onFailure(Throwable t) {

        final ApiResult result = new ApiResult();
        result.setSuccessful(false);
        result.setError(t);

        callback.onResult(result);

    }

}
