/*
 * Finishes a door-state upload. Once the server accepts the batch, the records that were sent are
 * deleted from the local store on a new thread, and the caller then gets success from that thread.
 * A failure is forwarded, and the records stay stored for the next sync.
 */
package com.pelnetro.smartaccesssdk;

import callbacks.ResultCallback;

import app.access2.BleAccessUpdate;
import app.access2.BleAccessUpdateDao;

import java.util.List;

class DoorStateCallback implements ResultCallback<Void> {

    final SyncManager syncManager;
    final BleAccessUpdateDao dao;
    final List records;
    final ResultCallback callback;

    DoorStateCallback(SyncManager syncManager, BleAccessUpdateDao dao, List accessDataList, ResultCallback callback) {
        this.syncManager = syncManager;
        this.dao = dao;
        this.records = accessDataList;
        this.callback = callback;
    }

    @Override
    public void onSuccess(Void result) {
        new Thread(() -> deleteSentDoorStateRecords(dao, records, callback)).start();
    }

    private static void deleteSentDoorStateRecords(BleAccessUpdateDao asyncDao, List accessDataList, ResultCallback callback) {
        // Only the records in the sent list are deleted, so records stored after the upload query
        // survive.
        asyncDao.delete((BleAccessUpdate[]) accessDataList.toArray(new BleAccessUpdate[0]));
        callback.onSuccess(null);
    }

    @Override
    public void onFailure(Throwable err) {
        callback.onFailure(err);
    }
}
