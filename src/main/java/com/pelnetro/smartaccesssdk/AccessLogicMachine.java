/*
 * Runs the phone side of a BLE access-control exchange. run() moves scan results from a blocking
 * queue onto a HandlerThread, where processScanResult matches each packet to a known DeviceRecord
 * by MAC address, records its RSSI in a per-device ScanSession, and decodes the manufacturer-data
 * frame by its version byte (index 2) and type byte (index 3). onDeviceUpdated then advances
 * whichever request is active: the single open-button, set-door-state or calibration request.
 * Otherwise it drives proximity and tap-to-access advertising. Replies go out as encrypted frames
 * on one of two advertising queues, or as GATT writes through the connection manager when
 * advertising is unavailable or the device is scannable. The state field, the request fields and
 * the timeout Runnables posted on the handler together form the state machine; acks, denials,
 * failure callbacks and timeouts clear a request and set state back to 0.
 */
package com.pelnetro.smartaccesssdk;

import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.ParcelUuid;

import com.pelnetro.smartaccesssdk.errors.ErrorCodes;
import com.pelnetro.smartaccesssdk.errors.RenviniaACServiceException;

import logging.LogLevel;
import logging.Logger2;

import bluetooth.device.ConnectedDevice;
import bluetooth.device.DeviceRecord;
import bluetooth.device.MacAddress;
import bluetooth.device.RssiCalibration;
import bluetooth.device.RssiSample;
import bluetooth.device.AdvertiseRequest;
import bluetooth.device.ScanSession;

import app.accessconfig.CalibrationSettings;
import app.accessconfig.CommonAccessPointSettings;
import app.accessconfig.AccessDeniedDescription;
import app.accessconfig.TimeoutSettings;

import app.util.AesCipher;
import app.util.BleUuids;
import app.util.BluetoothUtils;
import app.util.HexUtils;
import app.util.TrueTimeHelper;

import callbacks.AttendanceCallback;
import callbacks.DoorCallback;
import callbacks.DoorStateCallback;
import callbacks.ResultCallback;
import callbacks.SuccessCallback;

import api.ScheduleManager;

import ble.gatt.GattEventListener;
import ble.gatt.GattRequestManager;

import bluetooth.gatt.WriteCharacteristicOperation;

import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Takes its input from scanResults and, for connected devices, from scanCallback. handler is null
 * until run() calls startHandlerThread. Any method that posts to or removes from handler must
 * therefore run only after the machine has started on a thread. That includes the request and
 * calibration starters and getOrCreateDeviceState.
 */
public class AccessLogicMachine implements Runnable {
    /**
     * Supplies the stored calibration once, in the constructor, and receives each new result from
     * completeCalibration; clearCalibration does not pass through it.
     */
    interface CalibrationProvider {
        RssiCalibration getCalibration();
        void setCalibration(RssiCalibration calibration);
    }

    /**
     * Called from getOrCreateDeviceState after every accepted sample, with the session already
     * holding the new RSSI and timestamp.
     */
    interface DeviceStateListener {
        void onDeviceStateUpdated(DeviceRecord device, ScanSession state);
    }

    private static final String TAG = "AccessLogicMachine";

    /**
     * First two bytes of every outgoing frame built below. They are followed by the version byte
     * (0 or 1) and the message type byte.
     */
    private static final byte[] FRAME_PREFIX = new byte[]{(byte) 'B', (byte) '\''};
    private static final byte[] FRAME_PREFIX_ALT = new byte[]{(byte) '\'', (byte) 'B'};
    // Prefix, version, type and reserved bytes preceding the encrypted payload
    private static final int FRAME_HEADER_LENGTH = 8;
    // Encryption key
    private final byte[] encryptionKey = HexUtils.fromHex("");

    /**
     * Timeout handed to every AdvertiseRequest that sendFrame and queueFrameChannel2 create. For
     * open and door-state frames the returned request is kept as the request's response, so the
     * ack timeouts can run its callback.
     */
    private final int frameSendTimeoutMs = 6000;

    private final int tapFrameTimeoutMs = 6000;

    /**
     * Used both to read incoming frames through getManufacturerSpecificData and to build outgoing
     * AdvertiseData, so both directions share this manufacturer id.
     */
    private final int manufacturerId = 0x59;
    private final int majorVersion = Integer.parseInt("1.8.1.0".split("\\.")[0]);
    private final int minorVersion = Integer.parseInt("1.8.1.0".split("\\.")[1]);
    private final int patchVersion = Integer.parseInt("1.8.1.0".split("\\.")[2]);

    /// STATE BEGIN ///
    // GENERAL


    private Context context;
    /**
     * Each request attaches its own history to the logger when created, and flushes it before its
     * entries are copied into an error record.
     */
    private Logger2 logger;
    /**
     * Receives error and info records through sendAsyncRecord, success events through
     * sendEventAsync or sendAccessEventAsync, and log bundles through writeEventFile. The string
     * writeEventFile returns goes into each record's additionalInfo field.
     */
    private EventReporter accessLog;
    // Queue of BLE scan results
    private LinkedBlockingQueue<ScanResult> scanResults;
    // Queue of ID frames for advertising
    private LinkedBlockingQueue<AdvertiseRequest> channel1Queue;

    /**
     * Second advertising queue. Only queueFrameChannel2 writes to it, only for the tap runner-up
     * device, and only when the adapter supports multiple advertisements.
     */
    private LinkedBlockingQueue<AdvertiseRequest> channel2Queue;

    // Known devices
    private DeviceList scannedDevices;
    // Schedule checker
    private ScheduleManager scheduleChecker;

    /**
     * Strongest recent device by getLatestRssi. It is replaced on any update that finds a
     * different device, unlike closestDevice, which needs five net disagreeing updates to change.
     */
    private DeviceRecord tapClosestDevice;

    /**
     * Strongest recent device other than tapClosestDevice, and null whenever tapClosestDevice is
     * null. Tap frames for this device go out on channel 2.
     */
    private DeviceRecord tapRunnerUpDevice;
    // Manager class for connecting to devices
    private GattRequestManager connectionManager;
    //Save calibration result
    private final CalibrationProvider calibrationProvider;

    private final DeviceStateListener deviceStateListener;

    // State of system
    private volatile int state = 0;
    /**
     * Created by startHandlerThread when run() starts. Scan results, request and calibration
     * timeouts, per-device expiry callbacks and pending-unlock checks are all posted to its looper
     * and run there one at a time.
     */
    private Handler handler = null;
    private HandlerThread handlerThread = null;
    // State of proximity timeout logic
    private final List<DoorRequest> pendingUnlocks = new ArrayList<>();
    /**
     * The timeout Runnables are held in fields so each removeCallbacks call finds the same
     * instance that postDelayed queued. A fresh method reference at each call would be a different
     * object, and the queued timeout would not be cancelled.
     */
    private Runnable unlockSearchTimeoutTask = this::onUnlockSearchTimeout;
    private Runnable unlockAckTimeoutTask = this::onUnlockAckTimeout;
    private Runnable calibrationSearchTimeoutTask = this::onCalibrationSearchTimeout;
    private Runnable calibrationTimeoutTask = this::onCalibrationTimeout;
    private Runnable doorStateSearchTimeoutTask = this::onDoorStateSearchTimeout;
    private Runnable doorStateAckTimeoutTask = this::onDoorStateAckTimeout;

    // CALIBRATION
    // Currently active calibration request
    private RssiCalibrator calibrationRequest;
    /**
     * The one open-button request being served. requestOpenButton replaces it, and acks, denials,
     * failures and timeouts set it back to null. Its credential is the device chosen to receive
     * the open frame, and that object is compared with == throughout.
     */
    private DoorRequest unlockRequest;
    /**
     * The one set-door-state request. It is handled like unlockRequest, but runs under
     * STATE_TAP_TO_ACCESS and has its own search and ack timeouts.
     */
    private AccessRequest setDoorStateRequest;
    // Closest recently seen credential
    private DeviceRecord closestDevice;
    /**
     * One session per MAC address, created by getOrCreateDeviceState on the first accepted packet
     * and never removed here. Its timestamp decides whether a device counts as recently seen, that
     * is, within recentScanWindowMs.
     */
    private ConcurrentHashMap<MacAddress, ScanSession> deviceStates = new ConcurrentHashMap<>();
    /**
     * Net count of updates that disagreed with closestDevice; updateClosestDevice raises and
     * lowers it.
     */
    private int closestDeviceCounter = 0;
    /**
     * Written by onScanResult for every packet, whether or not the device is known. The search
     * timeouts compare it with recentScanWindowMs to tell "no devices nearby" from "requested
     * device not found".
     */
    private volatile long lastScanTime;
    /**
     * Current calibration. While it is null, the "calibrated_only" reference type throws
     * CALIBRATION_REQUIRED and "calibrated_over_default" falls back to defaultRssiReference.
     */
    private RssiCalibration calibration;
    /// STATE END ///

    /// SERVER SETTINGS BEGIN ///
    // Default calibration settings
    private CalibrationSettings defaultRssiReference;
    /**
     * Last acknowledgement mark per device, used to suppress duplicate events. The V0 proximity
     * handler stores wall-clock milliseconds; the V1 proximity and tap handlers store the 32-bit
     * timestamp decoded from the frame.
     */
    private ConcurrentHashMap<MacAddress, Long> lastProximityTimes = new ConcurrentHashMap<>();
    /**
     * App-wide listener for proximity and tap-to-access grants, and for V1 open denials that match
     * no open-button request. It may be null, and every use checks for that.
     */
    private DoorCallback accessListener;
    /**
     * Searched by nack code in getErrorMessage. setErrorMessages replaces null with an empty list.
     */
    private List<AccessDeniedDescription> errorMessages;
    /**
     * When non-null, open-button and set-door-state requests must pass isDeviceInRange before any
     * frame is sent. It also supplies rssiOffset.
     */
    private CommonAccessPointSettings rssiSettings;

    /**
     * Never null, because setProximitySettings replaces null with a default instance. Its timeouts
     * are in seconds and are multiplied by 1000 before scheduling.
     */
    private TimeoutSettings proximitySettings = new TimeoutSettings();

    /**
     * Added to the rx reference in tap-to-access frames. It is -5 until setRssiSettings supplies a
     * value, and returns to -5 when settings are cleared.
     */
    private int rssiOffset = -5;
    /// SERVER SETTINGS END ///

    private final int ackTimeoutMs = 8000;
    /**
     * The search timeout posted with this delay fires once. If the requested device has not been
     * found within 1000 ms, the timeout handler fails the request instead of searching again.
     */
    private final int searchRetryMs = 1000;
    /**
     * Freshness window used in three ways. A device counts as recently seen only if its session
     * timestamp is younger than this. Each device's expiry callback is restarted with this delay.
     * No packet for this long means no devices nearby.
     */
    private final int recentScanWindowMs = 15000;

    /**
     * Time allowed for calibration to finish once the device is found; completeCalibration cancels
     * the timer.
     */
    private final int calibrationWaitMs = 20000;

    /**
     * Values of the state field besides 0, which means idle. sendNextFrame and
     * onCharacteristicChanged branch on it. Each timeout handler resets it to 0 only if it still
     * holds that handler's own value, so a timeout does not clobber a different mode that started
     * meanwhile.
     */
    private final int STATE_UNLOCKING = 1;
    private final int STATE_LOCKED = 4;
    private final int STATE_CALIBRATING = 5;
    private final int STATE_DOOR_STATE = 6;

    private final int STATE_TAP_TO_ACCESS = 7;

    /**
     * Builds a Calendar for a zone id, which callers take from device.getLabel().
     * TimeZone.getTimeZone returns GMT for an id it does not recognise, so an unknown label yields
     * GMT times in the schedule-denial details.
     */
    private Calendar calendarInZone(String timezone) {
        Calendar calendar = Calendar.getInstance();
        TimeZone timeZone = TimeZone.getTimeZone(timezone);
        calendar.setTimeZone(timeZone);
        calendar.setFirstDayOfWeek(Calendar.MONDAY);
        return calendar;
    }

    /**
     * Runs on the handler thread for every posted result. lastScanTime is set before any
     * filtering, so packets from unknown devices still prevent NO_DEVICES_NEARBY from being
     * reported.
     */
    private void onScanResult(ScanResult result) {
        lastScanTime = System.currentTimeMillis();
        processScanResult(result);
    }
    /**
     * The phone's default zone, reported next to calendarInZone's value when a schedule check
     * denies access.
     */
    private Calendar localCalendar() {
        Calendar calendar = Calendar.getInstance();
        calendar.setFirstDayOfWeek(Calendar.MONDAY);
        return calendar;
    }
    /**
     * Removes the first pending unlock whose credential has this device's address; does nothing
     * when there is none.
     */
    private void removePendingUnlock(DeviceRecord device) {
        DoorRequest request = findPendingUnlock(device);
        if (request != null) {
            pendingUnlocks.remove(request);
        }
    }

    /**
     * Posted by schedulePendingUnlock to run after the request's duration. It reports
     * UNLOCK_TIMEOUT through the request's listener only if the request is still in pendingUnlocks
     * and not yet notified. It does not remove the entry; that is left to removeExpiredPending or
     * to the listener's own visibility check.
     */
    private void checkUnlockTimedOut(DoorRequest request) {
        if (pendingUnlocks.contains(request) && !request.isNotified()) {
            request.getListener().onFailure(new RenviniaACServiceException(ErrorCodes.UNLOCK_TIMEOUT,
                    "Timed out waiting for response",
                    new JSONObject(new DoorStatusParams(this, request))));
        }
    }

    /**
     * Drops the device's pending unlock once its lifetime is over. Example: created at 10000 ms
     * with a 5000 ms duration, it is removed only after the clock passes 15000 ms. Called by each
     * device's expiry callback and whenever the device is below the proximity threshold.
     */
    private void removeExpiredPending(DeviceRecord device) {
        DoorRequest currentPending = findPendingUnlock(device);
        if (currentPending != null && currentPending.getCreatedAt() + currentPending.getDuration()
                < System.currentTimeMillis()) {
            pendingUnlocks.remove(currentPending);
        }
    }

    /**
     * Stores the shared queues and helpers and reads the saved calibration. The handler is created
     * in run(), not here, so no scans or timeouts are processed until the machine is started on a
     * thread.
     */
    AccessLogicMachine(Context context,
                       LinkedBlockingQueue<ScanResult> scanResults,
                       LinkedBlockingQueue<AdvertiseRequest> channel1Queue,
                       LinkedBlockingQueue<AdvertiseRequest> channel2Queue,
                       DeviceList deviceList,
                       EventReporter accessLog,
                       ScheduleManager scheduleChecker,
                       Logger2 logger,
                       CalibrationProvider calibrationProvider, DeviceStateListener deviceStateListener) {
        this.context = context;
        this.logger = logger;
        this.accessLog = accessLog;
        this.scanResults = scanResults;
        this.channel1Queue = channel1Queue;
        this.channel2Queue = channel2Queue;
        this.scannedDevices = deviceList;
        this.scheduleChecker = scheduleChecker;
        this.connectionManager = createConnectionManager(context);
        this.calibrationProvider = calibrationProvider;
        this.deviceStateListener = deviceStateListener;
        this.calibration = calibrationProvider.getCalibration();

    }

    /**
     * scanCallback is an instance field with an initializer. Java runs field initializers before
     * the constructor body, so the field is already set when the constructor calls this method.
     */
    private GattRequestManager createConnectionManager(Context context) {
        return new GattRequestManager(context, scanCallback) {
            @Override
            public void log(int priority, String message) {
                super.log(priority, message);
            }
        };
    }

    // The closest device changes only after a different device has been closest for 5 updates
    private void updateClosestDevice() {
        // The counter rises when there is no current choice, when its session is older than
        // recentScanWindowMs, or when the strongest device differs, and falls toward 0 when the
        // choice is confirmed. Five mismatches in a row switch devices, and so do six mismatches
        // mixed with one match. The new choice may be null if no device is in the window.
        DeviceRecord newDevice = findClosestDevice(scannedDevices);
        if (closestDevice == null || System.currentTimeMillis() - recentScanWindowMs
                > deviceStates.get(closestDevice.getAddress()).getTimestamp() || newDevice != closestDevice) {
            closestDeviceCounter++;
        } else if (closestDeviceCounter != 0) { closestDeviceCounter--; }

        if (closestDeviceCounter >= 5) {
            closestDeviceCounter = 0;
            closestDevice = newDevice;
            logger.log(TAG, LogLevel.DEBUG, "updated closest device to " + (closestDevice == null ? null : closestDevice.describe()));
        }
    }

    /**
     * Uses findDevice with mostRecent false, which compares getLatestRssi rather than getLastRssi.
     * There is no counter, so tap frames follow the strongest device at once.
     */
    private void updateTapClosestDevice() {
        DeviceRecord newDevice = findDevice(scannedDevices, false);
        if (tapClosestDevice == null || System.currentTimeMillis() - recentScanWindowMs
                > deviceStates.get(tapClosestDevice.getAddress()).getTimestamp() || newDevice != tapClosestDevice) {
            tapClosestDevice = newDevice;
            logger.log(TAG, LogLevel.DEBUG, "updated tap closest device to " + (tapClosestDevice == null ? null : tapClosestDevice.describe()));
        }
    }

    /**
     * Without a tap closest device the runner-up is cleared too, because the runner-up is chosen
     * relative to it.
     */
    private void updateTapRunnerUpDevice() {
        if (tapClosestDevice == null) {
            tapRunnerUpDevice = null;
            logger.log(TAG, LogLevel.DEBUG, "updated tap runner up device to " + null);
            return;
        }
        // A fresh list is filled and trimmed, so removing the tap closest device does not change
        // scannedDevices.
        DeviceList tapRunnerUpStore = new DeviceList();
        tapRunnerUpStore.addAll(scannedDevices);
        tapRunnerUpStore.remove(tapClosestDevice);
        DeviceRecord newDevice = findDevice(tapRunnerUpStore, false);

        if (tapRunnerUpDevice == null || System.currentTimeMillis() - recentScanWindowMs
                > deviceStates.get(tapRunnerUpDevice.getAddress()).getTimestamp() || newDevice != tapRunnerUpDevice) {
            tapRunnerUpDevice = newDevice;
            logger.log(TAG, LogLevel.DEBUG, "updated tap runner up device to " + (tapRunnerUpDevice != null ? tapRunnerUpDevice.describe() : null));
        }
    }

    /**
     * Adds the sample and timestamp, then restarts the device's expiry callback. The callback is
     * created once per device and re-posted recentScanWindowMs after every sample. It therefore
     * runs only after 15 s without an accepted packet, and then drops an expired pending unlock.
     * The listener is told after the update.
     */
    private ScanSession getOrCreateDeviceState(DeviceRecord device, int rssi) {
        ScanSession state = deviceStates.get(device.getAddress());
        if (state == null) {
            state = new ScanSession();
            state.setCallback(() -> removeExpiredPending(device));
            deviceStates.put(device.getAddress(), state);
        }
        state.addSample(rssi);
        state.setTimestamp(System.currentTimeMillis());
        // Remove-then-post restarts the timer; posting without removing would queue one callback
        // per packet.
        handler.removeCallbacks(state.getCallback());
        handler.postDelayed(state.getCallback(), recentScanWindowMs);
        deviceStateListener.onDeviceStateUpdated(device, state);
        return state;
    }

