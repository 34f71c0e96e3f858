/*
 * Finishes one upload job run for a batch of rows. On success it marks exactly those rows
 * submitted on a new thread and then ends the job without a reschedule. On failure it ends the job
 * asking the scheduler to retry, leaving the rows pending for the next run.
 */
package com.pelnetro.locationsdk;

import android.app.job.JobParameters;

import java.util.List;

import callback.Callback;

import com.pelnetro.locationsdk.storage.RenviniaLocationResultData;

import dao.LocationDao;

class UploadCallback implements Callback<Void> {
    final RenviniaLocationJobService service;
    final LocationDao dao;
    final List records;
    final JobParameters jobParams;

    UploadCallback(RenviniaLocationJobService service, LocationDao dao, List records, JobParameters jobParams) {
        this.service = service;
        this.dao = dao;
        this.records = records;
        this.jobParams = jobParams;
    }

    /**
     * The raw list must hold only RenviniaLocationResultData; toArray into that array type throws
     * ArrayStoreException otherwise.
     */
    private void saveAndFinish(final LocationDao dao, final List records, final JobParameters jobParams) {
        dao.markSubmitted((RenviniaLocationResultData[]) records.toArray(new RenviniaLocationResultData[0]));
        this.service.jobFinished(jobParams, false);
    }

    @Override
    public void onFailure(Throwable error) {
        this.service.jobFinished(this.jobParams, true);
    }

    @Override
    public void onSuccess(Void result) {
        // The DAO write runs on its own thread instead of the thread that delivers the network
        // result.
        new Thread(new Runnable() {
            public void run() {
                saveAndFinish(dao, records, jobParams);
            }
        }).start();
    }
}
