/*
 * Uploads locally stored location rows that are still pending for the signed-in subject, as a
 * JobScheduler job. onStartJob reads the subject from the SDK singleton. On a new thread it
 * fetches the pending rows from the DAO and posts them all in one request marked delayed.
 * UploadCallback then either marks the rows submitted and ends the job, or ends the job asking for
 * a reschedule. scheduleJob registers the job under a caller-given id, persisted across reboots
 * and requiring any network.
 */
package com.pelnetro.locationsdk;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import com.pelnetro.locationsdk.storage.RenviniaLocationDatabase;
import com.pelnetro.locationsdk.storage.RenviniaLocationResultData;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import callback.Callback;

import dao.LocationDao;

import app.session.ResultCallback;

public class RenviniaLocationJobService extends JobService {

    /**
     * Set by the RenviniaLocationSdk constructor, so uploads here depend on the SDK having been
     * created in this process.
     */
    static ApiClient apiClient;

    /**
     * Runs on the worker thread. An empty result ends the job without a reschedule.
     */
    private void uploadSubmissions(final LocationDao dao, final String subject, final JobParameters params) {
        List<RenviniaLocationResultData> records = dao.getPending(subject);
        if(records.isEmpty()) {
            Log.d(RenviniaLocationJobService.class.getSimpleName(), "nothing to send for sub: " + subject);
            jobFinished(params, false);
            return;
        }
        uploadRecords(records, new UploadCallback(RenviniaLocationJobService.this, dao, records, params));

    }
    /**
     * Converts an ApiResponse into the Callback's success or failure, passing on the response's
     * error.
     */
    private void handleUploadResult(final Callback<Void> callback, ApiResponse response) {
        Log.d(getClass().getSimpleName(), "sendResult: " + response.isSuccess());
        if (response.isSuccess()) {
            callback.onSuccess(null);
        } else {
            callback.onFailure(response.getError());
        }
    }

    /**
     * JobScheduler replaces an existing job that has the same id. Scheduling repeatedly with one
     * code therefore keeps a single job rather than adding more.
     */
    public static void scheduleJob(Context context, int CODE) {
        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (jobScheduler != null) {
            ComponentName componentName = new ComponentName(context, RenviniaLocationJobService.class);
            JobInfo jobInfo = new JobInfo.Builder(CODE, componentName)
                    .setPersisted(true)
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .build();
            jobScheduler.schedule(jobInfo);
            Log.d(RenviniaLocationJobService.class.getSimpleName(), "register: ");
        }
    }

    /**
     * Each row is serialised from its Expose fields and stamped with the send time in seconds and
     * delayed=true. All rows go in one "records" array. A JSON error fails the callback and no
     * request is sent.
     */
    private void uploadRecords(List<RenviniaLocationResultData> records, final Callback<Void> callback) {
        Gson mapper = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
        JSONArray submissions = new JSONArray();
        JSONObject object = new JSONObject();
        try {
            for (RenviniaLocationResultData record : records) {
                JSONObject rec = new JSONObject(mapper.toJson(record));
                rec.put("apiCalledMobileTime", System.currentTimeMillis()/1000);
                rec.put("delayed", true);
                submissions.put(rec);
            }
            object.put("records", submissions);
        } catch (JSONException e) {
            callback.onFailure(e);
            return;
        }
        apiClient.postJson(ApiConfig.baseUrl + "/organisationManagement/v3/organisations/gpsHistory",
                object, new ResultCallback() {
                    @Override
                    public void onResult(ApiResponse response) {
                        handleUploadResult(callback, response);
                    }

                });
    }

    @Override
    public boolean onStartJob(final JobParameters params) {
        Log.d(RenviniaLocationJobService.class.getSimpleName(), "job started: ");
        // getInstance creates the SDK if needed, which also assigns apiClient before any upload
        // runs.
        final String subject = RenviniaLocationSdk.getInstance(this).tokenProvider.getSubject();
        if(subject == null) {
            Log.d(RenviniaLocationJobService.class.getSimpleName(), "user not logged in: ");
            // Returning false ends the job as having no work in progress, so nothing is retried
            // for this run.
            return false;
        }
        final LocationDao dao = RenviniaLocationDatabase.getInstance(this).getLocationDao();
        // JobService callbacks run on the main thread, so the DAO query and upload start on a
        // separate thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                uploadSubmissions(dao, subject, params);
            }
        }).start();
        // true keeps the job running until UploadCallback or uploadSubmissions calls jobFinished.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Returning true asks the scheduler to reschedule a job stopped early. The worker thread
        // is not interrupted.
        return true;
    }

}
