/*
 * Ignores both outcomes. SyncManager uses it for the poll it starts automatically whenever the app
 * comes to the foreground.
 */
package com.pelnetro.smartaccesssdk;

import callbacks.ResultCallback;

class SilentSyncCallback implements ResultCallback<Void> {

    final SyncManager syncManager;

    SilentSyncCallback(SyncManager syncManager) {
        this.syncManager = syncManager;
    }

    @Override
    public void onSuccess(Void result) {
    }

    @Override
    public void onFailure(Throwable err) {
    }
}
