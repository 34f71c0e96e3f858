package com.pelnetro.smartaccesssdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.concurrent.atomic.AtomicReference;

import app.util.HexUtils;
import callbacks.ResultCallback;
import standin.AndroidKeyStoreProvider;
import standin.BackendStandIn;
import standin.HostSettings;

/** The SDK's jobs, from its provider as the platform starts it, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SdkJobsTest {

    static final String PHONE = "+919876500001";

    BackendStandIn server;
    Application app;
    SmartAccessSdk sdk;

    @Before
    public void start() throws Exception {
        AndroidKeyStoreProvider.install();
        server = BackendStandIn.start();
        app = RuntimeEnvironment.getApplication();
        HostSettings.pointAt(app, server.baseUrl());
        // a new process each test: the SDK's singletons start empty
        for (Class<?> c : new Class<?>[]{SmartAccessSdk.class, com.pelnetro.smartaccesssdk.storage.RenviniaAccessControlDatabase.class}) {
            java.lang.reflect.Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        BleScanner.scanRunning = false;
        Robolectric.setupContentProvider(RenviniaACServiceProviderInitializer.class);
        sdk = SmartAccessSdk.getInstance(app);
    }

    @After
    public void stop() {
        server.stop();
    }

    /** Lets the SDK's threads and the server work for a moment, the clock moving on with them. */
    static void tick() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
        Thread.sleep(20);
    }

    static <T> T await(AtomicReference<T> ref) throws InterruptedException {
        for (int i = 0; i < 500 && ref.get() == null; i++) {
            tick();
        }
        return ref.get();
    }

    static ResultCallback<Void> into(AtomicReference<Object> ref) {
        return new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                ref.set("ok");
            }

            @Override
            public void onFailure(Throwable error) {
                ref.set(error);
            }
        };
    }

    Object login() throws InterruptedException {
        AtomicReference<Object> result = new AtomicReference<>();
        sdk.getSessionManager().login(server.idToken(PHONE), into(result));
        return await(result);
    }

    @Test
    public void loginWithTokenThenLogout() throws Exception {
        assertEquals("ok", login());
        assertTrue(sdk.getSessionManager().isLoggedIn());
        assertEquals("sub-0001", sdk.getSessionManager().getSubject());
        System.out.println("H1 mobileId=" + sdk.getSessionManager().getMobileId());
        sdk.getSessionManager().logout();
        assertFalse(sdk.getSessionManager().isLoggedIn());
    }

    @Test
    public void pollBringsTheAccessPointsWithTheirSettings() throws Exception {
        assertEquals("ok", login());
        AtomicReference<Object> polled = new AtomicReference<>();
        sdk.getSyncManager().pollData(into(polled));
        assertEquals("ok", await(polled));

        java.util.List<model.AccessPointState> states = sdk.getSettingsStore().getAccessPointStates();
        System.out.println("H2 states=" + states.size());
        assertEquals(3, states.size());
        model.AccessPointState main = sdk.getSettingsStore().getAccessPointState("101");
        assertEquals("North Main Entrance", main.name);
        assertTrue(main.remoteAccessAllowed && main.clickToAccessAllowed && main.proximityAccess);
        assertEquals(java.util.Arrays.asList("1001"), main.deviceTypes);
    }

    EventReporter reporter() throws Exception {
        java.lang.reflect.Field f = SmartAccessSdk.class.getDeclaredField("components");
        f.setAccessible(true);
        return ((SmartAccessSdk.Components) f.get(sdk)).deviceClient;
    }

    /** The stored access records, read off the main thread as Room requires. */
    java.util.List<app.access2.BleAccessData> storedRecords() throws Exception {
        return java.util.concurrent.Executors.newSingleThreadExecutor().submit(() ->
                com.pelnetro.smartaccesssdk.storage.RenviniaAccessControlDatabase.getInstance(app).getEventLogDao().findBySub("sub-0001")).get();
    }

    /** An access record whose live post the server refuses, kept in Room. */
    void keepRefusedRecord() throws Exception {
        app.getSystemService(android.app.job.JobScheduler.class).cancelAll();
        server.refuse("/mobileEvents/v4/batchAccessHistory", 500);
        reporter().sendEventAsync("RA1001", 1700000000L, 1700000001L, 1, "ble", 1, -60, null, null, null);
        AtomicReference<Object> refused = new AtomicReference<>();
        for (int i = 0; i < 250 && refused.get() == null; i++) {
            tick();
            if (server.requests().toString().contains("batchAccessHistory")) {
                refused.set(true);
            }
        }
        for (int i = 0; i < 15; i++) {
            tick();
        }
        assertEquals(1, storedRecords().size());
    }

    /** Runs the sync job as JobScheduler would; true when it asks to be rescheduled. */
    boolean runSyncJob() throws Exception {
        com.pelnetro.smartaccesssdk.broadcast.RenviniaACJobService service =
                Robolectric.buildService(com.pelnetro.smartaccesssdk.broadcast.RenviniaACJobService.class).create().get();
        assertTrue(service.onStartJob(new android.app.job.JobParameters(null, null, jobs.JobIds.SYNC_JOB_ID,
                null, null, null, 0, false, false, false, null, null, null)));
        AtomicReference<Boolean> finished = new AtomicReference<>();
        for (int i = 0; i < 500 && finished.get() == null; i++) {
            tick();
            if (shadowOf(service).getIsJobFinished()) {
                finished.set(true);
            }
        }
        assertTrue(finished.get());
        return shadowOf(service).getIsRescheduleNeeded();
    }

    @Test
    public void accessRecordIsKeptThenUploadedByTheJobAndDeleted() throws Exception {
        assertEquals("ok", login());
        keepRefusedRecord();
        android.app.job.JobScheduler scheduler = app.getSystemService(android.app.job.JobScheduler.class);
        assertTrue(scheduler.getPendingJob(jobs.JobIds.SYNC_JOB_ID) != null);

        server.accept("/mobileEvents/v4/batchAccessHistory");
        assertFalse(runSyncJob());
        assertTrue(storedRecords().isEmpty());
        System.out.println("H3 accessHistory=" + server.data().get("accessHistory"));
        assertEquals(1, server.data().getAsJsonArray("accessHistory").size());
    }

    @Test
    public void refusedUploadKeepsTheRowsAndAsksForARetry() throws Exception {
        assertEquals("ok", login());
        keepRefusedRecord();
        assertTrue(runSyncJob());
        assertEquals(1, storedRecords().size());
    }

    /** Logged in with the seed's access points, Bluetooth on and allowed, the scan started. */
    standin.AccessPointStandIn scanning() throws Exception {
        assertEquals("ok", login());
        AtomicReference<Object> polled = new AtomicReference<>();
        sdk.getSyncManager().pollData(into(polled));
        assertEquals("ok", await(polled));
        shadowOf(app).grantPermissions(android.Manifest.permission.BLUETOOTH_SCAN, android.Manifest.permission.BLUETOOTH_CONNECT,
                android.Manifest.permission.BLUETOOTH_ADVERTISE, android.Manifest.permission.ACCESS_FINE_LOCATION);
        android.bluetooth.BluetoothAdapter adapter = android.bluetooth.BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setIsMultipleAdvertisementSupported(true);
        sdk.getAccessService().start();
        // the device RA1001 of access point 101, its credential id the mobile's id
        return new standin.AccessPointStandIn("C0:00:00:00:01:01", HexUtils.fromHex("00112233445566778899aabbccddeeff"),
                new byte[16], sdk.getSessionManager().getMobileId());
    }

    @Test
    public void scanSeesTheAccessPointAndOpeningEndsInTheSdksFailure() throws Exception {
        standin.AccessPointStandIn accessPoint = scanning();
        AtomicReference<java.util.List<model.ScannedDevice>> seen = new AtomicReference<>();
        sdk.getAccessService().getScannedDevices().observeForever(list -> seen.set(list.isEmpty() ? null : list));
        for (int i = 0; i < 20; i++) {
            assertEquals(1, accessPoint.advertise(standin.AccessPointStandIn.BEACON, -50));
            tick();
        }
        System.out.println("H4 seen=" + seen.get().get(0).accessPointId + "/" + seen.get().get(0).deviceId + " rssi " + seen.get().get(0).rssi);
        assertEquals("101", seen.get().get(0).accessPointId);

        // Each frame stops at the blank AES IV: the decrypted frame is null and the access logic
        // dies on it; BleBackend starts it anew (with no device seen) when the next frame comes.
        // The open request then fails, through the callback (no device nearby) or, while the dead
        // logic still holds the device, with the NullPointerException of its error report.
        AtomicReference<Object> outcome = new AtomicReference<>();
        try {
            sdk.getAccessService().openButton("101", (byte) 0, new callbacks.AttendanceCallback() {
                @Override
                public void onAccessGranted(String accessPointId, String deviceType, byte reason) {
                    outcome.set("granted");
                }

                @Override
                public void onDeviceFound(String accessPointId, String deviceType) {
                }

                @Override
                public void onFailure(Exception exception) {
                    outcome.set(exception);
                }
            });
        } catch (NullPointerException e) {
            outcome.set(e);
        }
        await(outcome);
        System.out.println("H4 open: " + outcome.get());
        assertTrue(outcome.get() instanceof Exception);
    }

    /** Asks for a remote unlock of access point 101 and waits for the callback: the id, or the exception. */
    Object remoteUnlock() throws InterruptedException {
        AtomicReference<Object> unlocked = new AtomicReference<>();
        sdk.getAccessService().remoteUnlock("101", new callbacks.UnlockCallback() {
            @Override
            public void onSuccess(String accessPointId) {
                unlocked.set(accessPointId);
            }

            @Override
            public void onFailure(Exception exception) {
                unlocked.set(exception);
            }
        });
        return await(unlocked);
    }

    @Test
    public void remoteUnlockReachesRemoteOpen() throws Exception {
        assertEquals("ok", login());
        AtomicReference<Object> polled = new AtomicReference<>();
        sdk.getSyncManager().pollData(into(polled));
        assertEquals("ok", await(polled));
        assertEquals("101", remoteUnlock());
        assertTrue(server.requests().toString().contains("POST /mobileManagement/v2/remoteOpen"));
    }

    /** A server that answers 401 even to a refreshed token: one refresh, one more try, then the caller hears of it. */
    @Test
    public void unauthorizedAfterTheRefreshEndsInFailure() throws Exception {
        assertEquals("ok", login());
        AtomicReference<Object> polled = new AtomicReference<>();
        sdk.getSyncManager().pollData(into(polled));
        assertEquals("ok", await(polled));
        sdk.getSessionManager().setTokenRefresher(callback -> callback.onSuccess(server.idToken(PHONE)));
        server.refuse("/mobileManagement/v2/remoteOpen", 401);
        assertTrue(remoteUnlock() instanceof Exception);
        assertEquals(2, server.requests().stream().filter(r -> r.path.endsWith("/remoteOpen")).count());

        java.nio.file.Files.write(new java.io.File(app.getFilesDir(), "renvinia_smart_access_debug_1").toPath(), "a line".getBytes());
        server.refuse("/mobileEvents/v2/mobiles", 401);
        AtomicReference<Object> uploaded = new AtomicReference<>();
        sdk.getSyncManager().uploadLogs(new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                uploaded.set("ok");
            }

            @Override
            public void onFailure(Throwable error) {
                uploaded.set("failed"); // a refused upload carries no error
            }
        });
        assertEquals("failed", await(uploaded));
        assertEquals(2, server.requests().stream().filter(r -> r.path.endsWith("/logs")).count());
    }

    @Test
    public void frameOfAnUnknownVersionEndsInTheSdksFailureCallback() throws Exception {
        standin.AccessPointStandIn accessPoint = scanning();
        byte[] frame = accessPoint.frame(standin.AccessPointStandIn.BEACON, 0, 0);
        frame[2] = 2; // neither V0 nor V1
        AtomicReference<Exception> failure = new AtomicReference<>();
        for (int i = 0; i < 5; i++) {
            for (android.bluetooth.le.ScanCallback callback : shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks()) {
                callback.onScanResult(android.bluetooth.le.ScanSettings.CALLBACK_TYPE_ALL_MATCHES, accessPoint.scanResult(frame, -50));
            }
            tick();
        }
        sdk.getAccessService().openButton("101", (byte) 0, new callbacks.AttendanceCallback() {
            @Override
            public void onAccessGranted(String accessPointId, String deviceType, byte reason) {
            }

            @Override
            public void onDeviceFound(String accessPointId, String deviceType) {
            }

            @Override
            public void onFailure(Exception exception) {
                failure.set(exception);
            }
        });
        await(failure);
        assertEquals(com.pelnetro.smartaccesssdk.errors.ErrorCodes.UNSUPPORTED_DEVICE.getCode(),
                ((com.pelnetro.smartaccesssdk.errors.RenviniaACServiceException) failure.get()).getCode());
    }

    /** A rule of schedule 7 for access point 101 and of schedule 8 for 102, every day from 00:00. */
    static com.google.gson.JsonObject schedules() {
        return new com.google.gson.JsonParser().parse("{\"scheduleSections\":["
                + "{\"id\":7,\"repeatType\":\"weekly\",\"filterType\":" + scheduling.ScheduleType.DAY_OF_WEEK.getValue()
                + ",\"daysOfWeek\":[1,2,3,4,5,6,7],\"triggers\":[{\"time\":\"00:00\",\"state\":true}]},"
                + "{\"id\":8,\"repeatType\":\"weekly\",\"filterType\":" + scheduling.ScheduleType.DAY_OF_WEEK.getValue()
                + ",\"daysOfWeek\":[1,2,3,4,5,6,7],\"triggers\":[{\"time\":\"00:00\",\"state\":false}]}],"
                + "\"accessPointSchedules\":[{\"id\":\"101\",\"scheduleSections\":[{\"id\":7}]},"
                + "{\"id\":\"102\",\"scheduleSections\":[{\"id\":8}]}]}").getAsJsonObject();
    }

    Object checkSchedule(String accessPointId) throws Exception {
        java.lang.reflect.Field f = SmartAccessSdk.class.getDeclaredField("components");
        f.setAccessible(true);
        AtomicReference<Object> result = new AtomicReference<>();
        ((SmartAccessSdk.Components) f.get(sdk)).remoteCommands.checkAccess(accessPointId, "Asia/Kolkata", true, new ResultCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean allowed) {
                result.set(allowed);
            }

            @Override
            public void onFailure(Throwable error) {
                result.set(error);
            }
        });
        return await(result);
    }

    @Test
    public void scheduleCheckAllowsAndRefusesByTheAccessPointsSchedule() throws Exception {
        for (java.util.Map.Entry<String, com.google.gson.JsonElement> e : schedules().entrySet()) {
            server.data().getAsJsonObject("sdk").add(e.getKey(), e.getValue());
        }
        assertEquals("ok", login());
        AtomicReference<Object> polled = new AtomicReference<>();
        sdk.getSyncManager().pollData(into(polled));
        assertEquals("ok", await(polled));
        Object allowed = null;
        for (int i = 0; i < 50 && !Boolean.TRUE.equals(allowed); i++) {
            allowed = checkSchedule("101");
            tick();
        }
        System.out.println("H5 101 -> " + allowed + ", 102 -> " + checkSchedule("102"));
        assertEquals(true, allowed);
        assertEquals(false, checkSchedule("102"));
    }
}