    /**
     * Called for each accepted packet after its session is updated. Request handling comes first,
     * so a device that just appeared can receive its open, door-state or calibration frame. The
     * advertising step below runs only for devices whose last frame decoded successfully.
     */
    private void onDeviceUpdated(DeviceRecord device, ScanSession state) {
        // door opening logic
        if (unlockRequest != null) {
            // Starts the unlock when the device is in the request's list and either no device has
            // been chosen yet, or the request is a retry and this other device has become
            // closestDevice. In the second case the request moves to this device.
            if (unlockRequest.getStore().contains(device) && (unlockRequest.getCredential() == null
                    || (unlockRequest.isRetry() && unlockRequest.getCredential() != device && device == closestDevice
                    && unlockRequest.getStore().contains(device)))) {
                startUnlockOnDevice(device);
            }
        } else if (calibrationRequest != null && !calibrationRequest.isEnabled()
                && calibrationRequest.getDevice() == device) {
            // Runs only while no open-button request exists and the calibration is not yet
            // enabled. onCalibrationDeviceFound enables it, so later packets from the device skip
            // this and reach sendNextFrame instead.
            onCalibrationDeviceFound();
        }
        // Unlike the open-button branch, a set-door-state request never switches devices: once a
        // credential is chosen, this branch no longer fires.
        if (setDoorStateRequest != null && setDoorStateRequest.getCredential() == null
                && setDoorStateRequest.getStore().contains(device)) {
            handleSetDoorStateDeviceFound(device);
        }

        // advertised frame logic
        if (!isFeatureEnabled()) {
            return;
        }
        // Scannable devices are served over GATT rather than by advertising. A session whose last
        // frame failed to decode, for example with an unknown version or type, gets no advertised
        // reply.
        if (device.isScannable()) {
            return;
        }
        if (!state.isSuccess()) {
            return;
        }
        // sendNextFrame chooses what to advertise from the current state and the request targets.
        sendNextFrame(device, state);
    }

    /**
     * Moves a set-door-state request onto the chosen device. It cancels the search timeout and
     * records the device. It rejects the device if its frames could not be decoded, or, when
     * rssiSettings is set, if it is out of range. Otherwise it enters STATE_TAP_TO_ACCESS, arms
     * the ack timeout and sends the request by advertising or by a GATT transaction-start write.
     * Each rejection reports to the listener and clears the request.
     */
    private void handleSetDoorStateDeviceFound(DeviceRecord device) {
        handler.removeCallbacks(doorStateSearchTimeoutTask);
        // Read once into a local, so every step below works on the same request even after the
        // field is cleared.
        AccessRequest setDoorStateRequest1 = this.setDoorStateRequest;
        if (setDoorStateRequest1 == null) {
            return;
        }
        // Captured before setCredential, so the ack timer below is armed only for a first choice
        // or a non-retry request.
        boolean wasDeviceSet = setDoorStateRequest1.getCredential() != null;
        setDoorStateRequest1.setCredential(device);
        logger.log(TAG, LogLevel.DEBUG, "setDoorStateRequest.onDeviceFound: " + device.describe());
        // start frame transfer
        ScanSession state = deviceStates.get(device.getAddress());
        // isSuccess is false after a frame from this device failed to decode. Such a device cannot
        // take the request, so the request fails with UNSUPPORTED_DEVICE after an error record
        // that carries the flushed history.
        if (!state.isSuccess()) {
            logger.flushHistory(setDoorStateRequest1.getHistory());
            try {
                JSONArray logs = new JSONArray(setDoorStateRequest1.getHistory().getEntries());
                JSONObject data = new JSONObject();
                data.put("logs", logs);
                JSONObject jo = new JSONObject();
                // The history is written out first and the returned string becomes additionalInfo.
                // A JSONException drops the record but not the failure callback below.
                String logUrl = accessLog.writeEventFile(data.toString());
                jo.put("version", 2);
                jo.put("additionalInfo", logUrl);
                jo.put("method", "setDoorState");
                jo.put("error", state.getError().toJson());
                jo.put("deviceSerialNumber", setDoorStateRequest1.getCredential().getName());
                accessLog.sendAsyncRecord("error", "access", 1, jo);
            } catch (JSONException ignored) {
            }
            setDoorStateRequest1.getListener().onFailure(new RenviniaACServiceException(ErrorCodes.UNSUPPORTED_DEVICE,
                    "Device firmware not supported by this version of the library",
                    new JSONObject(new HashMap<String, String>() {{
                        put("deviceSerialNumber", setDoorStateRequest1.getCredential().getName());
                        put("accessPointId", setDoorStateRequest1.getCredential().getModel());
                    }})));
            setDoorStateRequest = null;
            return;
        }

        // An exception from the range check fails the request directly, without an error record.
        // One example is CALIBRATION_REQUIRED, when the device's reference type needs a
        // calibration that does not exist.
        if (rssiSettings != null) {
            try {
                if (!isDeviceInRange(device)) {
                    logger.flushHistory(setDoorStateRequest1.getHistory());
                    RenviniaACServiceException safeException2 = new RenviniaACServiceException(ErrorCodes.DEVICE_TOO_FAR,
                            "The device is too far to set up reliable communication. Retry after moving closer to device",
                            new JSONObject(new HashMap<String, String>() {{
                                put("deviceSerialNumber", setDoorStateRequest1.getCredential().getName());
                                put("accessPointId", setDoorStateRequest1.getCredential().getModel());
                            }}));
                    try {
                        JSONArray logs = new JSONArray(setDoorStateRequest1.getHistory().getEntries());
                        JSONObject data = new JSONObject();
                        data.put("logs", logs);
                        JSONObject jo = new JSONObject();
                        String logUrl = accessLog.writeEventFile(data.toString());
                        jo.put("version", 2);
                        jo.put("additionalInfo", logUrl);
                        jo.put("method", "setDoorState");
                        jo.put("error", safeException2.toJson());
                        jo.put("deviceSerialNumber", setDoorStateRequest1.getCredential().getName());
                        accessLog.sendAsyncRecord("error", "access", 1, jo);
                    } catch (JSONException ignored) {
                    }
                    setDoorStateRequest1.getListener().onFailure(safeException2);
                    setDoorStateRequest = null;
                    return;
                }
            } catch (Exception e) {
                setDoorStateRequest1.getListener().onFailure(e);
                setDoorStateRequest = null;
                return;
            }
        }

        // Set before the frame is sent, because sendNextFrame accepts a door-state frame only in
        // STATE_TAP_TO_ACCESS.
        this.state = STATE_TAP_TO_ACCESS;
        // A retry request that already had a device keeps its original deadline rather than
        // getting a fresh 8000 ms.
        if (!wasDeviceSet || !setDoorStateRequest1.isRetry()) {
            handler.removeCallbacks(doorStateAckTimeoutTask);
            handler.postDelayed(doorStateAckTimeoutTask, ackTimeoutMs);
        }

        // The advertising path needs an advertiser and a non-scannable device. Otherwise the
        // session's priority, taken from the version byte of the device's last frame, picks the
        // GATT transaction-start frame: 0 for V0, 1 for V1. Any other value sends nothing, while
        // the ack timeout still runs.
        if (isFeatureEnabled() && !device.isScannable()) {
            sendNextFrame(device, state);
        } else {
            switch (state.getPriority()) {
                case 0:
                    connectionManager.enqueueRequest(state.getDevice(),
                            new WriteCharacteristicOperation(BleUuids.char2Uuid, createTransactionStartRequestV0()));
                    break;
                case 1:
                    connectionManager.enqueueRequest(state.getDevice(),
                            new WriteCharacteristicOperation(BleUuids.char2Uuid, createTransactionStartRequestV1()));
                    break;
                default:
                    return;
            }
        }
    }



    /**
     * Returns the description of the first server entry whose code matches. With no match, or
     * before settings arrive, nack 7 gives "Access denied with error code: 7".
     */
    private String getErrorMessage(int code) {
        if (errorMessages != null) {
            for (AccessDeniedDescription errorMessage : errorMessages) {
                int errorCode = errorMessage.getCode();
                if (errorCode == code) {
                    return errorMessage.getDescription();
                }
            }
        }
        return "Access denied with error code: " + code;
    }

    // Set up a request to start calibration on the given device
    void startCalibration(DeviceRecord device, SuccessCallback callback) {
        // A one-device list lets findClosestDevice check that this device has a session younger
        // than recentScanWindowMs. The request and STATE_CALIBRATING are set before the check. A
        // device not yet visible waits one search delay, and onDeviceUpdated can start calibration
        // if the device appears first while no open-button request is active.
        DeviceList calibrationStore = new DeviceList();
        calibrationStore.add(device);
        DeviceRecord calibrationDevice = findClosestDevice(calibrationStore);
        calibrationRequest = new RssiCalibrator(device, callback, defaultRssiReference, logger);
        state = STATE_CALIBRATING;
        logger.attachHistory(calibrationRequest.getResult());
        if (calibrationDevice == null) {
            logger.log(TAG, LogLevel.DEBUG, "Requested device currently not visible, waiting for " + searchRetryMs + "ms");
            handler.removeCallbacks(calibrationSearchTimeoutTask);
            handler.postDelayed(calibrationSearchTimeoutTask, searchRetryMs);

        } else {
            onCalibrationDeviceFound();
        }
    }

    /**
     * Marks the request enabled so onDeviceUpdated stops calling here, then fails with
     * UNSUPPORTED_DEVICE if the device's frames did not decode. Otherwise it arms the 20 s
     * completion timeout and, on the advertising path, sends the first calibration frame. Later
     * frames go out from onDeviceUpdated through sendNextFrame each time the device is scanned.
     */
    private void onCalibrationDeviceFound() {
        handler.removeCallbacks(calibrationSearchTimeoutTask);
        calibrationRequest.setEnabled(true);
        // A session exists here, because the device was either just scanned or returned by
        // findClosestDevice, which skips devices without one.
        ScanSession state = deviceStates.get(calibrationRequest.getDevice().getAddress());
        if (!state.isSuccess()) {
            RenviniaACServiceException unsupportedException = new RenviniaACServiceException(ErrorCodes.UNSUPPORTED_DEVICE,
                    "Device firmware not supported by this version of sdk",
                    new JSONObject(new HashMap<String, String>() {{
                        put("deviceSerialNumber", calibrationRequest.getDevice().getName());
                        put("accessPointId", calibrationRequest.getDevice().getModel());
                    }}));
            logger.flushHistory(calibrationRequest.getResult());
            try {
                JSONArray logs = new JSONArray(calibrationRequest.getResult().getEntries());
                JSONObject data = new JSONObject();
                data.put("logs", logs);
                JSONObject jo = new JSONObject();
                String logUrl = accessLog.writeEventFile(data.toString());
                jo.put("version", 2);
                jo.put("additionalInfo", logUrl);
                jo.put("method", "openButton");
                jo.put("error", state.getError().toJson());
                jo.put("deviceSerialNumber", calibrationRequest.getDevice().getName());
                accessLog.sendAsyncRecord("error", "access", 1, jo);
            } catch (JSONException ignored) {
            }
            calibrationRequest.getCallback().onFailure(unsupportedException);
            calibrationRequest = null;
            return;
        }
        handler.removeCallbacks(calibrationTimeoutTask);
        handler.postDelayed(calibrationTimeoutTask, calibrationWaitMs);
        if (isFeatureEnabled() && !calibrationRequest.getDevice().isScannable()) {
            sendNextFrame(calibrationRequest.getDevice(), state);
        }
    }

    /**
     * Clears only the in-memory value; the provider keeps what it last stored.
     */
    void clearCalibration() {
        calibration = null;
    }

    void setCalibrationSettings(CalibrationSettings settings) {
        this.defaultRssiReference = settings;
    }

    /**
     * The offset comes from the settings' tap-to-access offset. Null settings also turn off the
     * range check and restore the -5 default.
     */
    void setRssiSettings(CommonAccessPointSettings rssiSettings) {
        this.rssiSettings = rssiSettings;
        this.rssiOffset = rssiSettings != null ? rssiSettings.getOffsetTapToAccess() : -5;
    }
    void setProximitySettings(TimeoutSettings settings) {
        Objects.toString(settings);
        this.proximitySettings = settings == null ? new TimeoutSettings() : settings;
    }
    void setAccessListener(DoorCallback listener) {
        this.accessListener = listener;
    }

    void setErrorMessages(List<AccessDeniedDescription> errorMessages) {
        this.errorMessages = errorMessages == null ? new ArrayList<>() : errorMessages;
    }

    boolean isCalibrating() {
        return state == STATE_CALIBRATING;
    }

    /**
     * Stops both calibration timers and drops the request without calling its callback. state is
     * reset only if it still says calibrating, so a running unlock or door-state request is left
     * alone.
     */
    void cancelCalibration() {
        handler.removeCallbacks(this.calibrationSearchTimeoutTask);
        handler.removeCallbacks(calibrationTimeoutTask);
        if (calibrationRequest != null) {
            logger.flushHistory(calibrationRequest.getResult());
        }
        calibrationRequest = null;
        if (state == STATE_CALIBRATING) {
            state = 0;
        }
    }

    /**
     * Replaces any current open-button request with a new one whose lifetime is ackTimeoutMs, then
     * picks a target. It prefers closestDevice if that is fresh and in the list, else the
     * strongest fresh device in the list. With no visible device it arms the one-shot search
     * timeout and returns; onDeviceUpdated may still start the unlock if a listed device is
     * scanned before that fires.
     */
    void requestOpenButton(List<DeviceRecord> openButtonDevices, byte duration, AttendanceCallback callback, boolean doorVerified, Integer priority) {
        DeviceList openButtonStore = new DeviceList();
        openButtonStore.addAll(openButtonDevices);
        this.unlockRequest = new DoorRequest(openButtonStore, "openButton", ackTimeoutMs, duration, callback, doorVerified, priority);
        logger.attachHistory(unlockRequest.getHistory());
        ArrayList<String> readerSerialList = new ArrayList<>();
        for (DeviceRecord device : unlockRequest.getStore()) {
            readerSerialList.add(device.getName());
        }
        logger.log(TAG, LogLevel.INFO, "Unlock requested for devices: " + readerSerialList.toString());
        DeviceRecord chosenOpenButtonDevice;
        // closestDevice is preferred because it has already passed the five-update hysteresis. Its
        // freshness is its session timestamp checked against recentScanWindowMs.
        if (closestDevice == null || System.currentTimeMillis() - recentScanWindowMs > deviceStates.get(closestDevice.getAddress()).getTimestamp()
                || !openButtonDevices.contains(closestDevice)) {
            chosenOpenButtonDevice = findClosestDevice(openButtonStore);
            if (chosenOpenButtonDevice == null) {
                logger.log(TAG, LogLevel.DEBUG, "Requested device currently not visible, waiting for "
                        + searchRetryMs + "ms");
                handler.removeCallbacks(unlockSearchTimeoutTask);
                handler.postDelayed(unlockSearchTimeoutTask, searchRetryMs);
                return;
            }
        } else {
            chosenOpenButtonDevice = closestDevice;
        }
        startUnlockOnDevice(chosenOpenButtonDevice);
    }

    /**
     * Same device choice as requestOpenButton. The found device goes to
     * handleSetDoorStateDeviceFound, and the search timeout is doorStateSearchTimeoutTask.
     */
    void requestSetDoorState(List<DeviceRecord> devices, byte state, DoorStateCallback callback, boolean doorVerified, Integer priority) {
        DeviceList deviceStore = new DeviceList();
        deviceStore.addAll(devices);
        this.setDoorStateRequest = new AccessRequest(deviceStore, "setDoorState", ackTimeoutMs, state, callback, doorVerified, priority);
        logger.attachHistory(setDoorStateRequest.getHistory());
        ArrayList<String> readerSerialList = new ArrayList<>();
        for (DeviceRecord device : setDoorStateRequest.getStore()) {
            readerSerialList.add(device.getName());
        }
        logger.log(TAG, LogLevel.INFO, "Unlock requested for devices: " + readerSerialList.toString());
        DeviceRecord chosenOpenButtonDevice;
        if (closestDevice == null || System.currentTimeMillis() - recentScanWindowMs > deviceStates.get(closestDevice.getAddress()).getTimestamp()
                || !devices.contains(closestDevice)) {
            chosenOpenButtonDevice = findClosestDevice(deviceStore);
            if (chosenOpenButtonDevice == null) {
                logger.log(TAG, LogLevel.DEBUG, "Requested device currently not visible, waiting for "
                        + searchRetryMs + "ms");
                handler.removeCallbacks(doorStateSearchTimeoutTask);
                handler.postDelayed(doorStateSearchTimeoutTask, searchRetryMs);
                return;
            }
        } else {
            chosenOpenButtonDevice = closestDevice;
        }
        handleSetDoorStateDeviceFound(chosenOpenButtonDevice);
    }

    /**
     * Thread body. It creates the handler thread, discards results queued before start, then
     * blocks on take() and posts each result to the handler. This thread only moves items; all
     * processing happens on the handler thread. An interrupt, during take() or seen by the loop
     * test, ends the loop and disconnects every GATT connection.
     */
    @Override
    public void run() {
        startHandlerThread();
        scanResults.clear();
        while (!Thread.currentThread().isInterrupted()) {
            try {
                final ScanResult scanResult = scanResults.take();
                handler.post(() -> onScanResult(scanResult));
            } catch (InterruptedException e) {
                break;
            }
        }

        connectionManager.disconnectAll();
    }

    /**
     * Ranks devices by getLastRssi within recentScanWindowMs.
     */
    public DeviceRecord findClosestDevice(DeviceList store) {
        return findDevice(store, true);
    }

    /**
     * mostRecent true ranks by getLastRssi, false by getLatestRssi; both use recentScanWindowMs.
     */
    public DeviceRecord findDevice(DeviceList store, boolean mostRecent) {
        return findDeviceWithin(store, mostRecent, (long) recentScanWindowMs);
    }

    // Strongest device seen within the given window; a device without state is never replaced
    public DeviceRecord findDeviceWithin(DeviceList store, boolean mostRecent, Long millis) {
        // A null millis turns off the age test, and devices without a session are skipped. The
        // comparison is strict: with A at -70 and B at -60, both fresh, B wins; with both at -60,
        // whichever comes first in the list stays.
        DeviceRecord closest = null;
        for (final DeviceRecord device : store) {
            ScanSession state = deviceStates.get(device.getAddress());
            if (state == null) {
                continue;
            }
            if (millis == null || System.currentTimeMillis() - state.getTimestamp() < millis) {
                if (closest == null) {
                    closest = device;
                } else {
                    ScanSession closestState = deviceStates.get(closest.getAddress());
                    if (closestState != null) {
                        if (mostRecent) {
                            if (closestState.getLastRssi() < state.getLastRssi()) {
                                closest = device;
                            }
                        } else {
                            if (closestState.getLatestRssi() < state.getLatestRssi()) {
                                closest = device;
                            }
                        }
                    }
                }
            }
        }
        return closest;
    }

