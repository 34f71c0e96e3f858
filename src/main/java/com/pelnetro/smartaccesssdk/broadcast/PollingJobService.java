package com.pelnetro.smartaccesssdk.broadcast;

import android.app.job.JobParameters;
import android.app.job.JobService;

import com.pelnetro.smartaccesssdk.SmartAccessSdk;

import callbacks.ResultCallback;

public class PollingJobService extends JobService {

    private SmartAccessSdk getSdk() {
        return SmartAccessSdk.getInstance(this);
    }

    /**
     * Returning true keeps the job alive until a poll callback calls jobFinished. Errors request a
     * reschedule; success does not.
     */
    @Override
    public boolean onStartJob(final JobParameters params) {
        SmartAccessSdk renviniaSdk = getSdk();
        if (renviniaSdk == null) {
            // No SDK instance: ask for a retry.
            jobFinished(params, true);
            return false;
        }
        renviniaSdk.getSyncManager().poll(new ResultCallback<Void>() {
            @Override
            public void onFailure(Throwable throwable) {
                jobFinished(params, true);
            }

            @Override
            public void onSuccess(Void aVoid) {
                jobFinished(params, false);
            }
        });
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
