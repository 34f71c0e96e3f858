/*
 * Runs the second stage of a poll after mobile registration. It fetches the SDK data for the
 * stored mobile and SDK-data ids, stores it through SyncManager, and may start a background
 * diagnostic upload. Each outcome reaches the caller through a callback posted to the main looper,
 * including a failed registration.
 */
package com.pelnetro.smartaccesssdk;

import android.os.Handler;
import android.os.Looper;

import callbacks.ResultCallback;

class PollCallback implements ResultCallback<Void> {

    final SyncManager syncManager;
    final ResultCallback callback;

    PollCallback(SyncManager syncManager, ResultCallback callback) {
        this.syncManager = syncManager;
        this.callback = callback;
    }

    @Override
    public void onSuccess(Void result) {
        // The ids are read at this point, after registration may have just saved a new mobile id,
        // so the request uses that new id.
        syncManager.requester.get(ApiUrls.sdkDataUrl(syncManager.store.getMobileId(), syncManager.store.getSdkDataId()), response -> {
            onPollResponse(callback, response);
        });
    }

    private void onPollResponse(ResultCallback<Void> callback, ApiResult response) {
        if (response.isSuccessful()) {
            try {
                // optJSONObject returns null when "message" is absent, and the resulting
                // NullPointerException is caught below and reported as a failure.
                String data = response.getResponse().optJSONObject("message").toString();

                syncManager.applyMobileInfo(data);

                // If debugging enabled, upload debugging logs
                if (syncManager.store.getDebugSettings() != null && syncManager.store.getDebugSettings().isEnabled())
                    syncManager.syncDiagnosticLogs(new SilentPollCallback(this));

                // The diagnostic upload proceeds separately with a silent callback, so success is
                // posted without waiting for that upload or reflecting its outcome.
                new Handler(Looper.getMainLooper()).post(() -> {
                    notifySuccess(callback);
                });
            } catch (Throwable error) {
                // Catching Throwable also turns runtime exceptions from parsing or storing the
                // data into a failure for the caller.
                new Handler(Looper.getMainLooper()).post(() -> {
                    failWith(callback, error);
                });
            }
        } else {
            new Handler(Looper.getMainLooper()).post(() -> {
                notifyResponse(callback, response);
            });
        }
    }

    private static void failWith(ResultCallback callback, Throwable error) {
        callback.onFailure(error);
    }

    private static void notifyResponse(ResultCallback callback, ApiResult response) {
        callback.onFailure(response.getError());
    }

    private static void notifySuccess(ResultCallback callback) {
        callback.onSuccess(null);
    }

    @Override
    public void onFailure(Throwable err) {
        new Handler(Looper.getMainLooper()).post(() -> {
            failOnMain(callback, err);
        });
    }

    private static void failOnMain(ResultCallback callback, Throwable err) {
        callback.onFailure(err);
    }
}