    // Try to unlock once the requested device is found
    private void startUnlockOnDevice(DeviceRecord device) {
        // Cancels the search timeout, records the target device, reports it through onDeviceFound,
        // then asks the schedule checker asynchronously. The rest runs in the callback: the decode
        // and range checks, entering STATE_UNLOCKING, arming the ack timeout and sending the open
        // request.
        handler.removeCallbacks(unlockSearchTimeoutTask);
        // The callback uses this captured request, so it keeps acting on the request it was
        // started for even if unlockRequest changes before the schedule answer arrives.
        DoorRequest req = unlockRequest;
        if (req == null) {
            return;
        }
        // Captured before setCredential, so a retry that only moves to another device keeps its
        // ack deadline.
        boolean deviceSet = req.getCredential() != null;
        req.setCredential(device);

        req.getListener().onDeviceFound(device.getModel(), device.getSerialNumber());

        logger.log(TAG, LogLevel.DEBUG, "clickToUnlockRequest.onDeviceFound: " + device.describe());
        // The device label is passed with the model and the bond flag. The denial details below
        // treat that label as the access point's time zone.
        scheduleChecker.checkAccess(device.getModel(), device.getLabel(), device.isBonded(),
                new ResultCallback<Boolean>() {
                    @Override
                    public void onSuccess(Boolean allowed) {
                        // TRUE continues the unlock and FALSE fails it with
                        // USER_SCHEDULE_ACCESS_DENIED. A null answer matches neither branch and
                        // does nothing.
                        if (Boolean.TRUE.equals(allowed)) {
                            ScanSession state = deviceStates.get(device.getAddress());
                            if (!state.isSuccess()) {
                                logger.flushHistory(req.getHistory());
                                try {
                                    JSONArray logs = new JSONArray(req.getHistory().getEntries());
                                    JSONObject data = new JSONObject();
                                    data.put("logs", logs);
                                    JSONObject jo = new JSONObject();
                                    String logUrl = accessLog.writeEventFile(data.toString());
                                    jo.put("version", 2);
                                    jo.put("additionalInfo", logUrl);
                                    jo.put("method", "openButton");
                                    jo.put("error", state.getError().toJson());
                                    jo.put("deviceSerialNumber", req.getCredential().getName());
                                    accessLog.sendAsyncRecord("error", "access", 1, jo);
                                } catch (JSONException ignored) {
                                }
                                req.getListener().onFailure(new RenviniaACServiceException(ErrorCodes.UNSUPPORTED_DEVICE,
                                        "Device firmware not supported by this version of the library",
                                        new JSONObject(new HashMap<String, String>() {{
                                            put("deviceSerialNumber", req.getCredential().getName());
                                            put("accessPointId", req.getCredential().getModel());
                                        }})));
                                unlockRequest = null;
                                return;
                            }
                            // Same range check as the set-door-state path. Out of range fails with
                            // DEVICE_TOO_FAR, and an exception from the reference lookup goes to
                            // the listener as it is.
                            if (rssiSettings != null) {
                                try {
                                    if (!isDeviceInRange(device)) {
                                        logger.flushHistory(req.getHistory());
                                        RenviniaACServiceException tooFarException = new RenviniaACServiceException(ErrorCodes.DEVICE_TOO_FAR,
                                                "The device is too far to set up reliable communication. Retry after moving closer to device",
                                                new JSONObject(new HashMap<String, String>() {{
                                                    put("deviceSerialNumber", req.getCredential().getName());
                                                    put("accessPointId", req.getCredential().getModel());
                                                }}));
                                        try {
                                            JSONArray logs = new JSONArray(req.getHistory().getEntries());
                                            JSONObject data = new JSONObject();
                                            data.put("logs", logs);
                                            JSONObject jo = new JSONObject();
                                            String logUrl = accessLog.writeEventFile(data.toString());
                                            jo.put("version", 2);
                                            jo.put("additionalInfo", logUrl);
                                            jo.put("method", "openButton");
                                            jo.put("error", tooFarException.toJson());
                                            jo.put("deviceSerialNumber", req.getCredential().getName());
                                            accessLog.sendAsyncRecord("error", "access", 1, jo);
                                        } catch (JSONException ignored) {
                                        }
                                        req.getListener().onFailure(tooFarException);
                                        unlockRequest = null;
                                        return;
                                    }
                                } catch (Exception e) {
                                    req.getListener().onFailure(e);
                                    unlockRequest = null;
                                    return;
                                }
                            }
                            // Must be set before sendNextFrame, which sends an open frame only in
                            // STATE_UNLOCKING.
                            AccessLogicMachine.this.state = STATE_UNLOCKING;
                            if (!deviceSet || !req.isRetry()) {
                                handler.removeCallbacks(unlockAckTimeoutTask);
                                handler.postDelayed(unlockAckTimeoutTask, ackTimeoutMs);
                            }
                            if (isFeatureEnabled() && !device.isScannable()) {
                                sendNextFrame(device, state);
                            } else {
                                // GATT path: the V0 or V1 transaction-start frame is written to
                                // char2Uuid. The open frame itself is written from
                                // onCharacteristicChanged once the device notifies data.
                                switch (state.getPriority()) {
                                    case 0:
                                        connectionManager.enqueueRequest(state.getDevice(),
                                                new WriteCharacteristicOperation(BleUuids.char2Uuid, createTransactionStartRequestV0()));
                                        break;
                                    case 1:
                                        connectionManager.enqueueRequest(state.getDevice(),
                                                new WriteCharacteristicOperation(BleUuids.char2Uuid, createTransactionStartRequestV1()));
                                        break;
                                    default:
                                        return;
                                }
                            }
                        } else if (Boolean.FALSE.equals(allowed)) {
                            logger.flushHistory(req.getHistory());
                            RenviniaACServiceException scheduleException = new RenviniaACServiceException(ErrorCodes.USER_SCHEDULE_ACCESS_DENIED,
                                    "Access not allowed as per user's schedule",
                                    new JSONObject(new HashMap<String, String>() {{
                                        put("accessPointId", device.getModel());
                                        put("timezone", device.getLabel());
                                        // Times are reported in whole seconds, so 123456 ms
                                        // becomes 123.
                                        put("phoneSystemTime", String.valueOf(localCalendar().getTime().getTime() / 1000L));
                                        put("phoneTimezone", localCalendar().getTimeZone().getDisplayName());
                                        put("networkTime", String.valueOf(TrueTimeHelper.now() / 1000L));
                                        put("phoneTimeInAccessPointTimezone",
                                                String.valueOf(calendarInZone(device.getLabel()).getTime().getTime() / 1000L));
                                    }}));
                            try {
                                JSONArray logs = new JSONArray(req.getHistory().getEntries());
                                JSONObject data = new JSONObject();
                                data.put("logs", logs);
                                JSONObject jo = new JSONObject();
                                String logUrl = accessLog.writeEventFile(data.toString());
                                jo.put("version", 2);
                                jo.put("additionalInfo", logUrl);
                                jo.put("method", "openButton");
                                jo.put("error", scheduleException.toJson());
                                jo.put("deviceSerialNumber", req.getCredential().getName());
                                accessLog.sendAsyncRecord("error", "access", 1, jo);
                            } catch (JSONException ignored) {
                            }
                            req.getListener().onFailure(scheduleException);
                            unlockRequest = null;
                        }
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        // A failure from the schedule checker is filed like the other errors. t is
                        // cast to the service exception type for its JSON form and to Exception
                        // for the listener.
                        logger.flushHistory(req.getHistory());
                        try {
                            JSONArray logs = new JSONArray(req.getHistory().getEntries());
                            JSONObject data = new JSONObject();
                            data.put("logs", logs);
                            JSONObject jo = new JSONObject();
                            String logUrl = accessLog.writeEventFile(data.toString());
                            jo.put("version", 2);
                            jo.put("additionalInfo", logUrl);
                            jo.put("method", "openButton");
                            jo.put("error", ((RenviniaACServiceException) t).toJson());
                            jo.put("deviceSerialNumber", req.getCredential().getName());
                            accessLog.sendAsyncRecord("error", "access", 1, jo);
                        } catch (JSONException ignored) {
                        }
                        req.getListener().onFailure((Exception) t);
                        unlockRequest = null;
                    }
                });
    }

    /**
     * Fires once, searchRetryMs after a request found no visible device. noNearbyDevices is true
     * when no packet of any kind arrived in the last 15 s. Example: at now = 100000 with
     * lastScanTime = 80000, 85000 > 80000 gives NO_DEVICES_NEARBY; with lastScanTime = 90000 it
     * gives DEVICE_NOT_FOUND, and the record lists the requested names.
     */
    private void onUnlockSearchTimeout() {
        logger.log(TAG, LogLevel.ERROR, "Timed out searching for unlock device");
        if (unlockRequest != null) {
            logger.flushHistory(unlockRequest.getHistory());

            boolean noNearbyDevices = System.currentTimeMillis() - recentScanWindowMs
                    > lastScanTime;
            ArrayList<String> readerSerialList = new ArrayList<>();
            for (DeviceRecord device : unlockRequest.getStore()) {
                readerSerialList.add(device.getName());
            }
            RenviniaACServiceException safeException1 = new RenviniaACServiceException(noNearbyDevices
                    ? ErrorCodes.NO_DEVICES_NEARBY : ErrorCodes.DEVICE_NOT_FOUND,
                    noNearbyDevices ? "No devices scanned recently" : "Requested device not scanned recently",
                    new JSONObject(new SerialListQueryParams(this, noNearbyDevices, readerSerialList)));
            try {
                JSONArray logs = new JSONArray(unlockRequest.getHistory().getEntries());
                JSONObject data = new JSONObject();
                data.put("logs", logs);
                JSONObject jo = new JSONObject();
                String logUrl = accessLog.writeEventFile(data.toString());
                jo.put("version", 2);
                jo.put("additionalInfo", logUrl);
                jo.put("method", "openButton");
                jo.put("error", safeException1.toJson());
                // The serial list goes in as one string wrapped in quote characters, such as "[A1,
                // B2]" with its quotes. It is empty when nothing was scanned at all.
                jo.put("deviceSerialNumber", noNearbyDevices ? "" : "\"" + readerSerialList.toString() + "\"");
                accessLog.sendAsyncRecord("error", "access", 1, jo);
            } catch (JSONException ignored) {
            }
            unlockRequest.getListener().onFailure(safeException1);
        }
        // state is reset only if it still says unlocking, so a mode started meanwhile is kept.
        if (state == STATE_UNLOCKING) {
            state = 0;
        }
        unlockRequest = null;
    }

    /**
     * Armed when an open request is sent; the open-ack and access-denied handlers cancel it. It
     * expects unlockRequest to have a credential, which is set before the timer is armed. After
     * reporting UNLOCK_TIMEOUT it closes the GATT link if the request used that path, and runs the
     * callback of the last advertised frame, if any.
     */
    private void onUnlockAckTimeout() {
        if (unlockRequest != null) {
            logger.log(TAG, LogLevel.ERROR, "Timed out waiting for acknowledgement");
            ScanSession state = deviceStates.get(unlockRequest.getCredential().getAddress());
            RenviniaACServiceException safeException2 = new RenviniaACServiceException(ErrorCodes.UNLOCK_TIMEOUT,
                    "Timed out waiting for response",
                    new JSONObject(new DoorRequestParams(this, unlockRequest)));

            logger.flushHistory(unlockRequest.getHistory());

            try {
                JSONArray logs = new JSONArray(unlockRequest.getHistory().getEntries());
                JSONObject data = new JSONObject();
                data.put("logs", logs);
                JSONObject jo = new JSONObject();
                String logUrl = accessLog.writeEventFile(data.toString());
                jo.put("version", 2);
                jo.put("additionalInfo", logUrl);
                jo.put("method", "openButton");
                jo.put("error", safeException2.toJson());
                jo.put("deviceSerialNumber", unlockRequest.getCredential().getName());
                accessLog.sendAsyncRecord("error", "access", 1, jo);
            } catch (JSONException ignored) {
            }


            unlockRequest.getListener().onFailure(safeException2);

            // Only the GATT path (no advertiser, or a scannable device) holds a connection to
            // close, and only once onDeviceScanned has linked the session to a ConnectedDevice.
            if ((!isFeatureEnabled() || unlockRequest.getCredential().isScannable())
                    && state != null && state.getDevice() != null) {
                connectionManager.disconnect(state.getDevice());
            }
            if (unlockRequest.getResponse() != null) {
                unlockRequest.getResponse().runCallback();
            }
        }
        unlockRequest = null;
        if (state == STATE_UNLOCKING) {
            state = 0;
        }
    }

    /**
     * Turns one scan result into session updates and frame handling. Packets whose address is in
     * neither scannedDevices nor the active request's list are ignored. A frame packet must carry
     * at least FRAME_HEADER_LENGTH bytes of manufacturer data; other packets are accepted only
     * after a frame has been stored for the device. Accepted packets update the session and the
     * closest-device choices, decode the frame, update the connection manager and end in
     * onDeviceUpdated.
     */
    private void processScanResult(ScanResult result) {
        int rssi = result.getRssi();

        String address = result.getDevice().getAddress();

        // find reference device
        boolean manufacturerScan = false;
        DeviceRecord credential = scannedDevices.findByKey(new MacAddress(address));
        DoorRequest pendingUnlockRequest = unlockRequest;
        AccessRequest pendingSetDoorStateRequest = setDoorStateRequest;
        // The active request's own DeviceRecord is preferred over the general list's. Request code
        // compares devices with ==, so the record stored as the request's credential must be the
        // same object that later packets produce.
        if (pendingUnlockRequest != null) {
            DeviceRecord requestedCredential = pendingUnlockRequest.getStore().findByKey(new MacAddress(address));
            if (requestedCredential != null) {
                credential = requestedCredential;
            }
        } else if (pendingSetDoorStateRequest != null) {
            DeviceRecord requestCredential = pendingSetDoorStateRequest.getStore().findByKey(new MacAddress(address));
            if (requestCredential != null) {
                credential = requestCredential;
            }
        }
        if (credential == null) {
            return;
        }
        // A packet counts as a frame when it has a scan record that lists no serviceUuid and
        // carries no manufacturer data under id 0x4c. A packet without a scan record is never a
        // frame.
        if (result.getScanRecord() != null
                && (!(result.getScanRecord().getServiceUuids() != null &&
                result.getScanRecord().getServiceUuids().contains(new ParcelUuid(BleUuids.serviceUuid)))
                && result.getScanRecord().getManufacturerSpecificData(0X4c) == null)) {
            manufacturerScan = true;
        }
        if (manufacturerScan) {
            byte[] manufacturerData = result.getScanRecord().getManufacturerSpecificData(manufacturerId);
            if (manufacturerData == null || manufacturerData.length < FRAME_HEADER_LENGTH) {
                logger.log(TAG, LogLevel.DEBUG, "Manufacturer data missing or incomplete. Ignoring this packet");
                return;
            }
        }
        ScanSession prevDeviceState = deviceStates.get(credential.getAddress());

        // A non-frame packet, such as one advertising serviceUuid, only refreshes RSSI for a
        // device already known from a frame. So the first packet accepted from any device is
        // always a frame.
        if (!manufacturerScan
                && (prevDeviceState == null || prevDeviceState.getData() == null)) {
            logger.log(TAG, LogLevel.DEBUG, "Required packet not yet received. Ignoring this packet");
            return;
        }

        // The sample is stored first so the closest-device updates below rank on it.
        ScanSession state = getOrCreateDeviceState(credential, rssi);

        updateClosestDevice();
        updateTapClosestDevice();
        updateTapRunnerUpDevice();

        if (manufacturerScan) {

            // The raw frame is kept as the session's data, which lets later non-frame packets from
            // this device through.
            byte[] serviceData = result.getScanRecord().getManufacturerSpecificData(manufacturerId);
            state.setData(serviceData);
            byte version = serviceData[2];
            // The version becomes the session's priority, which picks V0 or V1 builders for
            // replies. It is set before decoding, so a frame that then fails to decode still
            // switches the session to its version.
            state.withPriority(version);

            try {
                switch (version) {
                    case 0x00:
                        processFrameV0(credential, serviceData, rssi);
                        break;
                    case 0x01:
                        processFrameV1(credential, serviceData, rssi);
                        break;
                    // An unknown version, or an unknown type thrown from the V0 or V1 dispatcher,
                    // marks the session failed. isSuccess then stays false until a frame decodes,
                    // and requests on this device fail with UNSUPPORTED_DEVICE.
                    default:
                        final DeviceRecord unsupportedCredential = credential;
                        logger.log(TAG, LogLevel.ERROR, "processReceivedPacket: Unknown frame format version received : " + String.format("", version));
                        throw new RenviniaACServiceException(ErrorCodes.UNSUPPORTED_DEVICE,
                                "Unknown frame format version: " + version,
                                new JSONObject(new HashMap<String, String>() {{
                                    put("deviceSerialNumber", unsupportedCredential.getName());
                                    put("accessPointId", unsupportedCredential.getModel());
                                }}));
                }
                state.setResult(true, null);
            } catch (RenviniaACServiceException exception) {
                state.setResult(false, exception);
            }
        }

        // Every accepted packet also updates the connection manager with the device and RSSI,
        // before request handling may queue a GATT write to it.
        connectionManager.addOrUpdateDevice(result.getDevice(), rssi, null);

        onDeviceUpdated(credential, state);
    }

    /**
     * The advertising path is used only when the platform reports a BLE advertiser; otherwise
     * replies go over GATT.
     */
    private boolean isFeatureEnabled() {
        return BluetoothUtils.hasBleAdvertiser();
    }

    private void startHandlerThread() {
        handlerThread = new HandlerThread("HandlerThread");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
    }

    // True when the corrected RSSI is above the configured sensitivity limit
    private boolean isDeviceInRange(DeviceRecord device) {
        // Corrected proximity = last RSSI - (tx reference - rx reference). Example: last RSSI -60,
        // tx -50 and rx -55 give -60 - 5 = -65. That is in range for a limit of -70 but not for
        // -65, because the test is strict. The reference lookups can throw CALIBRATION_REQUIRED or
        // IllegalArgumentException, which callers catch. The device must already have a session.
        ScanSession currentState = deviceStates.get(device.getAddress());
        int proximity = currentState.getLastRssi() - (getTxRssiReference(device, device.getCalibrationSource())
                - getRxRssiReference(device, device.getCalibrationSource()));
        int deviceSensitivityLimit = rssiSettings.getDeviceSensitivityLimit();
        return deviceSensitivityLimit < proximity;
    }

    /**
     * Wraps the frame as manufacturer data under manufacturerId and queues it on channel 1. The
     * returned request is what open and door-state requests keep as their response.
     */
    private AdvertiseRequest sendFrame(byte[] data, long timeout) {
        AdvertiseData advData = (new AdvertiseData.Builder())
                .addManufacturerData(manufacturerId, data)
                .build();

        logger.log(TAG, LogLevel.DEBUG, "sendFrame: " + HexUtils.toHex(data) + ", time:" + timeout);

        AdvertiseRequest id = new AdvertiseRequest(advData, timeout);
        channel1Queue.offer(id);
        return id;
    }

    private AdvertiseRequest queueFrameChannel2(byte[] data, long timeout) {
        AdvertiseData advData = (new AdvertiseData.Builder())
                .addManufacturerData(manufacturerId, data)
                .build();

        // Without multi-advertising support nothing is queued and null is returned. The
        // runner-up's tap frame is then dropped, while the tap closest device still advertises on
        // channel 1.
        if (!BluetoothUtils.supportsMultiAdvertising()) {
            logger.log(TAG, LogLevel.DEBUG, "sendFrame isBleMultipleAdvertisementSupported = false channel2: " + HexUtils.toHex(data) + ", time:" + timeout);
            return null;
        } else {
            logger.log(TAG, LogLevel.DEBUG, "sendFrame channel2: " + HexUtils.toHex(data) + ", time:" + timeout);
        }


        AdvertiseRequest id = new AdvertiseRequest(advData, timeout);
        channel2Queue.offer(id);
        return id;
    }

    /**
     * Fails a calibration whose device was not seen within one search delay, using
     * DEVICE_NOT_FOUND. The record is filed under "calibration" rather than "access", and state is
     * reset only if it still says calibrating.
     */
    private void onCalibrationSearchTimeout() {
        logger.log(TAG, LogLevel.ERROR, "Timed out searching for calibration device");
        RssiCalibrator calibrationLocalRequest = calibrationRequest;
        RenviniaACServiceException safeException3 = new RenviniaACServiceException(ErrorCodes.DEVICE_NOT_FOUND,
                "Requested device not scanned recently",
                new JSONObject(new DeviceRequestParams(this, calibrationLocalRequest)));
        if (calibrationLocalRequest != null) {

            logger.flushHistory(calibrationLocalRequest.getResult());
            try {
                JSONArray logs = new JSONArray(calibrationLocalRequest.getResult().getEntries());
                JSONObject data = new JSONObject();
                data.put("logs", logs);
                JSONObject jo = new JSONObject();
                String logUrl = accessLog.writeEventFile(data.toString());
                jo.put("version", 2);
                jo.put("additionalInfo", logUrl);
                jo.put("error", safeException3.toJson());
                jo.put("deviceSerialNumber", calibrationLocalRequest.getDevice().getName());
                accessLog.sendAsyncRecord("error", "calibration", 1, jo);
            } catch (JSONException ignored) {
            }

            calibrationLocalRequest.getCallback().onFailure(safeException3);
        }
        if (state == STATE_CALIBRATING) {
            state = 0;
        }
        calibrationRequest = null;
    }

