/*
 * Uploads locally stored access records, door-state records, diagnostic log files and event logs
 * to the backend, and polls for SDK data. Each public entry first checks that the session is
 * logged in and fails with NOT_LOGGED_IN if not. Otherwise, it moves database or file work onto a
 * new thread and chains asynchronous requests through small callback classes that delete what was
 * sent and pass results on. Polling registers the mobile and attaches its key only when the stored
 * mobile information has changed; PollCallback then fetches and stores the SDK data. A foreground
 * observer set up in the constructor starts a silent poll whenever the app returns to the
 * foreground.
 */
package com.pelnetro.smartaccesssdk;

import api.SyncTasks;

import callbacks.ResultCallback;

import com.pelnetro.smartaccesssdk.errors.ErrorCodes;
import com.pelnetro.smartaccesssdk.errors.RenviniaACServiceException;

import app.accessconfig.SdkResponse;

import app.access2.BleAccessData;
import app.access2.BleAccessDataDao;
import app.access2.BleAccessUpdate;
import app.access2.BleAccessUpdateDao;
import app.access2.EventLog;
import app.access2.EventLogDao;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class SyncManager implements SyncTasks {

    /**
     * This field is shared with PollCallback, which issues the SDK-data request through it.
     */
    ApiBackend requester;
    /**
     * PollCallback also reads this store for the mobile id, the SDK-data id and the debug
     * settings.
     */
    SdkDataStore store;
    private SmartAccessSdk.Components components;
    private DebugLogger logQueue;

    SyncManager(ApiBackend requester,
                SdkDataStore store,
                SmartAccessSdk.Components components,
                DebugLogger logQueue) {
        this.requester = requester;
        this.store = store;
        this.components = components;
        this.logQueue = logQueue;
        // The observer runs on every notification from the foreground manager but polls only when
        // that manager reports the foreground state, using a callback that discards the result.
        components.foregroundManager.addObserver((o, arg) -> {
            ForegroundStateManager mgr = components.foregroundManager;
            if (mgr.isForeground()) {
                pollData(new SilentSyncCallback(this));
            }
        });
    }

    @Override
    public void syncAccessLogs(ResultCallback<Void> callback) {
        // A logged-out call fails synchronously on the calling thread and starts no upload.
        if (!components.sessionManager.isLoggedIn()) {
            RenviniaACServiceException cause = new RenviniaACServiceException(ErrorCodes.NOT_LOGGED_IN, "Not logged in yet", null);
            callback.onFailure(cause);

            try {
                JSONObject json = new JSONObject();
                json.put("version", 2);
                json.put("additionalInfo", "Not logged in yet");
                json.put("method", "syncAccessLogs");
                json.put("error", cause.toJson());
                json.put("deviceSerialNumber", "");
            } catch (JSONException error) {
            }

            return;
        }

        // The DAO is obtained on the calling thread, while the query, the upload and the deletion
        // all happen off that thread.
        BleAccessDataDao dao = store.getScheduleDao();

        new Thread(() -> uploadAccessLogs(dao, callback)).start();
    }


    @Override
    public void syncDiagnosticLogs(ResultCallback<Void> callback) {
        if (!components.sessionManager.isLoggedIn()) {
            RenviniaACServiceException cause = new RenviniaACServiceException(ErrorCodes.NOT_LOGGED_IN, "Not logged in yet", null);

            try {
                JSONObject json = new JSONObject();
                json.put("version", 2);
                json.put("additionalInfo", "Not logged in yet");
                json.put("method", "syncDiagnosticLogs");
                json.put("error", cause.toJson());
                json.put("deviceSerialNumber", "");
            } catch (JSONException error) {
            }

            callback.onFailure(cause);
            return;
        }

        // The file list is read before rotateLogFile is called, and only the files in that list
        // are uploaded in this run.
        List<File> files = logQueue.listLogFiles();
        logQueue.rotateLogFile();


        // DiagnosticLogsCallback chains the event-log upload after the files, so this call also
        // sends event logs.
        new Thread(() -> sendDiagnosticLogs(files, callback)).start();
    }

    final void syncEventLogs(ResultCallback<Void> callback) {
        if (!components.sessionManager.isLoggedIn()) {
            RenviniaACServiceException cause = new RenviniaACServiceException(ErrorCodes.NOT_LOGGED_IN, "Not logged in yet", null);

            try {
                JSONObject json = new JSONObject();
                json.put("version", 2);
                json.put("additionalInfo", "Not logged in yet");
                json.put("method", "syncEventLogs");
                json.put("error", cause.toJson());
                json.put("deviceSerialNumber", "");
            } catch (JSONException error) {
            }

            callback.onFailure(cause);
            return;
        }

        EventLogDao dao = store.getDeviceAccessDao();

        new Thread(() -> sendEventLogs(dao, callback)).start();
    }

    @Override
    public void syncDoorStateLogs(ResultCallback<Void> callback) {
        if (!components.sessionManager.isLoggedIn()) {
            RenviniaACServiceException cause = new RenviniaACServiceException(ErrorCodes.NOT_LOGGED_IN, "Not logged in yet", null);
            callback.onFailure(cause);

            try {
                JSONObject json = new JSONObject();
                json.put("version", 2);
                json.put("additionalInfo", "Not logged in yet");
                json.put("method", "syncDoorStateLogs");
                json.put("error", cause.toJson());
                json.put("deviceSerialNumber", "");
            } catch (JSONException error) {
            }

            return;
        }

        BleAccessUpdateDao dao = store.getAccessPointGroupDao();

        new Thread(() -> uploadDoorStateLogs(dao, callback)).start();
    }

    private void uploadAccessLogs(BleAccessDataDao asyncDao, ResultCallback<Void> callback) {
        // Only records for the current session subject are selected, so records stored under
        // another subject are left untouched.
        List<BleAccessData> accessDataList = asyncDao.findBySub(components.sessionManager.getSubject());

        // An empty result is reported as success from the worker thread without any request.
        // Otherwise, the records go out in one batch, and AccessLogsCallback deletes exactly this
        // list once the server accepts it.
        if (accessDataList.isEmpty())
            callback.onSuccess(null);
        else
            sendAccessRecords(accessDataList, new AccessLogsCallback(this, asyncDao, accessDataList, callback));
    }

    private void sendDiagnosticLogs(List<File> files, ResultCallback<Void> callback) {
        sendLogFiles(files, new DiagnosticLogsCallback(this, callback));
    }


    private void sendEventLogs(EventLogDao dao, ResultCallback<Void> callback) {
        // Events are selected by the session's mobile id, and each one is then sent in its own
        // request, in iterator order.
        List<EventLog> events = dao.getByMobileIds(components.sessionManager.getMobileId());

        if (events.isEmpty()) {
            callback.onSuccess(null);
        } else {
            sendNextEventLog(events.iterator(), callback);
        }
    }

    private void uploadDoorStateLogs(BleAccessUpdateDao dao, ResultCallback<Void> callback) {
        List<BleAccessUpdate> accessDataList = dao.findBySub(components.sessionManager.getSubject());

        if (accessDataList.isEmpty())
            callback.onSuccess(null);
        else
            sendDoorStateRecords(accessDataList, new DoorStateCallback(this, dao, accessDataList, callback));
    }

    private void sendLogFiles(List<File> files, ResultCallback<Void> callback) {
        // The copy lets each step remove the head without changing the caller's list. Each call
        // handles one file and recurses with the rest.
        List<File> files2 = new ArrayList<>(files);
        files2.size();

        if (files2.isEmpty()) {
            callback.onSuccess(null);
        } else {
            File file = files2.get(0);
            files2.remove(0);

            // A file that no longer exists is skipped rather than treated as an error. For
            // example, with [a, b, c] where b is missing, a and c are uploaded and deleted, and
            // then success follows.
            if (file.exists()) {
                requester.uploadFile(ApiUrls.mobileLogsUrl(store.getMobileId()), file, response -> {
                    onFileSent(file, files2, callback, response);
                });
            } else {
                sendLogFiles(files2, callback);
            }
        }
    }

    private void onFileSent(File file, List<File> files, ResultCallback<Void> callback, ApiResult response) {
        if (response.isSuccessful()) {
            // A local file is deleted only after its upload succeeds. On failure, the chain stops,
            // and that file and all later ones remain for the next run.
            file.delete();
            sendLogFiles(files, callback);
        } else {
            callback.onFailure(response.getError());
        }
    }

    @Override
    public void pollData(ResultCallback<Void> callback) {
        if (!components.sessionManager.isLoggedIn()) {
            RenviniaACServiceException cause = new RenviniaACServiceException(ErrorCodes.NOT_LOGGED_IN, "Not logged in yet", null);
            callback.onFailure(cause);

            try {
                JSONObject json = new JSONObject();
                json.put("version", 2);
                json.put("additionalInfo", "Not logged in yet");
                json.put("method", "pollData");
                json.put("error", cause.toJson());
                json.put("deviceSerialNumber", "");
            } catch (JSONException error) {
            }

            return;
        }

        // PollCallback runs the SDK-data fetch only after registration succeeds or is skipped, and
        // it reports each outcome on the main thread.
        fetchMobileInformation(new PollCallback(this, callback));
    }



    private void fetchMobileInformation(ResultCallback<Void> callback) {
        String json = store.getMobileInfo();
        // Both strings are parsed with Gson and compared as JSON objects, so key order and
        // whitespace do not matter. A missing stored value always forces registration.
        String another = components.sessionManager.buildLoginBody();

        // Only re-register when the stored mobile information differs from the current one
        if (json == null || !((JsonObject) new JsonParser().parse(another)).equals((JsonObject) new JsonParser().parse(json))) {
            try {
                JSONObject requestBody = new JSONObject(components.sessionManager.buildLoginBody());
                // Registration takes two requests: this one returns the mobile id, and
                // onMobileInfoReceived then attaches the public key for that id.
                requester.requestWithAuth(1, ApiUrls.mobileInformationUrl(), requestBody, response -> {
                    onMobileInfoReceived(callback, response);
                });
            } catch (JSONException error) {
                callback.onFailure(error);
            }
        } else {
            // Unchanged information skips both registration requests, and the poll continues at
            // once.
            callback.onSuccess(null);
        }
    }

    private void onMobileInfoReceived(ResultCallback<Void> callback, ApiResult response) {
        if (response.isSuccessful()) {
            try {
                // A missing "message" object or "mobileId" field throws JSONException here, which
                // becomes a failure.
                JSONObject info = response.getResponse().getJSONObject("message");
                int id = info.getInt("mobileId");
                JSONObject requestBody = new JSONObject(components.sessionManager.buildMobileBody(id));

                requester.requestWithAuth(1, ApiUrls.attachPublicKeyUrl(), requestBody, attachKeyResponse -> {
                    onSdkDataReceived(id, callback, attachKeyResponse);
                });
            } catch (JSONException error) {
                callback.onFailure(error);
            }
        } else {
            callback.onFailure(response.getError());
        }
    }

    private void onSdkDataReceived(int id, ResultCallback<Void> callback, ApiResult attachKeyResponse) {
        if (attachKeyResponse.isSuccessful()) {
            // The id and the login body are saved only after both requests succeed. A failure at
            // either step leaves the stored information unchanged, so the next poll tries
            // registration again.
            store.saveMobileId(id);
            store.saveMobileInfo(components.sessionManager.buildLoginBody());
            callback.onSuccess(null);
        } else {
            callback.onFailure(attachKeyResponse.getError());
        }
    }

    /**
     * Parses the SDK-data JSON with Gson into SdkResponse and stores it; a null string stores
     * null.
     */
    final void applyMobileInfo(String response) {
        if (response == null) {
            store.saveSdkDataUpdate(null);
        } else {
            SdkResponse result = new Gson().fromJson(response, SdkResponse.class);
            store.saveSdkDataUpdate(result);
        }
    }

    private void sendAccessRecords(List<BleAccessData> records, ResultCallback<Void> callback) {
        // Only fields marked with Gson's Expose annotation are serialized.
        Gson serializer = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
        JSONArray recordsArray = new JSONArray();
        JSONObject requestBody = new JSONObject();

        try {
            for (BleAccessData record : records) {
                JSONObject json = new JSONObject(serializer.toJson(record));
                // The time is given in whole seconds since the epoch, truncated, so 12345678 ms
                // becomes 12345. Every record is also flagged as delayed.
                json.put("apiCalledMobileTime", System.currentTimeMillis() / 1000);
                json.put("delayed", true);
                recordsArray.put(json);
            }

            // The whole list goes out as one "records" array in a single POST, so one response
            // decides whether the entire list is deleted.
            requestBody.put("records", recordsArray);
        } catch (JSONException error) {
            // A serialization error fails the call before any request is made, leaving all records
            // stored.
            callback.onFailure(error);
            return;
        }

        requester.post(ApiUrls.batchAccessHistoryUrl(), requestBody, response1 -> {
            onAccessLogSent(callback, response1);
        });
    }

    private void sendDoorStateRecords(List<BleAccessUpdate> records, ResultCallback<Void> callback) {
        // Door-state records are serialized the same way as access records and posted as a single
        // batch to the door-state endpoint.
        Gson serializer = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
        JSONArray recordsArray = new JSONArray();
        JSONObject requestBody = new JSONObject();

        try {
            for (BleAccessUpdate record : records) {
                JSONObject json = new JSONObject(serializer.toJson(record));
                json.put("apiCalledMobileTime", System.currentTimeMillis() / 1000);
                json.put("delayed", true);
                recordsArray.put(json);
            }

            requestBody.put("records", recordsArray);
        } catch (JSONException error) {
            callback.onFailure(error);
            return;
        }

        requester.post(ApiUrls.setDoorStateUrl(), requestBody, response1 -> {
            onDoorStateSent(callback, response1);
        });
    }



    private void onAccessLogSent(ResultCallback<Void> callback, ApiResult response) {
        response.isSuccessful();

        // Only success or failure reaches the callback; the response body is not read.
        if (response.isSuccessful()) {
            callback.onSuccess(null);
        } else {
            callback.onFailure(response.getError());
        }
    }

    private void onDoorStateSent(ResultCallback<Void> callback, ApiResult response) {
        response.isSuccessful();

        if (response.isSuccessful()) {
            callback.onSuccess(null);
        } else {
            callback.onFailure(response.getError());
        }
    }

    private void sendNextEventLog(Iterator<EventLog> it, ResultCallback<Void> callback) {
        // Callers only invoke this with at least one element left: sendEventLogs checks for an
        // empty list, and onEventLogSent checks hasNext.
        EventLog event = it.next();
        // The time stamp and the delayed flag are set on the stored event object itself before it
        // is serialized.
        event.getMessageData().setApiCalledMobileTime(System.currentTimeMillis() / 1000);
        event.getMessageData().setDelayed(true);

        Gson serializer = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
        JSONObject json;

        try {
            json = new JSONObject(serializer.toJson(event));
        } catch (JSONException error) {
            callback.onFailure(error);
            return;
        }

        requester.post(ApiUrls.sdkLogsUrl(), json, response -> {
            onEventLogSent(event, it, callback, response);
        });
    }

    private void deleteSentEvent(EventLog event) {
        EventLogDao dao = store.getDeviceAccessDao();
        dao.deleteByIds(event.getId());
    }

    private void onEventLogSent(EventLog event, Iterator<EventLog> it, ResultCallback<Void> callback, ApiResult response) {
        response.isSuccessful();

        if (response.isSuccessful()) {
            // Deletion runs on a separate thread and is not awaited, so the next event is sent
            // while the previous one is still being deleted.
            new Thread(() -> deleteSentEvent(event)).start();

            if (it.hasNext()) {
                sendNextEventLog(it, callback);
            } else {
                callback.onSuccess(null);
            }
        } else {
            // A failure stops the chain. Events sent earlier have had their deletion started,
            // while this event and the rest remain stored.
            callback.onFailure(response.getError());
        }
    }

    /** Access records, then door-state records (the sync job). */
    @Override
    public void sync(ResultCallback<Void> callback) {
        // If syncing access records fails, that error goes straight to the caller and door-state
        // records are not sent.
        syncAccessLogs(new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                syncDoorStateLogs(callback);
            }

            @Override
            public void onFailure(Throwable error) {
                callback.onFailure(error);
            }
        });
    }

    @Override
    public void uploadLogs(ResultCallback<Void> callback) {
        // The call goes through the login check, then the diagnostic log files, and then the event
        // logs.
        syncDiagnosticLogs(callback);
    }

    @Override
    public void uploadEvents(ResultCallback<Void> callback) {
        syncEventLogs(callback);
    }

    @Override
    public void poll(ResultCallback<Void> callback) {
        pollData(callback);
    }
}
