/*
 * Ignores both outcomes. PollCallback hands it to the background diagnostic-log upload, so that
 * upload's result never reaches the poll's caller.
 */
package com.pelnetro.smartaccesssdk;

import callbacks.ResultCallback;

class SilentPollCallback implements ResultCallback<Void> {

    final PollCallback pollCallback;

    SilentPollCallback(PollCallback pollCallback) {
        this.pollCallback = pollCallback;
    }

    @Override
    public void onSuccess(Void result) {
    }

    @Override
    public void onFailure(Throwable err) {
    }

}