    /**
     * Runs calibrationWaitMs after the device was found, unless completeCalibration has cancelled
     * it. It reports CALIBRATION_TIMEOUT and, on the GATT path, disconnects the linked device.
     */
    private void onCalibrationTimeout() {
        logger.log(TAG, LogLevel.ERROR, "Timed out waiting for calibration completion");
        RssiCalibrator calibrationLocalRequest = calibrationRequest;
        if (calibrationLocalRequest != null) {
            RenviniaACServiceException safeException4 = new RenviniaACServiceException(ErrorCodes.CALIBRATION_TIMEOUT,
                    "Timed out trying to calibrate",
                    new JSONObject(new DeviceRequestParamsAlt(this, calibrationLocalRequest)));

            ScanSession state = deviceStates.get(calibrationLocalRequest.getDevice().getAddress());
            logger.flushHistory(calibrationLocalRequest.getResult());
            try {
                JSONArray logs = new JSONArray(calibrationLocalRequest.getResult().getEntries());
                JSONObject data = new JSONObject();
                data.put("logs", logs);
                JSONObject jo = new JSONObject();
                String logUrl = accessLog.writeEventFile(data.toString());
                jo.put("version", 2);
                jo.put("additionalInfo", logUrl);
                jo.put("error", safeException4.toJson());
                jo.put("deviceSerialNumber", calibrationLocalRequest.getDevice().getName());
                accessLog.sendAsyncRecord("error", "calibration", 1, jo);
            } catch (JSONException ignored) {
            }
            calibrationLocalRequest.getCallback().onFailure(safeException4);

            if ((!isFeatureEnabled() || calibrationLocalRequest.getDevice().isScannable())
                    && state != null && state.getDevice() != null) {
                connectionManager.disconnect(state.getDevice());
            }
        }
        calibrationRequest = null;
        if (state == STATE_CALIBRATING) {
            state = 0;
        }
    }

    /**
     * Set-door-state counterpart of onUnlockSearchTimeout. It resets STATE_TAP_TO_ACCESS, the
     * state that set-door-state requests run in.
     */
    private void onDoorStateSearchTimeout() {
        logger.log(TAG, LogLevel.ERROR, "Timed out searching for door state device");
        if (setDoorStateRequest != null) {
            logger.flushHistory(setDoorStateRequest.getHistory());

            boolean noNearbyDevices = System.currentTimeMillis() - recentScanWindowMs
                    > lastScanTime;
            ArrayList<String> readerSerialList = new ArrayList<>();
            for (DeviceRecord device : setDoorStateRequest.getStore()) {
                readerSerialList.add(device.getName());
            }
            RenviniaACServiceException safeException5 = new RenviniaACServiceException(noNearbyDevices
                    ? ErrorCodes.NO_DEVICES_NEARBY : ErrorCodes.DEVICE_NOT_FOUND,
                    noNearbyDevices ? "No devices scanned recently" : "Requested device not scanned recently",
                    new JSONObject(new SerialListParams(this, noNearbyDevices, readerSerialList)));
            try {
                JSONArray logs = new JSONArray(setDoorStateRequest.getHistory().getEntries());
                JSONObject data = new JSONObject();
                data.put("logs", logs);
                JSONObject jo = new JSONObject();
                String logUrl = accessLog.writeEventFile(data.toString());
                jo.put("version", 2);
                jo.put("additionalInfo", logUrl);
                jo.put("method", "setDoorState");
                jo.put("error", safeException5.toJson());
                jo.put("deviceSerialNumber", noNearbyDevices ? "" : "\"" + readerSerialList.toString() + "\"");
                accessLog.sendAsyncRecord("error", "access", 1, jo);
            } catch (JSONException ignored) {
            }

            setDoorStateRequest.getListener().onFailure(safeException5);
        }
        if (state == STATE_TAP_TO_ACCESS) {
            state = 0;
        }
        setDoorStateRequest = null;
    }

    /**
     * Set-door-state counterpart of onUnlockAckTimeout. The request's credential is set before
     * handleSetDoorStateDeviceFound arms this timer, so it is non-null here.
     */
    private void onDoorStateAckTimeout() {
        if (setDoorStateRequest != null) {
            logger.log(TAG, LogLevel.ERROR, "Timed out waiting for acknowledgement");
            ScanSession state = deviceStates.get(setDoorStateRequest.getCredential().getAddress());
            RenviniaACServiceException safeException6 = new RenviniaACServiceException(ErrorCodes.UNLOCK_TIMEOUT,
                    "Timed out waiting for response",
                    new JSONObject(new AccessPointParams(this, setDoorStateRequest)));

            logger.flushHistory(setDoorStateRequest.getHistory());

            try {
                JSONArray logs = new JSONArray(setDoorStateRequest.getHistory().getEntries());
                JSONObject data = new JSONObject();
                data.put("logs", logs);
                JSONObject jo = new JSONObject();
                String logUrl = accessLog.writeEventFile(data.toString());
                jo.put("version", 2);
                jo.put("additionalInfo", logUrl);
                jo.put("method", "setDoorState");
                jo.put("error", safeException6.toJson());
                jo.put("deviceSerialNumber", setDoorStateRequest.getCredential().getName());
                accessLog.sendAsyncRecord("error", "access", 1, jo);
            } catch (JSONException ignored) {
            }

            setDoorStateRequest.getListener().onFailure(safeException6);

            if (!isFeatureEnabled() || setDoorStateRequest.getCredential().isScannable()) {
                if (state != null && state.getDevice() != null) {
                    connectionManager.disconnect(state.getDevice());
                }
            }
            if (setDoorStateRequest.getResponse() != null) {
                setDoorStateRequest.getResponse().runCallback();
            }
        }
        setDoorStateRequest = null;
        if (state == STATE_TAP_TO_ACCESS) {
            state = 0;
        }
    }

    /**
     * GATT event listener handed to the connection manager. It links connections to sessions. When
     * a connected device notifies, it decodes the frame and writes the open or door-state frame
     * back if a request targets that device; connections with no matching request are closed.
     */
    private GattEventListener scanCallback = new GattEventListener() {
        @Override
        public List<UUID> getServiceUuids() {
            List<UUID> list = new ArrayList<>();
            list.add(BleUuids.char3Uuid);
            return list;
        }

        @Override
        public void onDeviceConnected(ConnectedDevice device) {
            logger.log(TAG, LogLevel.DEBUG, "onDeviceConnected: " + HexUtils.toHex(device.getAddress()));
        }

        @Override
        public void onCharacteristicWritten(ConnectedDevice device, UUID uuid, byte[] value) {
        }

        // Links the connection to the device's session so timeout handlers can disconnect it
        // later. Devices without a session are ignored.
        @Override
        public void onDeviceScanned(ConnectedDevice device) {
            ScanSession state = deviceStates.get(new MacAddress(device.getAddress()));
            if (state != null) {
                state.setDevice(device);
            }
        }

        // Handles data notified by a connected device. The credential lookup prefers the active
        // request's own record, as in processScanResult. A device with no record or no session is
        // disconnected, while data shorter than FRAME_HEADER_LENGTH is only ignored. The frame is
        // decoded like an advertised one. An unknown version or type ends processing after a log
        // line and, unlike the scan path, leaves the session's success flag untouched.
        @Override
        public void onCharacteristicChanged(ConnectedDevice device, UUID uuid, byte[] data) {
            logger.log(TAG, LogLevel.DEBUG, "RX Conn: Device: " + device.getDevice().getAddress() + " Data: " + HexUtils.toHex(data));
            byte[] address = device.getAddress();
            MacAddress macAddress = new MacAddress(address);


            // find reference device
            DeviceRecord credential = scannedDevices.findByKey(macAddress);
            ScanSession state = deviceStates.get(macAddress);
            DoorRequest pendingUnlockRequest = unlockRequest;
            AccessRequest pendingSetDoorStateRequest = setDoorStateRequest;
            if (pendingUnlockRequest != null) {
                DeviceRecord requestedCredential = pendingUnlockRequest.getStore().findByKey(macAddress);
                if (requestedCredential != null) {
                    credential = requestedCredential;
                }
            } else if (pendingSetDoorStateRequest != null) {
                DeviceRecord requestCredential = pendingSetDoorStateRequest.getStore().findByKey(macAddress);
                if (requestCredential != null) {
                    credential = requestCredential;
                }
            }

            if (credential == null || state == null) {
                connectionManager.disconnect(device);
                return;
            }

            if (data == null || data.length < FRAME_HEADER_LENGTH) {
                logger.log(TAG, LogLevel.DEBUG, "Connection: onDataReceived: incomplete frame received. Ignoring");
                return;
            }

            final DeviceRecord foundCredential = credential;
            byte version;
            version = data[2];
            state.withPriority(version);

            try {
                switch (version) {
                    case 0x00:
                        processFrameV0(credential, data, device.getMtu());
                        break;
                    case 0x01:
                        processFrameV1(credential, data, device.getMtu());
                        break;
                    default:
                        logger.log(TAG, LogLevel.ERROR, "Connection: onDataReceived: " + "Unknown frame format version received : " + String.format("", version));
                        throw new RenviniaACServiceException(ErrorCodes.UNSUPPORTED_DEVICE,
                                "Unknown frame version: " + version,
                                new JSONObject(new HashMap<String, String>() {{
                                    put("deviceSerialNumber", foundCredential.getName());
                                    put("accessPointId", foundCredential.getModel());
                                }}));
                }

            } catch (RenviniaACServiceException exception) {
                return;
            }

            // enqueue open
            if (AccessLogicMachine.this.state == STATE_UNLOCKING && unlockRequest != null) {
                // Frames from a device other than the chosen target are decoded but get no reply,
                // and the connection stays open.
                if (credential != unlockRequest.getCredential()) {
                    return;
                }
                int txReference, rssi;
                byte[] frame;
                try {
                    txReference = getRxRssiReference(credential, credential.getCalibrationSource());
                    rssi = credential.getRssi();
                } catch (Exception e) {
                    return;
                }
                // The reference carries the record's RSSI added in. Example: an rx reference of
                // -55 plus 3 gives -52, which the frame builders write as 52.
                txReference += rssi;
                // V0 sessions get the V0 open frame. V1 sessions get the channel variant when the
                // record reports isConnected, otherwise the plain one. Other priorities write
                // nothing.
                switch (state.getPriority()) {
                    case 0x00:
                        connectionManager.enqueueRequest(device, new WriteCharacteristicOperation(BleUuids.char2Uuid,
                                createOpenFrameV0( credential.getTimestamp(),
                                        credential, state.getSample(),
                                        txReference, unlockRequest.getType() ) ));
                        break;
                    case 0x01:
                        boolean connected = credential.isConnected();
                        if (connected) {
                            frame = createOpenFrameWithChannelV1(
                                    credential.getTimestamp(),
                                    credential, state.getSample(), txReference,
                                    unlockRequest.getPriority());
                        } else {
                            frame = createOpenFrameV1(
                                    credential.getTimestamp(),
                                    credential, state.getSample(), txReference,
                                    unlockRequest.getType());
                        }
                        connectionManager.enqueueRequest(device, new WriteCharacteristicOperation(BleUuids.char2Uuid,
                                 frame));
                        break;
                }
            } else if (AccessLogicMachine.this.state == STATE_TAP_TO_ACCESS && setDoorStateRequest != null) {
                if (credential != setDoorStateRequest.getCredential()) {
                    return;
                }
                int txReference, rssi;
                byte[] frame;
                try {
                    txReference = getRxRssiReference(credential, credential.getCalibrationSource());
                    rssi = credential.getRssi();
                } catch (Exception e) {
                    return;
                }
                txReference += rssi;
                // Door-state frames exist only for V1, so a V0 session gets no write here.
                switch (state.getPriority()) {
                    case 0x01:
                        boolean isConnected = credential.isConnected();
                        if (isConnected) {
                            frame = createSetDoorStateFrameWithChannelV1(
                                    credential.getTimestamp(),
                                    credential, state.getSample(), txReference,
                                    setDoorStateRequest.getType(), setDoorStateRequest.getPriority());
                        } else {
                            frame = createSetDoorStateFrameV1(
                                    credential.getTimestamp(),
                                    credential, state.getSample(), txReference,
                                    setDoorStateRequest.getType());
                        }
                        connectionManager.enqueueRequest(device, new WriteCharacteristicOperation(BleUuids.char2Uuid,
                                 frame));
                        break;
                }
            } else {
                // With no matching request mode the connection serves no purpose and is closed. A
                // target mismatch, by contrast, returns without disconnecting.
                connectionManager.disconnect(device);
            }
        }

        @Override
        public void onDeviceDisconnected(ConnectedDevice device) {
            logger.log(TAG, LogLevel.DEBUG, "onDeviceDisconnected: " + HexUtils.toHex(device.getAddress()));
        }

        @Override
        public void onQueueEmpty(ConnectedDevice device) {
            logger.log(TAG, LogLevel.DEBUG, "onDeviceReady: " + HexUtils.toHex(device.getAddress()));

        }
    };

    /**
     * Builds and queues the advertised reply for one device according to state. STATE_UNLOCKING
     * sends the open frame, STATE_TAP_TO_ACCESS the door-state frame, STATE_CALIBRATING the
     * calibration frame, each only for the request's own device. In any other state it sends the
     * proximity or tap-to-access frame after a schedule check. A reference lookup that throws
     * makes it return without sending.
     */
    private void sendNextFrame(DeviceRecord deviceRecord, ScanSession state) {
        logger.log(TAG, LogLevel.VERBOSE, "sendNextFrame: " + this.state);
        // enqueue frame transfer on device if it is the request target
        int txReference, rssi;
        if (this.state == STATE_UNLOCKING && unlockRequest != null) {
            if (deviceRecord != unlockRequest.getCredential()) {
                return;
            }
            try {
                txReference = getRxRssiReference(deviceRecord, deviceRecord.getCalibrationSource());
                rssi = deviceRecord.getRssi();
            } catch (Exception e) {
                return;
            }
            txReference += rssi;
            switch (state.getPriority()) {
                case 0x00:
                    // The response is kept on the request so the ack timeout can run this
                    // advertise request's callback.
                    unlockRequest.setResponse(sendFrame(createOpenFrameV0(deviceRecord.getTimestamp(), deviceRecord, state.getSample(), txReference, unlockRequest.getType()), frameSendTimeoutMs));
                    break;
                case 0x01:
                    boolean connected = deviceRecord.isConnected();
                    if (connected) {
                        unlockRequest.setResponse(sendFrame(
                                createOpenFrameWithChannelV1(
                                        deviceRecord.getTimestamp(),
                                        deviceRecord, state.getSample(), txReference,
                                        unlockRequest.getPriority()), frameSendTimeoutMs));
                    } else {
                        unlockRequest.setResponse(sendFrame(
                                createOpenFrameV1(
                                        deviceRecord.getTimestamp(),
                                        deviceRecord, state.getSample(), txReference,
                                        unlockRequest.getType()), frameSendTimeoutMs));
                    }
                    break;
            }
        } else if (this.state == STATE_TAP_TO_ACCESS && setDoorStateRequest != null) {
            if (deviceRecord != setDoorStateRequest.getCredential()) {
                return;
            }
            try {
                txReference = getRxRssiReference(deviceRecord, deviceRecord.getCalibrationSource());
                rssi = deviceRecord.getRssi();
            } catch (Exception e) {
                return;
            }
            txReference += rssi;
            // Only V1 sessions get a door-state frame; V0 sessions get nothing.
            switch (state.getPriority()) {
                case 0x01:
                    boolean connected = deviceRecord.isConnected();
                    if (connected) {
                        setDoorStateRequest.setResponse(sendFrame(createSetDoorStateFrameWithChannelV1(
                                deviceRecord.getTimestamp(),
                                deviceRecord, state.getSample(), txReference,
                                setDoorStateRequest.getType(),
                                setDoorStateRequest.getPriority()), frameSendTimeoutMs));
                    } else {
                        setDoorStateRequest.setResponse(sendFrame(
                                createSetDoorStateFrameV1(
                                        deviceRecord.getTimestamp(),
                                        deviceRecord, state.getSample(), txReference,
                                        setDoorStateRequest.getType()),
                                frameSendTimeoutMs));
                    }
                    break;
            }
        } else if (this.state == STATE_CALIBRATING && calibrationRequest != null) {
            if (calibrationRequest.getDevice() != deviceRecord) {
                return;
            }
            // Send calibration request
            switch (state.getPriority()) {
                // Calibration frames keep no response; each scan of the device while calibrating
                // queues another one.
                case 0x00:
                    sendFrame(createCalibrationFrameV0(deviceRecord.getTimestamp(), deviceRecord, state.getSample()), frameSendTimeoutMs);
                    break;
                case 0x01:
                    sendFrame(createCalibrationFrameV1(deviceRecord.getTimestamp(), deviceRecord, state.getSample()), frameSendTimeoutMs);
                    break;
            }
        }  else {
            logger.log(TAG, LogLevel.VERBOSE, "Entered proximity/tap section. Current device: " + deviceRecord.describe() + " Tap device: " + (tapClosestDevice == null ? "" : tapClosestDevice.describe()) + " Tap runner device: " + (tapRunnerUpDevice != null ? tapRunnerUpDevice.describe() : ""));
            // Proximity and tap frames need the default reference settings; without them nothing
            // is sent.
            if (defaultRssiReference == null) {
                return;
            }
            // Neither proximity nor tap access enabled for this device
            if (!deviceRecord.isActive() && !deviceRecord.isConnectable()) {
                return;
            }
            // Each scan runs a schedule check. A frame is built only for TRUE; FALSE only logs the
            // time details, and a check failure only logs its message.
            scheduleChecker.checkAccess(deviceRecord.getModel(), deviceRecord.getLabel(),
                    deviceRecord.isBonded(), new ResultCallback<Boolean>() {
                        @Override
                        public void onFailure(Throwable t) {
                            logger.log(TAG, LogLevel.ERROR, t.getMessage());
                        }

                        @Override
                        public void onSuccess(Boolean doPushProximity) {
                            if (Boolean.TRUE.equals(doPushProximity)) {
                                // Active devices count as calibrated by the reader. They add the
                                // model's connection-less offset to the rx reference in the
                                // proximity frame and compare getLastRssi. Tap devices use an
                                // offset of 0 and compare getLatestRssi.
                                boolean isCalibrationByReader = deviceRecord.isActive();
                                int rxCalibDevReference = deviceRecord.isActive() ?
                                        deviceRecord.getCalibrationModel().getOffsetProxInitConnectionLess() : 0;
                                int txCalibRefReference;
                                int rxCalibRefReference;
                                try {
                                    rxCalibRefReference = getRxRssiReference(deviceRecord,
                                            deviceRecord.getCalibrationModel().getProximityType());
                                    txCalibRefReference = getTxRssiReference(deviceRecord,
                                            deviceRecord.getCalibrationModel().getProximityType());
                                } catch (Exception e) {
                                    logger.log(TAG, LogLevel.ERROR, "sendNextFrame: " + e.getMessage());
                                    return;
                                }
                                // Threshold: the tx reference plus the model's proximity offset.
                                // Example: tx -60 and offset 5 give -55, so an RSSI of -50 passes,
                                // while -55 or -58 stops here.
                                int calibratedTxReference = txCalibRefReference
                                        + deviceRecord.getCalibrationModel().getOffsetProxAccess();

                                // below the threshold: drop an expired pending unlock and stop
                                int requiredRssi = !isCalibrationByReader ? state.getLatestRssi() : state.getLastRssi();
                                if (requiredRssi <= calibratedTxReference) {
                                    removeExpiredPending(deviceRecord);
                                    return;
                                }
                                logger.log(TAG, LogLevel.VERBOSE, "sendNextFrame: within threshold");
                                // start a pending unlock timer if none is running for this device
                                if (deviceRecord.isActive()
                                        && proximitySettings.isProximityTimeoutEnabled()) {
                                    // A device has at most one pending unlock, because a new one
                                    // is scheduled only when none is found. Proximity uses the
                                    // label "proximityAccess" and getProximityTimeout seconds
                                    // times 1000, so 10 becomes 10000 ms.
                                    if (findPendingUnlock(deviceRecord) == null) {
                                        schedulePendingUnlock(deviceRecord, "proximityAccess",
                                                proximitySettings.getProximityTimeout() * 1000);
                                    }
                                } else if (deviceRecord.isConnectable()
                                        && proximitySettings.isTapToAccessTimeoutEnabled()) {
                                    // The tap branch is gated by isTapToAccessTimeoutEnabled,
                                    // takes its duration from getProximityTimeout, and uses an
                                    // empty label.
                                    if (findPendingUnlock(deviceRecord) == null) {
                                        schedulePendingUnlock(deviceRecord, "", (proximitySettings.getProximityTimeout() * 1000));
                                    }
                                }


                                // tap to access
                                if (!deviceRecord.isActive()) {
                                    // Tap-to-access devices get a frame only as the tap closest or
                                    // the runner-up device. The value sent is the rx reference
                                    // plus rssiOffset, for example -60 + -5 = -65, written as 65.
                                    // V0 sessions get the V0 proximity frame with this value, V1
                                    // sessions the tap frame.
                                    if ((deviceRecord == tapClosestDevice || deviceRecord == tapRunnerUpDevice)
                                            && deviceRecord.getCalibrationModel() != null) {
                                        byte[] frame = null;
                                        switch (state.getPriority()) {
                                            case 0x00:
                                                frame = createProximityFrameV0(deviceRecord.getTimestamp(),
                                                            deviceRecord, state.getSample(), rxCalibRefReference + rssiOffset);
                                                break;
                                            case 0x01:
                                                frame = createTapToAccessFrameV1(deviceRecord.getTimestamp(), deviceRecord,
                                                        state.getSample(), rxCalibRefReference + rssiOffset);
                                                break;
                                        }

                                        // closest device uses the first channel, runner up the second
                                        if (frame != null) {
                                            if (deviceRecord.equals(tapClosestDevice)) {
                                                sendFrame(frame, frameSendTimeoutMs);
                                            } else {
                                                queueFrameChannel2(frame, frameSendTimeoutMs);
                                            }

                                        } else {
                                            logger.log(TAG, LogLevel.ERROR, "sendNextFrame: " + "could not determine frame");
                                        }

                                    } else {
                                        logger.log(TAG, LogLevel.DEBUG, "Current tap closest device is " + (tapClosestDevice == null ? null : tapClosestDevice.describe()) +
                                                ", tap runner device is " + (tapRunnerUpDevice != null ? tapRunnerUpDevice.describe() : null) + " Returning due to mismatch");
                                    }
                                    // Returning here keeps tap-to-access devices out of the
                                    // proximity path below, whatever happened above.
                                    return;
                                }

                                // Proximity frames go only to closestDevice, the choice that
                                // survived the five-update hysteresis, so a briefly stronger
                                // device does not receive one.
                                if (deviceRecord != closestDevice || deviceRecord.getCalibrationModel() == null) {
                                    logger.log(TAG, LogLevel.DEBUG, "Current closest device is " + (closestDevice != null ? closestDevice.describe() : null)
                                            + " Returning due to mismatch");
                                    return;
                                }
                                // The proximity value is the rx reference plus the device offset
                                // computed above; V0 and V1 differ only in frame layout.
                                switch (state.getPriority()) {
                                    case 0x00:
                                        sendFrame(createProximityFrameV0(deviceRecord.getTimestamp(),
                                                deviceRecord, state.getSample(), rxCalibRefReference + rxCalibDevReference), frameSendTimeoutMs);
                                        break;
                                    case 0x01:
                                        sendFrame(createProximityFrameV1(deviceRecord.getTimestamp(),
                                                deviceRecord, state.getSample(), rxCalibRefReference + rxCalibDevReference), frameSendTimeoutMs);
                                        break;
                                }
                            } else if (Boolean.FALSE.equals(doPushProximity)) {
                                logger.log(TAG, LogLevel.DEBUG, "Proximity/tap access not allowed as per user's schedule");
                                logger.log(TAG, LogLevel.DEBUG, "accessPointId: " + deviceRecord.getModel() +
                                        ", timezone: " + deviceRecord.getLabel() +
                                        ", phoneSystemTime: " + localCalendar().getTime().getTime() / 1000 +
                                        ", phoneTimezone: " + localCalendar().getTimeZone().getDisplayName() +
                                        ", networkTime: " + TrueTimeHelper.now() / 1000 +
                                        ", phoneTimeInAccessPointTimezone: " + calendarInZone(deviceRecord.getLabel()).getTime().getTime() / 1000);
                            }
                        }
                    });
        }
    }

