/*
 * Once the diagnostic log files are uploaded, starts the event-log upload with the caller's
 * callback, so success is reported only after both finish. A file failure skips the event upload.
 */
package com.pelnetro.smartaccesssdk;

import callbacks.ResultCallback;

class DiagnosticLogsCallback implements ResultCallback<Void> {

    final SyncManager syncManager;
    final ResultCallback callback;

    DiagnosticLogsCallback(SyncManager syncManager, ResultCallback callback) {
        this.syncManager = syncManager;
        this.callback = callback;
    }

    @Override
    public void onSuccess(Void result) {
        syncManager.syncEventLogs(callback);
    }

    @Override
    public void onFailure(Throwable err) {
        callback.onFailure(err);
    }
}
