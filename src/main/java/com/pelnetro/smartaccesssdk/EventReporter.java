/*
 * Stores each outgoing record in a local table, then posts it to the backend; a successful
 * response deletes exactly the rows that were inserted, and a failure leaves them in place and
 * schedules a retry job for that kind of log. There are three record kinds. Generic messages go
 * into the device access table and to the SDK logs URL, with ACCESS_LOGS retries. Access updates
 * go into the access point group table and to the door state URL, with TIME_LOGS retries. Event
 * data goes into the schedule table and to the access history URL, with EVENT_LOGS retries. The
 * async entry points read caller state, then move the insert and post onto new threads. When the
 * store enables it, a debugInfo object built from foreground/background times and first scan times
 * is added to the record.
 */
package com.pelnetro.smartaccesssdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.pelnetro.smartaccesssdk.broadcast.RenviniaACJobService;

import jobs.JobType;

import app.access2.BleAccessData;
import app.access2.BleAccessUpdate;
import app.access2.EventLog;

import com.google.gson.JsonObject;
import com.google.gson.JsonArray;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonPrimitive;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import api.AuthApi;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class EventReporter {

    /**
     * Supplies the login check used by the async entry points and the subject written into each
     * access and event record.
     */
    private AuthApi settings;
    private ForegroundStateManager foregroundStateManager;
    private SdkDataStore store;
    private ApiBackend dispatcher;
    private Context context;

    EventReporter(Context context, AuthApi settings, ForegroundStateManager foregroundStateManager, SdkDataStore store, ApiBackend dispatcher)
    {
        this.context = context;
        this.settings = settings;
        this.foregroundStateManager = foregroundStateManager;
        this.store = store;
        this.dispatcher = dispatcher;

        // Schedule the startup jobs after 100 ms
        new Handler(Looper.getMainLooper()).postDelayed(() -> scheduleStartupJobs(context), 100);

        // Register this instance as the backend's listener
        this.dispatcher.setListener(this);
    }

    /**
     * Callback for sendAccessRequest; rowIdArr holds the device access rows inserted for this
     * post.
     */
    private void handleAccessAck(long[] rowIdArr, ApiResult result) {
        if (result.isSuccessful()) {
            // Deletion runs on a fresh thread so the database work is not done on the thread that
            // delivers the response.
            new Thread(() -> deleteSyncedLogs(rowIdArr)).start();
        } else {
            RenviniaACJobService.scheduleJob(context, JobType.ACCESS_LOGS);
        }
    }

    private void deleteAccessLogs(long[] rowIdArr) {
        store.getDeviceAccessDao().deleteByIds(rowIdArr);
    }

    /**
     * Callback for the tagged path; it acts on the same device access table and retry type as
     * handleAccessAck.
     */
    private void handleAccessResponse(long[] rowIdArr, ApiResult result) {
        if (result.isSuccessful()) {
            new Thread(() -> deleteAccessLogs(rowIdArr)).start();
        } else {
            RenviniaACJobService.scheduleJob(context, JobType.ACCESS_LOGS);
        }
    }

    private void deleteTimeLogs(long[] rowIdArr) {
        store.getAccessPointGroupDao().deleteByIds(rowIdArr);
    }

    /**
     * Callback for sendAccessRecord; success removes its access point group rows, failure keeps
     * them for a TIME_LOGS job.
     */
    private void handleRecordResponse(long[] rowIdArr, ApiResult result) {
        Objects.toString(result.getResponse());
        if (result.isSuccessful()) {
            new Thread(() -> deleteTimeLogs(rowIdArr)).start();
        } else {
            RenviniaACJobService.scheduleJob(context, JobType.TIME_LOGS);
        }
    }

    /// Service Helper Methods

    public static void reportAccessRecord(EventReporter eventReporter, String siteDeviceOrParentWid, long deviceGeneratedTime, long calledTime, int downlinkPacketRssi, int uplinkPacketRssi, int remoteRssi, Integer configVersion, Long unlockTime, Integer halfed, Integer schemaVer) {
        // These static helpers let a holder of an instance reach the private senders; the insert
        // and the post are started on whichever thread calls them.
        eventReporter.sendAccessRecord(siteDeviceOrParentWid, deviceGeneratedTime, calledTime, downlinkPacketRssi, uplinkPacketRssi, remoteRssi, configVersion, unlockTime, halfed, schemaVer);
    }

    public static void reportEventRecord(EventReporter eventReporter, String siteDeviceWid, long deviceGeneratedTime, long sdkCalledTime, int eventType, String mobileAccessMode, int appName, Integer accessPointHUBRSSI, Long accessUUID, Integer accessZoneMitigationTime, Integer accessZoneOriginEventType) {
        eventReporter.sendEventRecord(siteDeviceWid, deviceGeneratedTime, sdkCalledTime, eventType, mobileAccessMode, appName, accessPointHUBRSSI, accessUUID, accessZoneMitigationTime, accessZoneOriginEventType);
    }

    private static void scheduleStartupJobs(Context ctx)
    {
        RenviniaACJobService.scheduleJob(ctx, JobType.EVENT_LOGS);
        RenviniaACJobService.scheduleJob(ctx, JobType.TIME_LOGS);
    }

    /**
     * Inserting before posting keeps the record in the table if the post fails or the JSON
     * conversion throws, so a retry job can find it later.
     */
    private void sendAccessRequest(String appName, int version, long mobileId, JsonObject message, String pKey)
    {
        // Times are in whole seconds, and the same value fills both time fields of the message.
        long now = System.currentTimeMillis()/1000;
        EventLog eventLog = new EventLog(new EventLog.MessageData(appName, version, mobileId, now, message, now, false), pKey);
        long [] rowIdArr = store.getDeviceAccessDao().insert(eventLog);

        try {
            // Only fields marked with Gson's Expose annotation are serialized into the posted
            // body.
            Gson mapper = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
            JSONObject jsonObject = new JSONObject(mapper.toJson(eventLog));

            dispatcher.post(ApiUrls.sdkLogsUrl(), jsonObject, (apiRes) -> { handleAccessAck(rowIdArr, apiRes); });
        } catch (JSONException e) {
            // ignore
        }
    }

    /**
     * Same insert-then-post flow as sendAccessRequest, but sent through sendWithoutLogging with
     * the given tag and answered by handleAccessResponse.
     */
    private void sendAccessRequestWithTag(String appName, int version, long mobileId, JsonObject message, String pKey, String tag)
    {
        long now = System.currentTimeMillis()/1000;
        EventLog eventLog = new EventLog(new EventLog.MessageData(appName, version, mobileId, now, message, now, false), pKey);
        long [] rowIdArr = store.getDeviceAccessDao().insert(eventLog);

        try {
            Gson mapper = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
            JSONObject jsonObject = new JSONObject(mapper.toJson(eventLog));

            dispatcher.sendWithoutLogging(1, ApiUrls.sdkLogsUrl(), jsonObject, tag, (apiRes) -> { handleAccessResponse(rowIdArr, apiRes); });
        } catch (JSONException e) {
            // ignore
        }
    }
    /**
     * Builds one access update, stores it in the access point group table, and posts it as a
     * one-element batch to the door state URL.
     */
    private void sendAccessRecord(String siteDeviceWid, long deviceGeneratedTime, long calledTime, int downlinkPacketRssi, int uplinkPacketRssi, int remoteRssi, Integer configVersion, Long unlockTime, Integer halfed, Integer schemaVer)
    {
        long sdkCalledTime = System.currentTimeMillis()/1000;
        JsonObject debugInfo = null;

        // debugInfo is created before the try, so an exception part way through still sends
        // whatever fields were added up to that point.
        if (store.isDebugAdditionalInfoWithAccessHistory())
        {
            debugInfo = new JsonObject();
            try
            {
                // Built per call, because SimpleDateFormat is not thread-safe and these senders
                // run on separate threads; times use the device's default locale and time zone.
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ", Locale.getDefault());

                JsonArray fg = new JsonArray();
                List<Long> lf = foregroundStateManager.getStartTimes();
                for (Long x : lf)
                {
                    fg.add(simpleDateFormat.format(new Date(x)));
                }

                JsonArray bg = new JsonArray();
                List<Long> lb = foregroundStateManager.getStopTimes();
                for (Long x : lb)
                {
                    bg.add(simpleDateFormat.format(new Date(x)));
                }

                debugInfo.add("version", new JsonPrimitive(2));
                debugInfo.add("lastForegroundActivity", fg);
                debugInfo.add("lastBackgroundActivity", bg);
                debugInfo.addProperty("appLaunchTime", simpleDateFormat.format(new Date(foregroundStateManager.getCreationTime())));

                // These scan times stay null until the scanner records them; a null value leaves
                // its key out of debugInfo.
                Long l1 = BleScanner.firstScanResultTime;
                Long l2 = BleScanner.firstForegroundScanTime;
                if (l1 != null)
                    debugInfo.addProperty("firstPacketAfterAppLaunchTime", simpleDateFormat.format(new Date(l1)));
                if (l2 != null)
                    debugInfo.addProperty("firstPacketAfterForegroundTime", simpleDateFormat.format(new Date(l2)));
            }
            catch (Exception e) {}
        }

        BleAccessUpdate update = new BleAccessUpdate(settings.getSubject(), siteDeviceWid, store.getMobileId(), deviceGeneratedTime, sdkCalledTime, calledTime, downlinkPacketRssi, uplinkPacketRssi, 5, remoteRssi, configVersion, unlockTime, debugInfo, halfed, schemaVer);
        long [] rowIdArr = store.getAccessPointGroupDao().insertAll(update);

        Arrays.toString(rowIdArr);

        Gson mapper1 = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();

        try {

            JSONObject obj1 = new JSONObject(mapper1.toJson(update));
            // These two fields are added to the serialized object, not stored in the table row;
            // delayed is false because this is the immediate send.
            obj1.put("apiCalledMobileTime", sdkCalledTime);
            obj1.put("delayed", false);

            JSONArray jsonArr = new JSONArray();
            jsonArr.put(obj1);

            // The backend receives {"records": [record]}; a JSONException here skips the post but
            // keeps the stored row.
            JSONObject body = new JSONObject();
            body.put("records", jsonArr);

            dispatcher.post(ApiUrls.setDoorStateUrl(), body, (apiRes) -> { handleRecordResponse(rowIdArr, apiRes); });
        } catch (JSONException e) {
            // ignore
        }
    }

    /**
     * Same flow as sendAccessRecord for event data, using the schedule table, the batch access
     * history URL and EVENT_LOGS retries.
     */
    private void sendEventRecord(String siteDeviceWid, long deviceGeneratedTime, long calledTime, int eventType, String mobileAccessMode, int appName, Integer accessPointHUBRSSI, Long accessUUID, Integer accessZoneMitigationTime, Integer accessZoneOriginEventType)
    {
        long sdkCalledTime = System.currentTimeMillis()/1000;
        JsonObject debugInfo = null;

        if (store.isDebugAdditionalInfoWithAccessHistory())
        {
            debugInfo = new JsonObject();
            try
            {
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ", Locale.getDefault());

                JsonArray fg = new JsonArray();
                List<Long> lf = foregroundStateManager.getStartTimes();
                for (Long x : lf)
                {
                    fg.add(simpleDateFormat.format(new Date(x)));
                }

                JsonArray bg = new JsonArray();
                List<Long> lb = foregroundStateManager.getStopTimes();
                for (Long x : lb)
                {
                    bg.add(simpleDateFormat.format(new Date(x)));
                }

                debugInfo.add("version", new JsonPrimitive(2));
                debugInfo.add("lastForegroundActivity", fg);
                debugInfo.add("lastBackgroundActivity", bg);
                debugInfo.addProperty("appLaunchTime", simpleDateFormat.format(new Date(foregroundStateManager.getCreationTime())));

                Long l1 = BleScanner.firstScanResultTime;
                Long l2 = BleScanner.firstForegroundScanTime;
                if (l1 != null)
                    debugInfo.addProperty("firstPacketAfterAppLaunchTime", simpleDateFormat.format(new Date(l1)));
                if (l2 != null)
                    debugInfo.addProperty("firstPacketAfterForegroundTime", simpleDateFormat.format(new Date(l2)));
            }
            catch (Exception e) {}
        }

        BleAccessData accessData = new BleAccessData(settings.getSubject(), siteDeviceWid, store.getMobileId(), deviceGeneratedTime, sdkCalledTime, calledTime, eventType, mobileAccessMode, appName, accessPointHUBRSSI, accessUUID, debugInfo, accessZoneMitigationTime, accessZoneOriginEventType);
        long [] rowIdArr = store.getScheduleDao().insertAll(accessData);

        Arrays.toString(rowIdArr);

        Gson mapper1 = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();

        try {
            JSONObject obj1 = new JSONObject(mapper1.toJson(accessData));
            obj1.put("apiCalledMobileTime", sdkCalledTime);
            obj1.put("delayed", false);

            JSONArray jsonArr = new JSONArray();
            jsonArr.put(obj1);

            JSONObject body = new JSONObject();
            body.put("records", jsonArr);

            dispatcher.post(ApiUrls.batchAccessHistoryUrl(), body, (apiRes) -> { handleEventResponse(rowIdArr, apiRes); });
        } catch (JSONException e) {
            // ignore
        }
    }

    private void deleteEventLogs(long[] rowIdArr) {
        store.getScheduleDao().deleteByIds(rowIdArr);
    }

    /**
     * Success deletes the schedule rows created in sendEventRecord; failure keeps them and
     * schedules an EVENT_LOGS job.
     */
    private void handleEventResponse(long[] rowIdArr, ApiResult result) {
        Objects.toString(result.getResponse());
        if (result.isSuccessful()) {
            new Thread(() -> deleteEventLogs(rowIdArr)).start();
        } else {
            RenviniaACJobService.scheduleJob(context, JobType.EVENT_LOGS);
        }
    }

    private void deleteSyncedLogs(long[] rowIdArr) {
        store.getDeviceAccessDao().deleteByIds(rowIdArr);
    }

    /**
     * Appends str and a newline to a file in the app's private files directory, named by the
     * current time in milliseconds.
     */
    public String writeEventFile(String str) {
        String fileName = "renvinia_smart_access" + "_event_" + System.currentTimeMillis() + ".txt";
        BufferedWriter writer = null;
        try {
            File file = new File(context.getFilesDir() + "/" + fileName);

            if (!file.exists()) {
                file.createNewFile();
            }

            // create the file writer
            writer = new BufferedWriter(new FileWriter(file, true));

            // write to the file
            writer.append(str);
            writer.append("\n");
            file.getName();

        } catch (IOException e) {
            // ignore
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }

        // The name is returned even when an IOException stopped the write, so callers cannot tell
        // from it whether the file holds the text.
        return fileName;
    }

    /// AsyncTasks

    void sendAsyncRecord(String pKey, String appName, int version, JSONObject jsonObjectMessage)
    {
        // Records from a logged-out session are dropped without being stored.
        if (!settings.isLoggedIn())
        {
            return;
        }

        // The mobile id and the converted message are read on the caller's thread before the
        // worker thread starts.
        long mobileId = store.getMobileId();
        // A round trip through JSON text converts the org.json object into JsonObject.
        JsonObject message = new Gson().fromJson(jsonObjectMessage.toString(), JsonObject.class);

        if (store.isDebugAdditionalInfoWithAccessHistory())
        {
            JsonObject debugInfo = new JsonObject();

            try {
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ", Locale.getDefault());

                JsonArray fg = new JsonArray();
                List<Long> lf = foregroundStateManager.getStartTimes();
                for (Long x : lf) {
                    fg.add(simpleDateFormat.format(new Date(x)));
                }

                JsonArray bg = new JsonArray();
                List<Long> lb = foregroundStateManager.getStopTimes();
                for (Long x : lb) {
                    bg.add(simpleDateFormat.format(new Date(x)));
                }

                debugInfo.add("version", new JsonPrimitive(2));
                debugInfo.add("lastForegroundActivity", fg);
                debugInfo.add("lastBackgroundActivity", bg);
                debugInfo.addProperty("appLaunchTime", simpleDateFormat.format(new Date(foregroundStateManager.getCreationTime())));

                Long l1 = BleScanner.firstScanResultTime;
                Long l2 = BleScanner.firstForegroundScanTime;
                if (l1 != null)
                    debugInfo.addProperty("firstPacketAfterAppLaunchTime", simpleDateFormat.format(new Date(l1)));
                if (l2 != null)
                    debugInfo.addProperty("firstPacketAfterForegroundTime", simpleDateFormat.format(new Date(l2)));

                // Added only after every debug field succeeds; an exception leaves the message
                // without any debugInfo key.
                message.add("debugInfo", debugInfo);
            } catch (Exception e) {
                // ignore
            }
        }

        // Each record gets its own thread, so records sent close together may be inserted and
        // posted in any order.
        new Thread(() -> sendAccessRequest(appName, version, mobileId, message, pKey)).start();
    }

    void sendAsyncTaggedRecord(String pKey, String appName, int version, JSONObject jsonObjectMessage, String tag)
    {
        // Unlike sendAsyncRecord, this method makes no login check before storing and sending.
        long mobileId = store.getMobileId();
        JsonObject message = new Gson().fromJson(jsonObjectMessage.toString(), JsonObject.class);

        if (store.isDebugAdditionalInfoWithAccessHistory())
        {
            JsonObject debugInfo = new JsonObject();

            try {
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ", Locale.getDefault());

                JsonArray fg = new JsonArray();
                List<Long> lf = foregroundStateManager.getStartTimes();
                for (Long x : lf) {
                    fg.add(simpleDateFormat.format(new Date(x)));
                }

                JsonArray bg = new JsonArray();
                List<Long> lb = foregroundStateManager.getStopTimes();
                for (Long x : lb) {
                    bg.add(simpleDateFormat.format(new Date(x)));
                }

                debugInfo.add("version", new JsonPrimitive(2));
                debugInfo.add("lastForegroundActivity", fg);
                debugInfo.add("lastBackgroundActivity", bg);
                debugInfo.addProperty("appLaunchTime", simpleDateFormat.format(new Date(foregroundStateManager.getCreationTime())));

                Long l1 = BleScanner.firstScanResultTime;
                Long l2 = BleScanner.firstForegroundScanTime;
                if (l1 != null)
                    debugInfo.addProperty("firstPacketAfterAppLaunchTime", simpleDateFormat.format(new Date(l1)));
                if (l2 != null)
                    debugInfo.addProperty("firstPacketAfterForegroundTime", simpleDateFormat.format(new Date(l2)));

                message.add("debugInfo", debugInfo);
            } catch (Exception e) {
                // ignore
            }
        }

        new Thread(() -> sendAccessRequestWithTag(appName, version, mobileId, message, pKey, tag)).start();
    }

    void sendAccessEventAsync(String siteDeviceOrParentWid, long deviceGeneratedTime, long calledTime, int downlinkPacketRssi, int uplinkPacketRssi, int remoteRssi, Integer configVersion, Long unlockTime, Integer halfed, Integer schemaVer)
    {
        if (!settings.isLoggedIn())
        {
            return;
        }

        // One new thread per access event; the task receives this instance along with the event
        // fields.
        SendAccessEventTask task = new SendAccessEventTask(this, siteDeviceOrParentWid, deviceGeneratedTime, calledTime, downlinkPacketRssi, uplinkPacketRssi, remoteRssi, configVersion, unlockTime, halfed, schemaVer);
        new Thread(task).start();
    }

    void sendEventAsync(String siteDeviceWid, long deviceGeneratedTime, long calledTime, int eventType, String mobileAccessMode, int appName, Integer accessPointHUBRSSI, Long accessUUID, Integer accessZoneMitigationTime, Integer accessZoneOriginEventType)
    {
        if (!settings.isLoggedIn())
        {
            return;
        }

        // One new thread per event; the login check above is the only filter applied before the
        // task starts.
        SendEventTask task = new SendEventTask(this, siteDeviceWid, deviceGeneratedTime, calledTime, eventType, mobileAccessMode, appName, accessPointHUBRSSI, accessUUID, accessZoneMitigationTime, accessZoneOriginEventType);
        new Thread(task).start();
    }
}