    /**
     * Tx reference: the calibrated or default device value, minus the gap between the reference
     * value and the record's recent average. Example: calTxDev -50, txRef -45 and recent average
     * -47 give -50 - (-45 + 47) = -52. "calibrated_only" needs a calibration,
     * "calibrated_over_default" falls through to the defaults without one, and "default_only"
     * needs defaultRssiReference set. An unknown type files an error record and throws
     * IllegalArgumentException; a null type makes the string switch throw NullPointerException.
     */
    private int getTxRssiReference(DeviceRecord deviceRecord, String type) {
        switch (type) {
            case "calibrated_only":
                if (calibration == null) {
                    throw new RenviniaACServiceException(ErrorCodes.CALIBRATION_REQUIRED,
                            "Calibration required to perform this action",
                            new JSONObject(new HashMap<String, String>() {{
                                put("deviceSerialNumber", deviceRecord.getName());
                                put("accessPointId", deviceRecord.getModel());
                            }}));
                }
                return calibration.getCalTxDevRssi() - (calibration.getTxRefRssi() - deviceRecord.getRecentAverage());
            case "calibrated_over_default":
                if (calibration != null) {
                    return calibration.getCalTxDevRssi() - (calibration.getTxRefRssi() - deviceRecord.getRecentAverage());
                }
                // falls through to the default reference
            case "default_only":
                return defaultRssiReference.getDefaultTxDevRssi() - (defaultRssiReference.getAvgTxRefRssi() - deviceRecord.getRecentAverage());
        }
        try {
            JSONObject data = new JSONObject();
            data.put("additionalInfo", "Internal Error. Invalid rssiReferenceType, getCalTxDevRssi");
            data.put("method", "openButton");
            data.put("type", IllegalArgumentException.class.getSimpleName());
            data.put("deviceSerialNumber", deviceRecord.getName());
            accessLog.sendAsyncRecord("error", "access", 1, data);
        } catch (JSONException ignored) {
        }
        throw new IllegalArgumentException("Internal Error. Invalid rssiReferenceType");
    }

    /**
     * Same scheme as getTxRssiReference, using the rx values and the record's initial average.
     * Example: calRxDev -55, rxRef -50 and initial average -52 give -55 - 2 = -57.
     */
    private int getRxRssiReference(DeviceRecord deviceRecord, String type) {
        switch (type) {
            case "calibrated_only":
                if (calibration == null) {
                    throw new RenviniaACServiceException(ErrorCodes.CALIBRATION_REQUIRED,
                            "Calibration required to perform this action",
                            new JSONObject(new HashMap<String, String>() {{
                                put("deviceSerialNumber", deviceRecord.getName());
                                put("accessPointId", deviceRecord.getModel());
                            }}));
                }
                return calibration.getCalRxDevRssi() - (calibration.getRxRefRssi() - deviceRecord.getInitialAverage());
            case "calibrated_over_default":
                if (calibration != null) {
                    return calibration.getCalRxDevRssi() - (calibration.getRxRefRssi() - deviceRecord.getInitialAverage());
                }
                // falls through to the default reference
            case "default_only":
                return defaultRssiReference.getDefaultRxDevRssi() - (defaultRssiReference.getAvgRxRefRssi() - deviceRecord.getInitialAverage());
        }
        try {
            JSONObject data = new JSONObject();
            data.put("additionalInfo", "Internal Error. Invalid rssiReferenceType, getCalRxDevRssi");
            data.put("method", "openButton");
            data.put("type", IllegalArgumentException.class.getSimpleName());
            data.put("deviceSerialNumber", deviceRecord.getName());
            accessLog.sendAsyncRecord("error", "access", 1, data);
        } catch (JSONException ignored) {
        }
        throw new IllegalArgumentException("Internal Error. Invalid rssiReferenceType");
    }

    /**
     * V0 message types at byte 3: 0x10 proximity beacon, 0x11 open ack, 0x12 proximity ack, 0x21
     * calibration beacon. Any other type throws UNSUPPORTED_DEVICE, which processScanResult
     * records as a failed session.
     */
    private void processFrameV0(DeviceRecord credential, byte[] data, Integer rssi) {
        byte type = data[3];
        switch (type) {
            case 0x10:
                processProximityBeaconV0(credential, data, rssi);
                break;
            case 0x11:
                handleOpenAckBeaconV0(credential, data, rssi);
                break;
            case 0x12:
                handleProximityAckBeaconV0(credential, data, rssi);
                break;
            case 0x21:
                handleCalibrationBeaconV0(credential, data, rssi);
                break;
            default:
                logger.log(TAG, LogLevel.ERROR, "processFrameV0: " + "Unknown frame received : " + String.format("", type));
                throw new RenviniaACServiceException(ErrorCodes.UNSUPPORTED_DEVICE,
                        "Unknown frame message type: " + type,
                        new JSONObject(new HashMap<String, String>() {{
                            put("deviceSerialNumber", credential.getName());
                            put("accessPointId", credential.getModel());
                        }}));
        }
    }

    /**
     * Every frame handler decrypts bytes 8 to 23, the 16 bytes after the header, with the record's
     * firmware version parsed from hex as the second cipher argument. In V0 the challenge id is at
     * decrypted byte 2 and the sample bytes at 4 and 5, and bytes 1 and 0 go to setScanRanges in
     * that order.
     */
    private void processProximityBeaconV0(DeviceRecord credential, byte[] data, Integer rssi) {
        ScanSession state = deviceStates.get(credential.getAddress());
        byte[] decryptedData = decryptPacket(Arrays.copyOfRange(data, 8, 24), HexUtils.fromHex(credential.getFirmwareVersion()));
        applyChallenge(state, decryptedData[2], decryptedData[4], decryptedData[5], decryptedData[3]);
        logger.log(TAG, LogLevel.DEBUG, "processProximityBeaconV0: decrypted packet: " + HexUtils.toHex(decryptedData));
        state.setScanRanges(new int[] { decryptedData[1], decryptedData[0] });
    }

    /**
     * V1 types at byte 3: 0x10 proximity beacon, 0x11 open ack, 0x12 proximity ack, 0x16 tap ack,
     * 0x17 access denied, 0x19 open ack with channel, 0x21 calibration beacon, 0x23 and 0x25
     * door-state acks, 0x26 door-state denied. Any other type throws UNSUPPORTED_DEVICE.
     */
    private void processFrameV1(DeviceRecord credential, byte[] data, Integer rssi) {
        byte type = data[3];
        switch (type) {
            case 0x16:
                handleTapToAccessAckBeaconV1(credential, data, rssi);
                break;
            case 0x17:
                handleAccessDeniedBeaconV1(credential, data, rssi);
                break;
            case 0x19:
                handleOpenAckBeaconWithChannelV1(credential, data, rssi);
                break;
            case 0x21:
                handleCalibrationBeaconV1(credential, data, rssi);
                break;
            case 0x23:
                handleSetDoorStateAckBeaconV1(credential, data, rssi);
                break;
            case 0x25:
                handleSetDoorStateAckBeaconWithChannelV1(credential, data, rssi);
                break;
            case 0x26:
                handleDoorStateDeniedBeaconV1(credential, data, rssi);
                break;
            case 0x10:
                processProximityBeaconV1(credential, data, rssi);
                break;
            case 0x11:
                handleOpenAckBeaconV1(credential, data, rssi);
                break;
            case 0x12:
                handleProximityAckBeaconV1(credential, data, rssi);
                break;
            default:
                logger.log(TAG, LogLevel.ERROR, "processFrameV1: " + "Unknown frame received : " + String.format("", type));
                throw new RenviniaACServiceException(ErrorCodes.UNSUPPORTED_DEVICE,
                        "Unknown frame message type: " + type,
                        new JSONObject(new HashMap<String, String>() {{
                            put("deviceSerialNumber", credential.getName());
                            put("accessPointId", credential.getModel());
                        }}));

        }
    }



    /**
     * Checks the echoed id. For the active calibration device and a new challenge, it then feeds
     * four rx/tx offset pairs to the calibrator, and completes calibration when addSample returns
     * true.
     */
    private void handleCalibrationBeaconV0(DeviceRecord credential, byte[] data, Integer rssi) {
        ScanSession state = deviceStates.get(credential.getAddress());
        byte[] decryptedData = decryptPacket(Arrays.copyOfRange(data, 8, 24), HexUtils.fromHex(credential.getFirmwareVersion()));
        applyChallenge(state, decryptedData[2], decryptedData[4], decryptedData[5], decryptedData[3]);
        logger.log(TAG, LogLevel.DEBUG, "processCalibrationBeaconV0: decrypted packet: " + HexUtils.toHex(decryptedData));
        state.setScanRanges(new int[] { decryptedData[1], decryptedData[0] });

        // check token
        int receivedUserId = ((decryptedData[7] & 0xFF) << 8)
                | (decryptedData[6] & 0xFF);

        // V0 echoes a 16-bit little-endian id in bytes 6 and 7, compared with the low 16 bits of
        // the record's timestamp. Example: bytes 0x34 and 0x12 give 0x1234, which matches a
        // timestamp of 0x51234.
        if (receivedUserId != (credential.getTimestamp() & 0xFFFF)) {
            logger.log(TAG, LogLevel.DEBUG, "processCalibrationBeaconV0: receivedBluetoothUserId check failed: receivedBluetoothUserId: " + receivedUserId + ", device.getCredentialId(): " + credential.getTimestamp());
            return;
        } else {
            logger.log(TAG, LogLevel.DEBUG, "processCalibrationBeaconV0: after receivedBluetoothUserId check, got from " + credential.getAddress());
        }


        // check challenge
        logger.log(TAG, LogLevel.DEBUG, "processCalibrationBeaconV0: before challenge check: last challengeId: " + state.getSample().getPrevious() + ", current challengeId: " + state.getSample().getCurrent());
        // A challenge is new when applyChallenge pushed a different id, so current differs from
        // previous. Repeats of the same beacon add no sample.
        if (calibrationRequest != null && credential.equals(calibrationRequest.getDevice())) {
            if (state.getSample().getCurrent() != state.getSample().getPrevious()) {
                ArrayList<Integer> rxOffsets = new ArrayList<>();
                ArrayList<Integer> txOffsets = new ArrayList<>();
                // i runs 9, 11, 13, 15, pairing bytes 8/9, 10/11, 12/13 and 14/15 into four rx and
                // four tx offsets. The length test stops early on shorter decrypted data.
                for (int i = 9; decryptedData.length >= i && i <= 15; i += 2) {
                    rxOffsets.add((int) decryptedData[i - 1]);
                    txOffsets.add((int) decryptedData[i]);
                }

                if (calibrationRequest.addSample(rssi, rxOffsets, txOffsets)) {
                    completeCalibration();
                }
            }
        }

    }

    /**
     * On a matching id and a new challenge, cancels the unlock ack timeout, sets state idle and
     * reports success. The event and grant callback fire only if this device is the request's
     * credential, but unlockRequest is cleared either way. Byte 10 serves both as rssiTx in the
     * event and as the retry count.
     */
    private void handleOpenAckBeaconV0(DeviceRecord credential, byte[] data, Integer rssi) {
        ScanSession state = deviceStates.get(credential.getAddress());
        byte[] decryptedData = decryptPacket(Arrays.copyOfRange(data, 8, 24), HexUtils.fromHex(credential.getFirmwareVersion()));
        applyChallenge(state, decryptedData[2], decryptedData[4], decryptedData[5], decryptedData[3]);
        logger.log(TAG, LogLevel.DEBUG, "processOpenAckBeaconV0: decrypted packet: " + HexUtils.toHex(decryptedData));
        state.setScanRanges(new int[] { decryptedData[1], decryptedData[0] });

        // check token
        int receivedUserId = ((decryptedData[7] & 0xFF) << 8)
                | (decryptedData[6] & 0xFF);

        if (receivedUserId != (credential.getTimestamp() & 0xFFFF)) {
            logger.log(TAG, LogLevel.DEBUG, "processOpenAckBeaconV0: receivedBluetoothUserId check failed: receivedBluetoothUserId: " + receivedUserId + ", device.getCredentialId(): " + credential.getTimestamp());
            return;
        } else {
            logger.log(TAG, LogLevel.DEBUG, "processOpenAckBeaconV0: after receivedBluetoothUserId check, got from " + credential.getAddress());
        }

        byte rssiTx = decryptedData[10];     // Rssi to calibrate tx

        // check challenge
        logger.log(TAG, LogLevel.DEBUG, "processOpenAckBeaconV0: before challenge check: last challengeId: " + state.getSample().getPrevious() + ", current challengeId: " + state.getSample().getCurrent());
        if (state.getSample().getCurrent() != state.getSample().getPrevious()) {
            state.setRetryCount(decryptedData[10]);
            logger.log(TAG, LogLevel.DEBUG, "processOpenAckBeaconV0: Door Opened with open response");
            handler.removeCallbacks(unlockAckTimeoutTask);

            this.state = 0;

            //Send success callback
            if (unlockRequest != null && credential.equals(unlockRequest.getCredential())) {
                accessLog.sendEventAsync(credential.getName(), credential.getTimestamp(),
                        (System.currentTimeMillis() / 1000), unlockRequest.getType() & 0xFF, "open_button",
                        rssiTx, rssi, System.currentTimeMillis() - unlockRequest.getCreatedAt(), 0, 0);
                unlockRequest.getListener().onAccessGranted(credential.getModel(),
                        credential.getSerialNumber(),
                        unlockRequest.getType());
            }
            unlockRequest = null;
        }
    }

    private void handleProximityAckBeaconV0(DeviceRecord credential, byte[] data, Integer rssi) {
        ScanSession state = deviceStates.get(credential.getAddress());
        byte[] decryptedData = decryptPacket(Arrays.copyOfRange(data, 8, 24), HexUtils.fromHex(credential.getFirmwareVersion()));
        applyChallenge(state, decryptedData[2], decryptedData[4], decryptedData[5], decryptedData[3]);
        logger.log(TAG, LogLevel.DEBUG, "processProximityAckBeaconV0: decrypted packet: " + HexUtils.toHex(decryptedData));
        state.setScanRanges(new int[] { decryptedData[1], decryptedData[0] });

        // check token
        int receivedUserId = ((decryptedData[7] & 0xFF) << 8)
                | (decryptedData[6] & 0xFF);

        if (receivedUserId != (credential.getTimestamp() & 0xFFFF)) {
            logger.log(TAG, LogLevel.DEBUG, "processProximityAckBeaconV0: receivedBluetoothUserId check failed: receivedBluetoothUserId: " + receivedUserId + ", device.getCredentialId(): " + credential.getTimestamp());
            return;
        } else {
            logger.log(TAG, LogLevel.DEBUG, "processProximityAckBeaconV0: after receivedBluetoothUserId check, got from " + credential.getAddress());
        }
        byte rssiTx = decryptedData[10];     // Rssi to calibrate tx

        // check challenge
        boolean challengePass = state.getSample().getPrevious() != state.getSample().getCurrent();
        logger.log(TAG, LogLevel.DEBUG, "processProximityAckBeaconV0: before challenge check: last challengeId: " + state.getSample().getPrevious() + ", current challengeId: " + state.getSample().getCurrent());
        if (challengePass) {
            state.setRetryCount(decryptedData[10]);
            // report an event at most once every 5 seconds per device
            boolean eventSentRecently;
            Long lastEventTime = lastProximityTimes.get(credential.getAddress());
            int proximityEventLeewayMs = 5000;
            // Example: last mark 10000 ms and an ack at 14000 give 14000 - 5000 = 9000 <= 10000,
            // so the ack is suppressed. The mark moves to 14000 on every ack, reported or not.
            eventSentRecently = lastEventTime != null && System.currentTimeMillis() - proximityEventLeewayMs <= lastEventTime;
            lastProximityTimes.put(credential.getAddress(), System.currentTimeMillis());
            if (!eventSentRecently) {
                logger.log(TAG, LogLevel.DEBUG, "processProximityAckBeaconV0: Door Opened with proximity response");
                accessLog.sendEventAsync(credential.getName(), credential.getTimestamp(), System.currentTimeMillis() / 1000, 0, "proximity", rssiTx, rssi, null, 0, 0);
                if (accessListener != null) {
                    accessListener.onAccessGranted(credential.getModel(), credential.getSerialNumber());
                }

                DoorRequest request = findPendingUnlock(credential);
                if (request != null) {
                    request.getListener().onAccessGranted(
                            credential.getModel(),
                            credential.getSerialNumber(),
                            request.getType());
                }
            }
        }
    }

