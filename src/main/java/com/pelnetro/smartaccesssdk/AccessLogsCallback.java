/*
 * Finishes an access-record upload. When the server accepts the batch, the records that were sent
 * are deleted from the local store and the caller is told of success. A failure is passed on
 * unchanged, and the records stay stored for a later sync.
 */
package com.pelnetro.smartaccesssdk;

import callbacks.ResultCallback;

import app.access2.BleAccessData;
import app.access2.BleAccessDataDao;

import java.util.List;

class AccessLogsCallback implements ResultCallback<Void> {

    final SyncManager syncManager;
    final BleAccessDataDao dao;
    final List records;
    final ResultCallback callback;

    AccessLogsCallback(SyncManager syncManager, BleAccessDataDao dao, List accessDataList, ResultCallback callback) {
        this.syncManager = syncManager;
        this.dao = dao;
        this.records = accessDataList;
        this.callback = callback;
    }

    @Override
    public void onSuccess(Void result) {
        // The delete runs on its own thread, and the caller's onSuccess is invoked from that
        // thread after the delete returns.
        new Thread(() -> deleteSentAccessRecords(dao, records, callback)).start();
    }

    private static void deleteSentAccessRecords(BleAccessDataDao asyncDao, List accessDataList, ResultCallback callback) {
        asyncDao.delete((BleAccessData[]) accessDataList.toArray(new BleAccessData[0]));
        callback.onSuccess(null);
    }

    @Override
    public void onFailure(Throwable err) {
        callback.onFailure(err);
    }
}
