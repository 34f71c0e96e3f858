/*
 * A JobScheduler service shared by three SDK jobs, told apart by job ID: sync, log upload and
 * event upload. scheduleJob enqueues a one-off run and schedulePeriodicJob a repeating one; both
 * are persisted across reboots and need a network. Scheduling the same ID again replaces the
 * pending job. onStartJob does nothing unless the session is logged in, then dispatches to the
 * matching sync manager call and finishes the job from its callback.
 */
package com.pelnetro.smartaccesssdk.broadcast;

import jobs.JobIds;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;

import com.pelnetro.smartaccesssdk.SmartAccessSdk;

import callbacks.ResultCallback;

public class RenviniaACJobService extends JobService {

    /**
     * A one-off job with no delay or period, so it can run once any network is available.
     */
    public static void scheduleJob(Context context, int jobId) {
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (scheduler == null) {
            return;
        }
        scheduler.schedule(new JobInfo.Builder(jobId, new ComponentName(context, RenviniaACJobService.class))
                .setPersisted(true)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .build());
    }

    /**
     * interval is in milliseconds; JobScheduler raises periods below its 15-minute minimum to that
     * minimum.
     */
    public static void schedulePeriodicJob(Context context, int jobId, long interval) {
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (scheduler == null) {
            return;
        }
        scheduler.schedule(new JobInfo.Builder(jobId, new ComponentName(context, RenviniaACJobService.class))
                .setPeriodic(interval)
                .setPersisted(true)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .build());
    }

    @Override
    public boolean onStartJob(final JobParameters params) {
        // With no logged-in session, every job ID returns false at once, so the run ends without
        // any work or jobFinished call.
        if (!SmartAccessSdk.getInstance(this).getSessionManager().isLoggedIn()) {
            return false;
        }
        // Each recognized ID returns true because its work finishes asynchronously. Failure
        // callbacks pass true to jobFinished to ask for a backoff retry, and success passes false.
        if (params.getJobId() == JobIds.SYNC_JOB_ID) {
            SmartAccessSdk.getInstance(this).getSyncManager().sync(new ResultCallback<Void>() {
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
        } else if (params.getJobId() == JobIds.LOG_UPLOAD_JOB_ID) {
            SmartAccessSdk.getInstance(this).getSyncManager().uploadLogs(new ResultCallback<Void>() {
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
        } else if (params.getJobId() == JobIds.EVENT_UPLOAD_JOB_ID) {
            SmartAccessSdk.getInstance(this).getSyncManager().uploadEvents(new ResultCallback<Void>() {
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
        // An unrecognized job ID does no work and ends the run.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Returning false declines a reschedule when the system stops a running job.
        return false;
    }
}