    /**
     * Linear search by address equality; returns the first match or null. Every entry has a
     * credential, set in schedulePendingUnlock before the entry is added.
     */
    private DoorRequest findPendingUnlock(DeviceRecord credential) {
        for (DoorRequest request : pendingUnlocks) {
            if (request.getCredential().getAddress().equals(credential.getAddress())) {
                return request;
            }
        }
        return null;
    }

    /**
     * Builds the calibration from the calibrator's rx and tx values and the record's initial and
     * recent averages, with Gson turning it into JSON for the info record. It then clears the
     * request and sets state idle before saving through the provider and calling the success
     * callback.
     */
    private void completeCalibration() {
        handler.removeCallbacks(calibrationTimeoutTask);
        logger.flushHistory(calibrationRequest.getResult());
        calibration = new RssiCalibration(
                calibrationRequest.getRxRssi(),
                calibrationRequest.getTxRssi(),
                calibrationRequest.getDevice().getInitialAverage(),
                calibrationRequest.getDevice().getRecentAverage()
        );

        try {
            JSONArray logs = new JSONArray(calibrationRequest.getResult().getEntries());
            JSONObject data = new JSONObject();
            data.put("logs", logs);
            JSONObject jo = new JSONObject();
            String logUrl = accessLog.writeEventFile(data.toString());
            jo.put("additionalInfo", logUrl);
            jo.put("deviceSerialNumber", calibrationRequest.getDevice().getName());
            jo.put("type", "calibrationSuccess");
            jo.put("calibrationResult", new JSONObject(new Gson().toJson(calibration)));
            accessLog.sendAsyncRecord("info", "calibration", 1, jo);
        } catch (JSONException ignored) {
        }
        RssiCalibrator currentCalibration = calibrationRequest;
        // Cleared before the callback runs, so a calibration started from inside the callback is
        // not overwritten afterwards.
        calibrationRequest = null;
        state = 0;
        calibrationProvider.setCalibration(calibration);
        currentCalibration.getCallback().onSuccess();
    }

    /**
     * Pushes the challenge id so getCurrent and getPrevious can tell a new challenge from a
     * repeat. It stores the two sample bytes both raw and as their unsigned sum: 0x10 and 0xF0
     * give 16 + 240 = 256. Outgoing frames echo that sum back as two little-endian bytes.
     */
    private void applyChallenge(ScanSession state, byte challengeId, byte firstValue, byte secondValue, byte unused) {
        RssiSample sample = state.getSample();
        sample.pushSample(challengeId & 0xFF);
        sample.parseBytes(new byte[] {firstValue, secondValue});
        sample.setFiltered((firstValue & 0xFF) + (secondValue & 0xFF));
    }

    /**
     * Appends 16 zero bytes to the input, so 16 bytes become 32, before zero-padding decryption. A
     * shorter output is zero-filled to 16 bytes. Errors are logged, not thrown.
     */
    private byte[] decryptPacket(byte[] data, byte[] firmwareKey) {
        byte[] doubleSized = new byte[data.length + 16];
        System.arraycopy(data, 0, doubleSized, 0, data.length);
        byte[] out = null;
        try {
            out = AesCipher.decryptZeroPadding(encryptionKey, firmwareKey, doubleSized);
            if (out.length % 16 != 0) {
                byte[] pad = new byte[16];
                System.arraycopy(out, 0, pad, 0, out.length);
                out = pad;
            }
        } catch (Exception e) {
            logger.log(TAG, LogLevel.ERROR, "Decryption error: " + e.toString());
        }
        logger.log(TAG, LogLevel.DEBUG, "doDecryption: " + HexUtils.toHex(out));
        return out;
    }

    /**
     * Encrypts with PKCS5 padding; errors are logged and leave the result null. Callers keep only
     * the first 16 bytes, so each encrypted frame is 8 header bytes plus 16 encrypted bytes, the
     * 24 bytes the incoming handlers read back.
     */
    private byte[] encryptPacket(byte[] data, byte[] firmwareKey) {
        byte[] cipherData = null;
        try {
            cipherData = AesCipher.encryptPkcs5(encryptionKey, firmwareKey, data);
        } catch (Exception e) {
            logger.log(TAG, LogLevel.ERROR, "Encryption error: " + e.toString());
        }
        logger.log(TAG, LogLevel.DEBUG, "doEncryption: " + HexUtils.toHex(data));
        return cipherData;
    }

