/*
 * A ResultCallback that ignores both success and failure; AuthManager hands it to the sync it
 * starts after login.
 */
package com.pelnetro.smartaccesssdk;

import callbacks.ResultCallback;

class NoOpCallback implements ResultCallback<Void> {

    final AuthManager authManager;

    NoOpCallback(AuthManager authManager) {

        this.authManager = authManager;
    }

    @Override
    public void onSuccess(Void obj) {

    }

    @Override
    public void onFailure(Throwable t) {

    }
}
