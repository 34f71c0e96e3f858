/*
 * A JobScheduler service that repeatedly asks the SDK's sync manager to poll. schedule registers a
 * persisted periodic job under the poll job ID that needs any network. onStartJob gets the SDK
 * instance and starts the asynchronous poll. The job stays running until the poll callback calls
 * jobFinished, which asks for a reschedule only on failure.
 */
package com.pelnetro.smartaccesssdk.broadcast;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;

import com.pelnetro.smartaccesssdk.SmartAccessSdk;

import callbacks.ResultCallback;
import jobs.JobIds;

public class PollingJobService extends JobService {

    /**
     * Polls every 15 minutes (the shortest period JobScheduler allows) while a network is up;
     * scheduled again by each login, which replaces the earlier schedule.
     */
    public static void schedule(Context context) {
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // getSystemService can return null; then nothing is scheduled and no error is reported.
        if (scheduler == null) {
            return;
        }
        scheduler.schedule(new JobInfo.Builder(JobIds.POLL_JOB_ID, new ComponentName(context, PollingJobService.class))
                .setPeriodic(15 * 60 * 1000L)
                .setPersisted(true)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .build());
    }

    private SmartAccessSdk getSdk() {
        return SmartAccessSdk.getInstance(this);
    }

    @Override
    public boolean onStartJob(final JobParameters params) {
        SmartAccessSdk renviniaSdk = getSdk();
        // With no SDK instance, the job is marked finished with a retry request and false is
        // returned.
        if (renviniaSdk == null) {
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
        // Returning true tells JobScheduler that work continues asynchronously, so the poll
        // callback must call jobFinished to release the job.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Returning false means a job stopped by the system is not rescheduled by this call.
        return false;
    }
}