    /**
     * V0 layout for the builders below: prefix, version 0, type, four zero bytes, then the first
     * 16 bytes of the encrypted payload. The payload starts with the version bytes and the
     * challenge echo: the current challenge id, then the filtered sum as low and high byte (300 =
     * 0x012C becomes 0x2C, 0x01). This calibration frame, type 32, continues with three zero bytes
     * and the device address.
     */
    private byte[] createCalibrationFrameV0(long credentialId, DeviceRecord device, RssiSample sample) {
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        try {
            frame.write(FRAME_PREFIX);
            frame.write(0);
            frame.write(32);
            frame.write(new byte[4]);
            ByteArrayOutputStream payload = new ByteArrayOutputStream();
            payload.write(new byte[]{(byte) majorVersion, (byte) minorVersion});
            payload.write(new byte[]{(byte) sample.getCurrent(), (byte) (sample.getFiltered() & 0xff), (byte) (sample.getFiltered() >> 8 & 0xff)});
            payload.write(new byte[]{});
            payload.write(new byte[3]);
            payload.write(device.getAddress().getBytes());
            logger.log(TAG, LogLevel.VERBOSE, "createCalibrationFrameV0: unEncryptedFrame: " + HexUtils.toHex(payload.toByteArray()));
            frame.write(Arrays.copyOfRange(encryptPacket(payload.toByteArray(), HexUtils.fromHex(device.getFirmwareVersion())), 0, 16));
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return frame.toByteArray();
    }

    /**
     * Type 20. The value byte is |max(rssi, -127)|, so -60 gives 60 and -140 is clamped to 127.
     * The bytes 0 and 5 come next, then the address.
     */
    private byte[] createProximityFrameV0(long credentialId, DeviceRecord device, RssiSample sample, int rssi) {
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        try {
            frame.write(FRAME_PREFIX);
            frame.write(0);
            frame.write(20);
            frame.write(new byte[4]);
            ByteArrayOutputStream payload = new ByteArrayOutputStream();
            payload.write(new byte[]{(byte) majorVersion, (byte) minorVersion});
            payload.write(new byte[]{(byte) sample.getCurrent(), (byte) (sample.getFiltered() & 0xff), (byte) (sample.getFiltered() >> 8 & 0xff)});
            payload.write(new byte[]{});
            payload.write(Math.abs(Math.max(rssi, -127)));
            payload.write(0);
            payload.write(5);
            payload.write(device.getAddress().getBytes());
            logger.log(TAG, LogLevel.VERBOSE, "createProximityFrameV0: unEncryptedFrame: " + HexUtils.toHex(payload.toByteArray()));
            frame.write(Arrays.copyOfRange(encryptPacket(payload.toByteArray(), HexUtils.fromHex(device.getFirmwareVersion())), 0, 16));
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return frame.toByteArray();
    }

    /**
     * Same as the V0 proximity frame but with type 19, and with the request type byte where that
     * frame has 0.
     */
    private byte[] createOpenFrameV0(long credentialId, DeviceRecord device, RssiSample sample, int rssi, byte type) {
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        try {
            frame.write(FRAME_PREFIX);
            frame.write(0);
            frame.write(19);
            frame.write(new byte[4]);
            ByteArrayOutputStream payload = new ByteArrayOutputStream();
            payload.write(new byte[]{(byte) majorVersion, (byte) minorVersion});
            payload.write(new byte[]{(byte) sample.getCurrent(), (byte) (sample.getFiltered() & 0xff), (byte) (sample.getFiltered() >> 8 & 0xff)});
            payload.write(new byte[]{});
            payload.write(Math.abs(Math.max(rssi, -127)));
            payload.write(type);
            payload.write(5);
            payload.write(device.getAddress().getBytes());
            logger.log(TAG, LogLevel.VERBOSE, "createOpenFrameV0: unEncryptedFrame: " + HexUtils.toHex(payload.toByteArray()));
            frame.write(Arrays.copyOfRange(encryptPacket(payload.toByteArray(), HexUtils.fromHex(device.getFirmwareVersion())), 0, 16));
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return frame.toByteArray();
    }

    /**
     * V1 door-state frame with channel, type 36. V1 payloads omit the version bytes. This one
     * holds the challenge echo (3 bytes), three 127 bytes where other frames carry RSSI, the door
     * state, and the request's priority as the channel: 8 data bytes padded with 8 zeros. A null
     * channel throws when unboxed.
     */
    private byte[] createSetDoorStateFrameWithChannelV1(long credentialId, DeviceRecord device, RssiSample sample, int rssi, byte doorState, Integer channel) {
        logger.log(TAG, LogLevel.VERBOSE, "setDoorStateFrameWithChannelV1 " + device.describe());
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        try {
            frame.write(FRAME_PREFIX);
            frame.write(1);
            frame.write(36);
            frame.write(new byte[4]);
            ByteArrayOutputStream payload = new ByteArrayOutputStream();
            payload.write(new byte[]{(byte) sample.getCurrent(), (byte) (sample.getFiltered() & 0xff), (byte) (sample.getFiltered() >> 8 & 0xff)});
            payload.write(new byte[]{});
            payload.write(127);
            payload.write(127);
            payload.write(127);
            payload.write(doorState);
            payload.write(channel.intValue());
            // zero padding to 16 bytes
            int padding = 16 - payload.size();
            if (padding > 0) {
                payload.write(new byte[padding]);
            }
            logger.log(TAG, LogLevel.VERBOSE, "setDoorStateFrameWithChannelV1: unEncryptedFrame: " + HexUtils.toHex(payload.toByteArray()));
            frame.write(Arrays.copyOfRange(encryptPacket(payload.toByteArray(), HexUtils.fromHex(device.getFirmwareVersion())), 0, 16));
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return frame.toByteArray();
    }

    /**
     * Type 24: challenge echo, the clamped RSSI value three times and the channel byte, 7 bytes
     * padded with 9 zeros. Callers pass the request's priority as the channel.
     */
    private byte[] createOpenFrameWithChannelV1(long credentialId, DeviceRecord device, RssiSample sample, int rssi, Integer channel) {
        logger.log(TAG, LogLevel.VERBOSE, "createOpenFrameWithChannelV1" + device.describe());
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        try {
            frame.write(FRAME_PREFIX);
            frame.write(1);
            frame.write(24);
            frame.write(new byte[4]);
            ByteArrayOutputStream payload = new ByteArrayOutputStream();
            payload.write(new byte[]{(byte) sample.getCurrent(), (byte) (sample.getFiltered() & 0xff), (byte) (sample.getFiltered() >> 8 & 0xff)});
            payload.write(new byte[]{});
            payload.write(Math.abs(Math.max(rssi, -127)));
            payload.write(Math.abs(Math.max(rssi, -127)));
            payload.write(Math.abs(Math.max(rssi, -127)));
            payload.write(channel.intValue());
            int padding = 16 - payload.size();
            if (padding > 0) {
                payload.write(new byte[padding]);
            }
            logger.log(TAG, LogLevel.VERBOSE, "createOpenFrameWithChannelV1: unEncryptedFrame: " + HexUtils.toHex(payload.toByteArray()));
            frame.write(Arrays.copyOfRange(encryptPacket(payload.toByteArray(), HexUtils.fromHex(device.getFirmwareVersion())), 0, 16));
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return frame.toByteArray();
    }

    /**
     * The transaction start is only four unencrypted bytes, prefix, version 0 and type 48, with no
     * reserved bytes or payload. It is written over GATT and never advertised.
     */
    private byte[] createTransactionStartRequestV0() {
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        try {
            frame.write(FRAME_PREFIX);
            frame.write(0);
            frame.write(48);
        } catch (IOException e) {
            return null;
        }
        logger.log(TAG, LogLevel.DEBUG, "createTransactionStartRequestV0: " + HexUtils.toHex(frame.toByteArray()));
        return frame.toByteArray();
    }

    /**
     * Type 32 for V1: only the challenge echo, padded with 13 zeros.
     */
    private byte[] createCalibrationFrameV1(long credentialId, DeviceRecord device, RssiSample sample) {
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        try {
            frame.write(FRAME_PREFIX);
            frame.write(1);
            frame.write(32);
            frame.write(new byte[4]);
            ByteArrayOutputStream payload = new ByteArrayOutputStream();
            payload.write(new byte[]{(byte) sample.getCurrent(), (byte) (sample.getFiltered() & 0xff), (byte) (sample.getFiltered() >> 8 & 0xff)});
            payload.write(new byte[]{});
            int padding = 16 - payload.size();
            if (padding > 0) {
                payload.write(new byte[padding]);
            }
            logger.log(TAG, LogLevel.VERBOSE, "createCalibrationFrameV1: unEncryptedFrame: " + HexUtils.toHex(payload.toByteArray()));
            frame.write(Arrays.copyOfRange(encryptPacket(payload.toByteArray(), HexUtils.fromHex(device.getFirmwareVersion())), 0, 16));
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return frame.toByteArray();
    }

    /**
     * Type 20 for V1: challenge echo, the clamped RSSI three times, then 0, padded with 9 zeros.
     */
    private byte[] createProximityFrameV1(long credentialId, DeviceRecord device, RssiSample sample, int rssi) {
        logger.log(TAG, LogLevel.VERBOSE, "createProximityFrameV1" + device.describe());
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        try {
            frame.write(FRAME_PREFIX);
            frame.write(1);
            frame.write(20);
            frame.write(new byte[4]);
            ByteArrayOutputStream payload = new ByteArrayOutputStream();
            payload.write(new byte[]{(byte) sample.getCurrent(), (byte) (sample.getFiltered() & 0xff), (byte) (sample.getFiltered() >> 8 & 0xff)});
            payload.write(new byte[]{});
            payload.write(Math.abs(Math.max(rssi, -127)));
            payload.write(Math.abs(Math.max(rssi, -127)));
            payload.write(Math.abs(Math.max(rssi, -127)));
            payload.write(0);
            int padding = 16 - payload.size();
            if (padding > 0) {
                payload.write(new byte[padding]);
            }
            logger.log(TAG, LogLevel.VERBOSE, "createProximityFrameV1: unEncryptedFrame: " + HexUtils.toHex(payload.toByteArray()));
            frame.write(Arrays.copyOfRange(encryptPacket(payload.toByteArray(), HexUtils.fromHex(device.getFirmwareVersion())), 0, 16));
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return frame.toByteArray();
    }

    /**
     * Type 19 for V1: laid out like the V1 proximity frame, but with the request type in the last
     * data byte.
     */
    private byte[] createOpenFrameV1(long credentialId, DeviceRecord device, RssiSample sample, int rssi, byte type) {
        logger.log(TAG, LogLevel.VERBOSE, "createOpenFrameV1: userId: " + credentialId + ", device: " + device.describe());
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        try {
            frame.write(FRAME_PREFIX);
            frame.write(1);
            frame.write(19);
            frame.write(new byte[4]);
            ByteArrayOutputStream payload = new ByteArrayOutputStream();
            payload.write(new byte[]{(byte) sample.getCurrent(), (byte) (sample.getFiltered() & 0xff), (byte) (sample.getFiltered() >> 8 & 0xff)});
            payload.write(new byte[]{});
            payload.write(Math.abs(Math.max(rssi, -127)));
            payload.write(Math.abs(Math.max(rssi, -127)));
            payload.write(Math.abs(Math.max(rssi, -127)));
            payload.write(type);
            int padding = 16 - payload.size();
            if (padding > 0) {
                payload.write(new byte[padding]);
            }
            logger.log(TAG, LogLevel.VERBOSE, "createOpenFrameV1: unEncryptedFrame: " + HexUtils.toHex(payload.toByteArray()));
            frame.write(Arrays.copyOfRange(encryptPacket(payload.toByteArray(), HexUtils.fromHex(device.getFirmwareVersion())), 0, 16));
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return frame.toByteArray();
    }

    private byte[] createTransactionStartRequestV1() {
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        try {
            frame.write(FRAME_PREFIX);
            frame.write(1);
            frame.write(48);
        } catch (IOException e) {
            return null;
        }
        logger.log(TAG, LogLevel.DEBUG, "createTransactionStartRequestV1: " + HexUtils.toHex(frame.toByteArray()));
        return frame.toByteArray();
    }

    /**
     * Type 21: challenge echo, then |rssi| three times (-65 is written as 65), then 0, padded with
     * 9 zeros.
     */
    private byte[] createTapToAccessFrameV1(long credentialId, DeviceRecord device, RssiSample sample, int rssi) {
        logger.log(TAG, LogLevel.VERBOSE, "createTapToAccessFrameV1 " + device.describe());
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        try {
            frame.write(FRAME_PREFIX);
            frame.write(1);
            frame.write(21);
            frame.write(new byte[4]);
            ByteArrayOutputStream payload = new ByteArrayOutputStream();
            payload.write(new byte[]{(byte) sample.getCurrent(), (byte) (sample.getFiltered() & 0xff), (byte) (sample.getFiltered() >> 8 & 0xff)});
            payload.write(new byte[]{});
            payload.write(Math.abs(rssi));
            payload.write(Math.abs(rssi));
            payload.write(Math.abs(rssi));
            payload.write(0);
            int padding = 16 - payload.size();
            if (padding > 0) {
                payload.write(new byte[padding]);
            }
            logger.log(TAG, LogLevel.VERBOSE, "createTapToAccessFrameV1: unEncryptedFrame: " + HexUtils.toHex(payload.toByteArray()));
            frame.write(Arrays.copyOfRange(encryptPacket(payload.toByteArray(), HexUtils.fromHex(device.getFirmwareVersion())), 0, 16));
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return frame.toByteArray();
    }

    /**
     * Type 34: challenge echo, three 127 bytes and the door state, padded with 9 zeros.
     */
    private byte[] createSetDoorStateFrameV1(long credentialId, DeviceRecord device, RssiSample sample, int rssi, byte doorState) {
        logger.log(TAG, LogLevel.VERBOSE, "setDoorStateFrameV1 " + device.describe());
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        try {
            frame.write(FRAME_PREFIX);
            frame.write(1);
            frame.write(34);
            frame.write(new byte[4]);
            ByteArrayOutputStream payload = new ByteArrayOutputStream();
            payload.write(new byte[]{(byte) sample.getCurrent(), (byte) (sample.getFiltered() & 0xff), (byte) (sample.getFiltered() >> 8 & 0xff)});
            payload.write(new byte[]{});
            payload.write(127);
            payload.write(127);
            payload.write(127);
            payload.write(doorState);
            int padding = 16 - payload.size();
            if (padding > 0) {
                payload.write(new byte[padding]);
            }
            logger.log(TAG, LogLevel.VERBOSE, "setDoorStateFrameV1: unEncryptedFrame: " + HexUtils.toHex(payload.toByteArray()));
            frame.write(Arrays.copyOfRange(encryptPacket(payload.toByteArray(), HexUtils.fromHex(device.getFirmwareVersion())), 0, 16));
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return frame.toByteArray();
    }

    /**
     * Creates a pending unlock for one device. The request's listener reacts only to failures. The
     * device is stored as its credential, so findPendingUnlock finds it by address. The request is
     * added to pendingUnlocks and checked by checkUnlockTimedOut after duration. The sixth and
     * seventh constructor arguments, which requestOpenButton fills with doorVerified and priority,
     * get isConnected and, only when connected, getTxPower.
     */
    private DoorRequest schedulePendingUnlock(DeviceRecord closestDevice, String method, long duration) {
        DeviceList store = new DeviceList();
        store.add(closestDevice);
        final DoorRequest request = new DoorRequest(store, method,
                duration, (byte) 0, new AttendanceCallback() {
            @Override
            public void onAccessGranted(String bleAddress, String model, byte type) {

            }

            @Override
            public void onDeviceFound(String bleAddress, String model) {

            }

            @Override
            public void onFailure(Exception e) {
                // Called with UNLOCK_TIMEOUT from checkUnlockTimedOut, or with a device denial
                // from a V1 proximity or tap ack. It files an error record under the request's
                // label. The entry is removed only if the device has no session younger than
                // recentScanWindowMs; a device still in view keeps its entry until
                // removeExpiredPending drops it.
                DoorRequest currentPending = findPendingUnlock(closestDevice);
                if (currentPending == null) {
                    return;
                }
                logger.flushHistory(currentPending.getHistory());

                try {
                    JSONArray logs = new JSONArray(currentPending.getHistory().getEntries());
                    JSONObject data = new JSONObject();
                    data.put("logs", logs);
                    JSONObject jo = new JSONObject();
                    String logUrl = accessLog.writeEventFile(data.toString());
                    jo.put("version", 2);
                    jo.put("additionalInfo", logUrl);
                    jo.put("method", currentPending.getLabel());
                    jo.put("error", ((RenviniaACServiceException) e).toJson());
                    jo.put("deviceSerialNumber", currentPending.getCredential().getName());
                    accessLog.sendAsyncRecord("error", "access", 1, jo);
                } catch (JSONException ignored) {
                }

                // drop the pending entry once the device is no longer seen
                DeviceRecord visible = findClosestDevice(store);
                if (visible == null) {
                    removePendingUnlock(closestDevice);
                }
            }
        }, closestDevice.isConnected(), closestDevice.isConnected() ? closestDevice.getTxPower() : 0);

        // The credential must be set before the request is added, because findPendingUnlock reads
        // every entry's credential address.
        request.setCredential(closestDevice);
        pendingUnlocks.add(request);

        logger.attachHistory(request.getHistory());
        logger.log(TAG, LogLevel.DEBUG, "Started " + method + " timer for "
                + closestDevice.describe());
        // The lambda is not kept, so this check cannot be removed; checkUnlockTimedOut itself
        // skips requests already removed or notified.
        handler.postDelayed(() -> checkUnlockTimedOut(request), duration);
        return request;
    }

    /**
     * V1 layout for the handlers below: challenge id at byte 0, sample bytes at 2 and 3, a 32-bit
     * little-endian id at 4 to 7, then type-specific bytes 8 to 15. Here byte 8 is the channel and
     * byte 9 the nack code. On a matching id and a new challenge it cancels the door-state ack
     * timeout and sets state idle. If this device is the request's target, it then fails the
     * request with DEVICE_DENIED_ACCESS, wrapping a cause that carries the nack's description.
     */
    private void handleDoorStateDeniedBeaconV1(DeviceRecord credential, byte[] data, Integer rssi) {
        ScanSession state = deviceStates.get(credential.getAddress());
        byte[] decryptedData = decryptPacket(Arrays.copyOfRange(data, 8, 24), HexUtils.fromHex(credential.getFirmwareVersion()));
        applyChallenge(state, decryptedData[0], decryptedData[2], decryptedData[3], decryptedData[1]);
        logger.log(TAG, LogLevel.DEBUG, "processDoorStateDeniedBeaconV1: decrypted packet: " + HexUtils.toHex(decryptedData));
        state.setScanRanges(new int[]{decryptedData[1], decryptedData[0]});

        // check token
        int receivedUserId = ((decryptedData[7] & 0xFF) << 24)
                | ((decryptedData[6] & 0xFF) << 16)
                | ((decryptedData[5] & 0xFF) << 8)
                | (decryptedData[4] & 0xFF);

        final int channel = decryptedData[8] & 0xFF;
        final int nack = decryptedData[9] & 0xFF;

        // Example: bytes 0x78, 0x56, 0x34, 0x12 at positions 4 to 7 give 0x12345678, which is
        // compared with the record's timestamp.
        if (receivedUserId != credential.getTimestamp()) {
            logger.log(TAG, LogLevel.DEBUG, "processDoorStateDeniedBeaconV1: receivedBluetoothUserId check failed: receivedBluetoothUserId: " + receivedUserId + ", device.getCredentialId(): " + credential.getTimestamp());
            return;
        } else {
            logger.log(TAG, LogLevel.DEBUG, "processDoorStateDeniedBeaconV1: after receivedBluetoothUserId check");
        }

        // check challenge
        logger.log(TAG, LogLevel.DEBUG, "processDoorStateDeniedBeaconV1: before challenge check: last challengeId: " + state.getSample().getPrevious() + ", current challengeId: " + state.getSample().getCurrent());
        if (state.getSample().getPrevious() != state.getSample().getCurrent()) {
            logger.log(TAG, LogLevel.ERROR, "processDoorStateDeniedBeaconV1: Access denied with nack: " + nack);
            handler.removeCallbacks(doorStateAckTimeoutTask);
            this.state = 0;

            RenviniaACServiceException safeException7 = new RenviniaACServiceException(ErrorCodes.DEVICE_DENIED_ACCESS,
                    "Device denied access",
                    new JSONObject(new HashMap<String, String>() {{
                        put("deviceSerialNumber", credential.getName());
                        put("accessPointId", credential.getModel());
                    }}), new RenviniaACServiceException("DeviceDeniedAccessError", nack, getErrorMessage(nack),
                    new JSONObject(new HashMap<String, String>() {{
                        put("deviceSerialNumber", credential.getName());
                        put("accessPointId", credential.getModel());
                        // channelNo is added to the cause's details only for a non-zero channel.
                        if (channel != 0) {
                            put("channelNo", String.valueOf(channel));
                        }
                    }})));

            if (setDoorStateRequest != null && credential.equals(setDoorStateRequest.getCredential())) {
                logger.flushHistory(setDoorStateRequest.getHistory());

                try {
                    JSONArray logs = new JSONArray(setDoorStateRequest.getHistory().getEntries());
                    JSONObject data2 = new JSONObject();
                    data2.put("logs", logs);
                    JSONObject jo = new JSONObject();
                    String logUrl = accessLog.writeEventFile(data2.toString());
                    jo.put("version", 2);
                    jo.put("additionalInfo", logUrl);
                    jo.put("method", "setDoorState");
                    jo.put("error", safeException7.toJson());
                    jo.put("deviceSerialNumber", credential.getName());
                    accessLog.sendAsyncRecord("error", "access", 1, jo);
                } catch (JSONException ignored) {
                }
                setDoorStateRequest.getListener().onFailure(safeException7);
                setDoorStateRequest = null;
            } else {
                logger.log(TAG, LogLevel.ERROR, "processDoorStateDeniedBeaconV1: else setDoorStateRequest != null && device.equals(setDoorStateRequest.getFoundDevice())");
            }
        }
    }

    /**
     * Access denial for open-button requests. Once the id and challenge check out, it cancels the
     * unlock ack timeout and sets state idle. A denial for the active request's device fails that
     * request. Any other denial, including one that arrives with no request, is filed with an
     * empty method and passed to accessListener, if set.
     */
    private void handleAccessDeniedBeaconV1(DeviceRecord credential, byte[] data, Integer rssi) {
        ScanSession state = deviceStates.get(credential.getAddress());
        byte[] decryptedData = decryptPacket(Arrays.copyOfRange(data, 8, 24), HexUtils.fromHex(credential.getFirmwareVersion()));
        applyChallenge(state, decryptedData[0], decryptedData[2], decryptedData[3], decryptedData[1]);
        logger.log(TAG, LogLevel.DEBUG, "processAccessDeniedBeaconV1: decrypted packet: " + HexUtils.toHex(decryptedData));
        state.setScanRanges(new int[]{decryptedData[1], decryptedData[0]});

        // check token
        int receivedUserId = ((decryptedData[7] & 0xFF) << 24)
                | ((decryptedData[6] & 0xFF) << 16)
                | ((decryptedData[5] & 0xFF) << 8)
                | (decryptedData[4] & 0xFF);

        final int channel = decryptedData[8] & 0xFF;
        final int nack = decryptedData[9] & 0xFF;

        if (receivedUserId != credential.getTimestamp()) {
            logger.log(TAG, LogLevel.DEBUG, "processAccessDeniedBeaconV1: receivedBluetoothUserId check failed: receivedBluetoothUserId: " + receivedUserId + ", device.getCredentialId(): " + credential.getTimestamp());
            return;
        } else {
            logger.log(TAG, LogLevel.DEBUG, "processAccessDeniedBeaconV1: after receivedBluetoothUserId check");
        }

        // check challenge
        logger.log(TAG, LogLevel.DEBUG, "processAccessDeniedBeaconV1: before challenge check: last challengeId: " + state.getSample().getPrevious() + ", current challengeId: " + state.getSample().getCurrent());
        if (state.getSample().getPrevious() != state.getSample().getCurrent()) {
            logger.log(TAG, LogLevel.ERROR, "processAccessDeniedBeaconV1: Access denied with nack: " + nack);
            handler.removeCallbacks(unlockAckTimeoutTask);
            this.state = 0;

            RenviniaACServiceException safeException8 = new RenviniaACServiceException(ErrorCodes.DEVICE_DENIED_ACCESS,
                    "Device denied access",
                    new JSONObject(new HashMap<String, String>() {{
                        put("deviceSerialNumber", credential.getName());
                        put("accessPointId", credential.getModel());
                    }}), new RenviniaACServiceException("DeviceDeniedAccessError", nack, getErrorMessage(nack),
                    new JSONObject(new HashMap<String, String>() {{
                        put("deviceSerialNumber", credential.getName());
                        put("accessPointId", credential.getModel());
                        // Unlike the door-state denial, channelNo is always included here, even
                        // when the channel is 0.
                        put("channelNo", String.valueOf(channel));
                    }})));

            if (unlockRequest != null && credential.equals(unlockRequest.getCredential())) {
                logger.flushHistory(unlockRequest.getHistory());

                try {
                    JSONArray logs = new JSONArray(unlockRequest.getHistory().getEntries());
                    JSONObject data2 = new JSONObject();
                    data2.put("logs", logs);
                    JSONObject jo = new JSONObject();
                    String logUrl = accessLog.writeEventFile(data2.toString());
                    jo.put("version", 2);
                    jo.put("additionalInfo", logUrl);
                    jo.put("method", "openButton");
                    jo.put("error", safeException8.toJson());
                    jo.put("deviceSerialNumber", credential.getName());
                    accessLog.sendAsyncRecord("error", "access", 1, jo);
                } catch (JSONException ignored) {
                }
                unlockRequest.getListener().onFailure(safeException8);
                unlockRequest = null;
            } else {
                try {
                    JSONObject data2 = new JSONObject();
                    data2.put("version", 2);
                    data2.put("method", "");
                    data2.put("error", safeException8.toJson());
                    data2.put("deviceSerialNumber", credential.getName());
                    accessLog.sendAsyncRecord("error", "access", 1, data2);
                } catch (JSONException ignored) {
                }

                if (accessListener != null) {
                    accessListener.onFailure(safeException8);
                }
            }

        }
    }

    /**
     * Tap-to-access ack. Byte 9 is the nack (0 means granted), bytes 10 and 11 are reported RSSI
     * values, and bytes 12 to 15 a 32-bit little-endian timestamp. An ack is reported only if its
     * timestamp differs from the last mark stored for the device. On success it logs an event and
     * tells accessListener. Any pending unlock for the device is told of the grant or the denial.
     */
    private void handleTapToAccessAckBeaconV1(DeviceRecord credential, byte[] data, Integer rssi) {
        ScanSession state = deviceStates.get(credential.getAddress());
        byte[] decryptedData = decryptPacket(Arrays.copyOfRange(data, 8, 24), HexUtils.fromHex(credential.getFirmwareVersion()));
        applyChallenge(state, decryptedData[0], decryptedData[2], decryptedData[3], decryptedData[1]);
        logger.log(TAG, LogLevel.DEBUG, "processTapToAccessAckBeaconV1: decrypted packet: " + HexUtils.toHex(decryptedData));

        // check token
        int receivedUserId = ((decryptedData[7] & 0xFF) << 24)
                | ((decryptedData[6] & 0xFF) << 16)
                | ((decryptedData[5] & 0xFF) << 8)
                | (decryptedData[4] & 0xFF);

        if (receivedUserId != credential.getTimestamp()) {
            logger.log(TAG, LogLevel.DEBUG, "processTapToAccessAckBeaconV1: receivedBluetoothUserId check failed: receivedBluetoothUserId: " + receivedUserId + ", device.getCredentialId(): " + credential.getTimestamp());
            return;
        } else {
            logger.log(TAG, LogLevel.DEBUG, "processTapToAccessAckBeaconV1: after receivedBluetoothUserId check");
        }
        // Example: bytes 0x01, 0x00, 0x00, 0x00 at positions 12 to 15 give 1. Each byte is masked
        // before shifting, so the value is unsigned, up to 4294967295.
        long receivedTimestamp = (((long) (decryptedData[15] & 0xFF)) << 24)
                | (((long) decryptedData[14] & 0xFF) << 16)
                | (((long) decryptedData[13] & 0xFF) << 8)
                | (((long) decryptedData[12] & 0xFF));
        final int nack = decryptedData[9] & 0xFF;
        byte rssiTx = decryptedData[10];     // Rssi to calibrate tx
        final byte rssiTxChannel = decryptedData[11];

        // check challenge
        boolean challengePass = state.getSample().getPrevious() != state.getSample().getCurrent();
        logger.log(TAG, LogLevel.DEBUG, "processTapToAccessAckBeaconV1: before challenge check: last challengeId: " + state.getSample().getPrevious() + ", current challengeId: " + state.getSample().getCurrent());
        if (challengePass) {
            state.setRetryCount(decryptedData[10]);
            // report each acknowledgement timestamp only once
            boolean eventSentRecently;
            Long lastEventTime = lastProximityTimes.get(credential.getAddress());
            eventSentRecently = lastEventTime != null && receivedTimestamp == lastEventTime;
            lastProximityTimes.put(credential.getAddress(), receivedTimestamp);
            if (!eventSentRecently) {
                if (decryptedData[9] == 0) {
                    logger.log(TAG, LogLevel.DEBUG, "processTapToAccessAckBeaconV1: Door Opened with proximity response, for rssi: " + decryptedData[10] + "rssi ch:" + decryptedData[11]);
                } else {
                    logger.log(TAG, LogLevel.ERROR, "processTapToAccessAckBeaconV1: Access denied with nack: " + decryptedData[9]);
                }
                if (nack == 0) {
                    accessLog.sendEventAsync(credential.getName(), credential.getTimestamp(), receivedTimestamp, 0, "tap_to_access", rssiTx, rssi, null, 0, (int) rssiTxChannel);
                }

                boolean isSuccess = decryptedData[9] == 0;
                if (isSuccess && accessListener != null) {
                    accessListener.onAccessGranted(credential.getModel(), credential.getSerialNumber());
                }
                DoorRequest request = findPendingUnlock(credential);
                if (request != null) {
                    if(isSuccess){
                        request.getListener().onAccessGranted(
                                credential.getModel(),
                                credential.getSerialNumber(),
                                request.getType());
                    } else {
                        String errorMessage = getErrorMessage(nack);
                        request.getListener().onFailure(new RenviniaACServiceException(ErrorCodes.DEVICE_DENIED_ACCESS,
                                "Device denied access",
                                new JSONObject(new HashMap<String, String>() {{
                                    put("deviceSerialNumber", credential.getName());
                                    put("accessPointId", credential.getModel());
                                }}), new RenviniaACServiceException("DeviceDeniedAccessError", nack, errorMessage,
                                new JSONObject(new HashMap<String, String>() {{
                                    put("deviceSerialNumber", credential.getName());
                                    put("accessPointId", credential.getModel());
                                }}))));
                    }
                }
            }
        }
    }

    /**
     * Open ack for a plain V1 open request. Byte 8 is the granted type, and byte 9 the nack. On a
     * new challenge it cancels the ack timeout and sets state idle. Only a nack of 0 logs an event
     * and grants access. The request is cleared whether or not this device was its target.
     */
    private void handleOpenAckBeaconV1(DeviceRecord credential, byte[] data, Integer rssi) {
        logger.log(TAG, LogLevel.DEBUG, "processOpenAckBeaconV1: entered");
        ScanSession state = deviceStates.get(credential.getAddress());
        byte[] decryptedData = decryptPacket(Arrays.copyOfRange(data, 8, 24), HexUtils.fromHex(credential.getFirmwareVersion()));
        applyChallenge(state, decryptedData[0], decryptedData[2], decryptedData[3], decryptedData[1]);
        logger.log(TAG, LogLevel.DEBUG, "processOpenAckBeaconV1: decrypted packet: " + HexUtils.toHex(decryptedData));
        state.setScanRanges(new int[]{decryptedData[1], decryptedData[0]});

        // check token
        int receivedUserId = ((decryptedData[7] & 0xFF) << 24)
                | ((decryptedData[6] & 0xFF) << 16)
                | ((decryptedData[5] & 0xFF) << 8)
                | (decryptedData[4] & 0xFF);
        logger.log(TAG, LogLevel.DEBUG, "processOpenAckBeaconV1: before receivedBluetoothUserId check");

        if (receivedUserId != credential.getTimestamp()) {
            logger.log(TAG, LogLevel.DEBUG, "processOpenAckBeaconV1: receivedBluetoothUserId check failed: receivedBluetoothUserId: " + receivedUserId + ", device.getCredentialId(): " + credential.getTimestamp());
            return;
        } else {
            logger.log(TAG, LogLevel.DEBUG, "processOpenAckBeaconV1: after receivedBluetoothUserId check");
        }

        long receivedTimestamp = (((long) (decryptedData[15] & 0xFF)) << 24)
                | (((long) decryptedData[14] & 0xFF) << 16)
                | (((long) decryptedData[13] & 0xFF) << 8)
                | (((long) decryptedData[12] & 0xFF));
        final int nack = decryptedData[9] & 0xFF;
        byte rssiTx = decryptedData[10];     // Rssi to calibrate tx
        final byte rssiTxChannel = decryptedData[11];
        // check challenge
        logger.log(TAG, LogLevel.DEBUG, "processOpenAckBeaconV1: before challenge check: last challengeId: " + state.getSample().getPrevious() + ", current challengeId: " + state.getSample().getCurrent());
        if (state.getSample().getPrevious() != state.getSample().getCurrent()) {
            state.setRetryCount(decryptedData[10]);
            if (nack == 0) {
                logger.log(TAG, LogLevel.DEBUG, "processOpenAckBeaconV1: Door Opened with open response, for rssi: " + decryptedData[10] + "rssi ch:" + decryptedData[11]);
            } else {
                logger.log(TAG, LogLevel.ERROR, "processOpenAckBeaconV1: Access denied with nack: " + decryptedData[9]);
            }
            handler.removeCallbacks(unlockAckTimeoutTask);
            this.state = 0;
            if (nack == 0) {

                // requestedAt is the time in milliseconds from request creation to the ack, or
                // null when no request is active; the ack is logged either way.
                Long requestedAt = null;
                if (unlockRequest != null) {
                    requestedAt = (System.currentTimeMillis() - unlockRequest.getCreatedAt());
                }
                accessLog.sendEventAsync(credential.getName(), credential.getTimestamp(), receivedTimestamp, decryptedData[8] & 0xFF, "open_button", rssiTx, rssi, requestedAt, 0, (int) rssiTxChannel);
            }
            //Send success callback
            if (unlockRequest != null && credential.equals(unlockRequest.getCredential())) {
                if (nack == 0) {
                    unlockRequest.getListener().onAccessGranted(credential.getModel(),
                            credential.getSerialNumber(), decryptedData[8] );
                } else {
                    String errorMessage = getErrorMessage(nack);
                    unlockRequest.getListener().onFailure(new RenviniaACServiceException(ErrorCodes.DEVICE_DENIED_ACCESS,
                            "Device denied access",
                            new JSONObject(new HashMap<String, String>() {{
                                put("deviceSerialNumber", credential.getName());
                                put("accessPointId", credential.getModel());
                            }}), new RenviniaACServiceException("DeviceDeniedAccessError", nack, errorMessage,
                            new JSONObject(new HashMap<String, String>() {{
                                put("deviceSerialNumber", credential.getName());
                                put("accessPointId", credential.getModel());
                            }}))));
                }
            }
            unlockRequest = null;
        }

    }

    /**
     * Open ack for the channel variant. There is no nack byte check, so a new challenge always
     * counts as success. Byte 8 is the channel: it goes into the event and is also passed to the
     * listener as the type.
     */
    private void handleOpenAckBeaconWithChannelV1(DeviceRecord credential, byte[] data, Integer rssi) {
        ScanSession state = deviceStates.get(credential.getAddress());
        byte[] decryptedData = decryptPacket(Arrays.copyOfRange(data, 8, 24), HexUtils.fromHex(credential.getFirmwareVersion()));
        applyChallenge(state, decryptedData[0], decryptedData[2], decryptedData[3], decryptedData[1]);
        logger.log(TAG, LogLevel.DEBUG, "processOpenAckBeaconWithChannelV1: decrypted packet: " + HexUtils.toHex(decryptedData));
        state.setScanRanges(new int[]{decryptedData[1], decryptedData[0]});

        // check token
        int receivedUserId = ((decryptedData[7] & 0xFF) << 24)
                | ((decryptedData[6] & 0xFF) << 16)
                | ((decryptedData[5] & 0xFF) << 8)
                | (decryptedData[4] & 0xFF);
        if (receivedUserId != credential.getTimestamp()) {
            logger.log(TAG, LogLevel.DEBUG, "processOpenAckBeaconWithChannelV1: receivedBluetoothUserId check failed: receivedBluetoothUserId: " + receivedUserId + ", device.getCredentialId(): " + credential.getTimestamp());
            return;
        } else {
            logger.log(TAG, LogLevel.DEBUG, "processOpenAckBeaconWithChannelV1: after receivedBluetoothUserId check");
        }

        long receivedTimestamp = (((long) (decryptedData[15] & 0xFF)) << 24)
                | (((long) decryptedData[14] & 0xFF) << 16)
                | (((long) decryptedData[13] & 0xFF) << 8)
                | (((long) decryptedData[12] & 0xFF));
        final int channel = decryptedData[8] & 0xFF;
        final byte rssiTx = decryptedData[10];     // Rssi to calibrate tx
        final byte rssiTxChannel = decryptedData[11];
        // check challenge
        logger.log(TAG, LogLevel.DEBUG, "processOpenAckBeaconWithChannelV1: before challenge check: last challengeId: " + state.getSample().getPrevious() + ", current challengeId: " + state.getSample().getCurrent());
        if (state.getSample().getPrevious() != state.getSample().getCurrent()) {
            state.setRetryCount(decryptedData[10]);
            logger.log(TAG, LogLevel.DEBUG, "processOpenAckBeaconWithChannelV1: Door Opened with open response, for rssi: " + decryptedData[10] + "rssi ch:" + decryptedData[11]);
            handler.removeCallbacks(unlockAckTimeoutTask);
            this.state = 0;

            Long requestedAt = null;
            if (unlockRequest != null) {
                requestedAt = (System.currentTimeMillis() - unlockRequest.getCreatedAt());
            }
            accessLog.sendEventAsync(credential.getName(), credential.getTimestamp(), receivedTimestamp, 0, "open_button", rssiTx, rssi, requestedAt, channel, (int) rssiTxChannel);

            //Send success callback
            if (unlockRequest != null && credential.equals(unlockRequest.getCredential())) {
                unlockRequest.getListener().onAccessGranted(credential.getModel(),
                        credential.getSerialNumber(), decryptedData[8] );
            }

            unlockRequest = null;
        }

    }

    /**
     * V1 proximity ack, handled like the tap ack but logged as "proximity".
     */
    private void handleProximityAckBeaconV1(DeviceRecord credential, byte[] data, Integer rssi) {
        ScanSession state = deviceStates.get(credential.getAddress());
        byte[] decryptedData = decryptPacket(Arrays.copyOfRange(data, 8, 24), HexUtils.fromHex(credential.getFirmwareVersion()));
        applyChallenge(state, decryptedData[0], decryptedData[2], decryptedData[3], decryptedData[1]);
        logger.log(TAG, LogLevel.DEBUG, "processProximityAckBeaconV1: decrypted packet: " + HexUtils.toHex(decryptedData));

        // check token
        int receivedUserId = ((decryptedData[7] & 0xFF) << 24)
                | ((decryptedData[6] & 0xFF) << 16)
                | ((decryptedData[5] & 0xFF) << 8)
                | (decryptedData[4] & 0xFF);

        if (receivedUserId != credential.getTimestamp()) {
            logger.log(TAG, LogLevel.DEBUG, "processProximityAckBeaconV1: receivedBluetoothUserId check failed: receivedBluetoothUserId: " + receivedUserId + ", device.getCredentialId(): " + credential.getTimestamp());
            return;
        } else {
            logger.log(TAG, LogLevel.DEBUG, "processProximityAckBeaconV1: after receivedBluetoothUserId check");
        }

        long receivedTimestamp = (((long) (decryptedData[15] & 0xFF)) << 24)
                | (((long) decryptedData[14] & 0xFF) << 16)
                | (((long) decryptedData[13] & 0xFF) << 8)
                | (((long) decryptedData[12] & 0xFF));
        final int nack = decryptedData[9] & 0xFF;
        byte rssiTx = decryptedData[10];     // Rssi to calibrate tx
        final byte rssiTxChannel = decryptedData[11];
        // check challenge
        boolean challengePass = state.getSample().getPrevious() != state.getSample().getCurrent();
        logger.log(TAG, LogLevel.DEBUG, "processProximityAckBeaconV1: before challenge check: last challengeId: " + state.getSample().getPrevious() + ", current challengeId: " + state.getSample().getCurrent());
        if (challengePass) {
            state.setRetryCount(decryptedData[10]);
            // report each acknowledgement timestamp only once
            boolean eventSentRecently;
            Long lastEventTime = lastProximityTimes.get(credential.getAddress());
            eventSentRecently = lastEventTime != null && receivedTimestamp == lastEventTime;
            lastProximityTimes.put(credential.getAddress(), receivedTimestamp);

            if (!eventSentRecently) {
                if (nack == 0) {
                    logger.log(TAG, LogLevel.DEBUG, "processProximityAckBeaconV1: Door Opened with proximity response, for rssi: " + decryptedData[10] + "rssi ch:" + decryptedData[11]);
                } else {
                    logger.log(TAG, LogLevel.ERROR, "processProximityAckBeaconV1: Access denied with nack: " + decryptedData[9]);
                }
                if (nack == 0) {
                    accessLog.sendEventAsync(credential.getName(), credential.getTimestamp(), receivedTimestamp, 0, "proximity", rssiTx, rssi, null, 0, (int) rssiTxChannel);
                }
                boolean isSuccess = nack == 0;
                if(isSuccess && accessListener != null) {
                    accessListener.onAccessGranted(credential.getModel(), credential.getSerialNumber());
                }

                DoorRequest request = findPendingUnlock(credential);
                if (request != null) {
                    if(isSuccess){
                        request.getListener().onAccessGranted(
                                credential.getModel(),
                                credential.getSerialNumber(),
                                request.getType());
                    } else {
                        String errorMessage = getErrorMessage(nack);
                        request.getListener().onFailure(new RenviniaACServiceException(ErrorCodes.DEVICE_DENIED_ACCESS,
                                "Device denied access",
                                new JSONObject(new HashMap<String, String>() {{
                                    put("deviceSerialNumber", credential.getName());
                                    put("accessPointId", credential.getModel());
                                }}), new RenviniaACServiceException("DeviceDeniedAccessError", nack, errorMessage,
                                new JSONObject(new HashMap<String, String>() {{
                                    put("deviceSerialNumber", credential.getName());
                                    put("accessPointId", credential.getModel());
                                }}))));
                    }
                }
            }
        }
    }

    /**
     * Door-state ack. Bytes 8 and 9 go to the event log and to onDoorStateChanged unchanged, as
     * channel and nack. On a new challenge the door-state timeout is cancelled, state set idle and
     * the request cleared, whichever device it targeted.
     */
    private void handleSetDoorStateAckBeaconV1(DeviceRecord credential, byte[] data, Integer rssi) {
        ScanSession state = deviceStates.get(credential.getAddress());
        byte[] decryptedData = decryptPacket(Arrays.copyOfRange(data, 8, 24), HexUtils.fromHex(credential.getFirmwareVersion()));
        applyChallenge(state, decryptedData[0], decryptedData[2], decryptedData[3], decryptedData[1]);
        logger.log(TAG, LogLevel.DEBUG, "processSetDoorStateAckBeaconV1: decrypted packet: " + HexUtils.toHex(decryptedData));
        state.setScanRanges(new int[]{decryptedData[1], decryptedData[0]});

        // check token
        int receivedUserId = ((decryptedData[7] & 0xFF) << 24)
                | ((decryptedData[6] & 0xFF) << 16)
                | ((decryptedData[5] & 0xFF) << 8)
                | (decryptedData[4] & 0xFF);

        if (receivedUserId != credential.getTimestamp()) {
            logger.log(TAG, LogLevel.DEBUG, "processSetDoorStateAckBeaconV1: receivedBluetoothUserId check failed: receivedBluetoothUserId: " + receivedUserId + ", device.getCredentialId(): " + credential.getTimestamp());
            return;
        } else {
            logger.log(TAG, LogLevel.DEBUG, "processSetDoorStateAckBeaconV1: after receivedBluetoothUserId check");
        }

        long receivedTimestamp = (((long) (decryptedData[15] & 0xFF)) << 24)
                | (((long) decryptedData[14] & 0xFF) << 16)
                | (((long) decryptedData[13] & 0xFF) << 8)
                | (((long) decryptedData[12] & 0xFF));
        final int channel = decryptedData[8] & 0xFF;
        final int nack = decryptedData[9] & 0xFF;
        byte rssiTx = decryptedData[10];     // Rssi to calibrate tx
        final byte rssiTxChannel = decryptedData[11];
        // check challenge
        logger.log(TAG, LogLevel.DEBUG, "processSetDoorStateAckBeaconV1: before challenge check: last challengeId: " + state.getSample().getPrevious() + ", current challengeId: " + state.getSample().getCurrent());
        if (state.getSample().getPrevious() != state.getSample().getCurrent()) {
            state.setRetryCount(decryptedData[10]);
            logger.log(TAG, LogLevel.DEBUG, "processSetDoorStateAckBeaconV1: Door Opened with open response, for rssi: " + decryptedData[10] + "rssi ch:" + decryptedData[11]);
            handler.removeCallbacks(doorStateAckTimeoutTask);
            this.state = 0;

            Long requestedAt = null;
            if (setDoorStateRequest != null) {
                requestedAt = (System.currentTimeMillis() - setDoorStateRequest.getCreatedAt());
            }
            accessLog.sendAccessEventAsync(credential.getName(), credential.getTimestamp(), receivedTimestamp, nack, channel, rssiTx, rssi, requestedAt, 0, (int) rssiTxChannel);
            //Send success callback
            if (setDoorStateRequest != null && credential.equals(setDoorStateRequest.getCredential())) {
                setDoorStateRequest.getListener().onDoorStateChanged(credential.getModel(),
                        (byte) channel, (byte) nack);
            }

            setDoorStateRequest = null;
        }

    }

    /**
     * Door-state ack with channel. Byte 8 is the channel, and byte 9 packs two door states into
     * nibbles. The listener gets the new and old states, and the event log gets both plus the
     * channel. Otherwise handled like handleSetDoorStateAckBeaconV1.
     */
    private void handleSetDoorStateAckBeaconWithChannelV1(DeviceRecord credential, byte[] data, Integer rssi) {
        ScanSession state = deviceStates.get(credential.getAddress());
        byte[] decryptedData = decryptPacket(Arrays.copyOfRange(data, 8, 24), HexUtils.fromHex(credential.getFirmwareVersion()));
        applyChallenge(state, decryptedData[0], decryptedData[2], decryptedData[3], decryptedData[1]);
        logger.log(TAG, LogLevel.DEBUG, "processSetDoorStateAckBeaconWithChannelV1: decrypted packet: " + HexUtils.toHex(decryptedData));
        state.setScanRanges(new int[]{decryptedData[1], decryptedData[0]});

        // check token
        int receivedUserId = ((decryptedData[7] & 0xFF) << 24)
                | ((decryptedData[6] & 0xFF) << 16)
                | ((decryptedData[5] & 0xFF) << 8)
                | (decryptedData[4] & 0xFF);
        if (receivedUserId != credential.getTimestamp()) {
            logger.log(TAG, LogLevel.DEBUG, "processSetDoorStateAckBeaconWithChannelV1: receivedBluetoothUserId check failed: receivedBluetoothUserId: " + receivedUserId + ", device.getCredentialId(): " + credential.getTimestamp());
            return;
        } else {
            logger.log(TAG, LogLevel.DEBUG, "processSetDoorStateAckBeaconWithChannelV1: after receivedBluetoothUserId check");
        }

        long receivedTimestamp = (((long) (decryptedData[15] & 0xFF)) << 24)
                | (((long) decryptedData[14] & 0xFF) << 16)
                | (((long) decryptedData[13] & 0xFF) << 8)
                | (((long) decryptedData[12] & 0xFF));
        final int channel = decryptedData[8] & 0xFF;
        final int value2 = decryptedData[9] & 0xFF;
        // high nibble is the new state, low nibble the old one
        final int newDoorState = (value2 & 0xF0) >> 4;
        // Example: 0x21 gives new state 2 and old state 1.
        final int oldDoorState = value2 & 0x0F;
        logger.log(TAG, LogLevel.DEBUG, "newDoorState: " + newDoorState + ", oldDoorState: " + oldDoorState);
        final byte rssiTx = decryptedData[10];     // Rssi to calibrate tx
        final byte rssiTxChannel = decryptedData[11];
        // check challenge
        logger.log(TAG, LogLevel.DEBUG, "processSetDoorStateAckBeaconWithChannelV1: before challenge check: last challengeId: " + state.getSample().getPrevious() + ", current challengeId: " + state.getSample().getCurrent());
        if (state.getSample().getPrevious() != state.getSample().getCurrent()) {
            state.setRetryCount(decryptedData[10]);
            logger.log(TAG, LogLevel.DEBUG, "processSetDoorStateAckBeaconWithChannelV1: Door Opened with open response, for rssi: " + decryptedData[10] + "rssi ch:" + decryptedData[11]);
            handler.removeCallbacks(doorStateAckTimeoutTask);
            this.state = 0;

            Long requestedAt = null;
            if (setDoorStateRequest != null) {
                requestedAt = (System.currentTimeMillis() - setDoorStateRequest.getCreatedAt());
            }
            accessLog.sendAccessEventAsync(credential.getName(), credential.getTimestamp(), receivedTimestamp, oldDoorState, newDoorState, rssiTx, rssi, requestedAt, channel, (int) rssiTxChannel);

            //Send success callback
            if (setDoorStateRequest != null && credential.equals(setDoorStateRequest.getCredential())) {
                setDoorStateRequest.getListener().onDoorStateChanged(credential.getModel(),
                        (byte) newDoorState, (byte) oldDoorState);
            }

            setDoorStateRequest = null;
        }
    }

    /**
     * V1 calibration beacon, handled like the V0 one but with the 32-bit id. The offsets come from
     * the same byte pairs, 8 to 15.
     */
    private void handleCalibrationBeaconV1(DeviceRecord credential, byte[] data, Integer rssi) {
        ScanSession state = deviceStates.get(credential.getAddress());
        byte[] decryptedData = decryptPacket(Arrays.copyOfRange(data, 8, 24), HexUtils.fromHex(credential.getFirmwareVersion()));
        applyChallenge(state, decryptedData[0], decryptedData[2], decryptedData[3], decryptedData[1]);
        logger.log(TAG, LogLevel.DEBUG, "processCalibrationBeaconV1: decrypted packet: " + HexUtils.toHex(decryptedData));

        // check token
        int receivedUserId = ((decryptedData[7] & 0xFF) << 24)
                | ((decryptedData[6] & 0xFF) << 16)
                | ((decryptedData[5] & 0xFF) << 8)
                | (decryptedData[4] & 0xFF);

        if (receivedUserId != credential.getTimestamp()) {
            logger.log(TAG, LogLevel.DEBUG, "processCalibrationBeaconV1: receivedBluetoothUserId check failed: receivedBluetoothUserId: " + receivedUserId + ", device.getCredentialId(): " + credential.getTimestamp());
            return;
        } else {
            logger.log(TAG, LogLevel.DEBUG, "processCalibrationBeaconV1: after receivedBluetoothUserId check, got from " + credential.getAddress());
        }


        // check challenge
        logger.log(TAG, LogLevel.DEBUG, "processCalibrationBeaconV1: before challenge check: last challengeId: " + state.getSample().getPrevious() + ", current challengeId: " + state.getSample().getCurrent());
        if (calibrationRequest != null && credential.equals(calibrationRequest.getDevice())) {
            if (state.getSample().getCurrent() != state.getSample().getPrevious()) {
                ArrayList<Integer> rxOffsets = new ArrayList<>();
                ArrayList<Integer> txOffsets = new ArrayList<>();
                for (int i = 9; decryptedData.length >= i && i <= 15; i += 2) {
                    rxOffsets.add((int) decryptedData[i - 1]);
                    txOffsets.add((int) decryptedData[i]);
                }

                if (calibrationRequest.addSample(rssi, rxOffsets, txOffsets)) {
                    completeCalibration();
                }
            }
        }

    }

    /**
     * Only advances the challenge and sample, so the next outgoing frame echoes them. There is no
     * id check and no callback.
     */
    private void processProximityBeaconV1(DeviceRecord credential, byte[] data, Integer rssi) {
        ScanSession state = deviceStates.get(credential.getAddress());
        byte[] decryptedData = decryptPacket(Arrays.copyOfRange(data, 8, 24), HexUtils.fromHex(credential.getFirmwareVersion()));
        applyChallenge(state, decryptedData[0], decryptedData[2], decryptedData[3], decryptedData[1]);
        logger.log(TAG, LogLevel.DEBUG, "processProximityBeaconV1: decrypted packet: " + HexUtils.toHex(decryptedData));
    }

}
