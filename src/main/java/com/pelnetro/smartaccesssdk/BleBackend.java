/*
 * Connects a BLE scanner, one access-logic worker thread and two advertiser worker threads through
 * blocking queues. Scan results from the scanner callback go into scanResults. That queue, both
 * advertise queues, the shared device list and a status sink are handed to one AccessLogicMachine,
 * and each AdvertiseMachine thread gets one advertise queue. Private shared preferences store
 * whether a scan was requested, the calibration as JSON, whether advertising is supported and the
 * background-access flag. Door and calibration calls check Bluetooth and permissions first, then
 * delegate to the access logic and repost its callbacks to the main thread.
 */
package com.pelnetro.smartaccesssdk;

import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.LiveData;

import com.google.gson.Gson;
import com.pelnetro.smartaccesssdk.errors.ErrorCodes;
import com.pelnetro.smartaccesssdk.errors.RenviniaACServiceException;

import bluetooth.device.AdvertiseRequest;
import bluetooth.device.DeviceRecord;
import bluetooth.device.RssiCalibration;

import app.accessconfig.AccessDeniedDescription;
import app.accessconfig.CalibrationSettings;
import app.accessconfig.CommonAccessPointSettings;
import app.accessconfig.TimeoutSettings;

import app.util.BluetoothUtils;
import app.util.HexUtils;

import logging.LogLevel;
import logging.Logger2;

import callbacks.AttendanceCallback;
import callbacks.DoorCallback;
import callbacks.DoorStateCallback;
import callbacks.SuccessCallback;

import api.ScheduleManager;

import model.ScannedDevice;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONException;
import org.json.JSONObject;

class BleBackend {
    //Data to perform scan and analyze detections..
    private LinkedBlockingQueue<ScanResult> scanResults = new LinkedBlockingQueue<>();
    /**
     * Each advertise queue belongs to one AdvertiseMachine thread, and both are passed to the
     * access logic.
     */
    private LinkedBlockingQueue<AdvertiseRequest> advertiseQueue = new LinkedBlockingQueue<>();
    private LinkedBlockingQueue<AdvertiseRequest> advertiseQueue2 = new LinkedBlockingQueue<>();

    //For Advertising
    private Thread advertiserThread, advertiserThread2;

    //Scanner
    private BleScanner scanner;

    //Access
    private DeviceList devices = new DeviceList();
    /**
     * These flags record the last start or stop call, not whether a thread is still alive. A start
     * method only builds a new thread while its flag is false, and a stop method resets the flag
     * without waiting for the thread to end.
     */
    private boolean advertiserRunning = false, advertiser2Running = false, accessLogicRunning = false;
    private Thread accessLogicThread;
    private AccessLogicMachine accessLogic;
    /**
     * The settings and listener are cached in volatile fields. onAccessLogicError runs on the
     * failing worker thread and uses them to configure the replacement AccessLogicMachine.
     */
    private volatile CalibrationSettings calibrationSettings;
    private volatile CommonAccessPointSettings rssiSettings;
    private volatile TimeoutSettings proximitySettings;
    private volatile DoorCallback accessListener;
    private volatile List<AccessDeniedDescription> errorMessages;

    /**
     * The cache is built on the same DeviceList instance that the access logic receives.
     * updateDevices edits that instance in place, so both see the new contents.
     */
    private DeviceStatusCache statusCache;

    //General
    private final String prefsName = "com.pelnetro.smartaccesssdk.bleDataStorage";
    private final String calibrationKey = "CALIBRATION_RESULT";
    private final String scanRunningKey = "SCAN_SERVICE_RUNNING";
    private final String advertisementSupportedKey = "ADVERTISEMENT_SUPPORTED";
    private final String backgroundAccessKey = "BACKGROUND_ACCESS_ENABLED";
    private Context context;
    private EventReporter reporter;
    private ScheduleManager scheduleChecker;
    private Logger2 logger;
    /**
     * Holds 0, or the time in milliseconds of a first NO_DEVICES_NEARBY failure that is still
     * waiting for a second one; see handleNoDeviceAvailable.
     */
    private long lastNoDeviceTime;

    /**
     * Posts every result delivered to an app callback onto the main looper, so callers never
     * receive it on a worker thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    BleBackend(
            Context context,
            EventReporter reporter,
            ScheduleManager scheduleChecker,
            Logger2 logger) {
        // The application context is kept so that this long-lived backend does not retain a
        // caller's Activity.
        this.context = context.getApplicationContext();

        this.reporter = reporter;
        this.scheduleChecker = scheduleChecker;
        this.logger = logger;

        // Built before the worker starts, so a status update that arrives early already finds the
        // cache set.
        statusCache = new DeviceStatusCache(devices);

        initScanner();
        startAccessLogicThread();
        // Both advertisers start even before any devices are known. A later updateDevices call
        // with an empty list stops them.
        startAdvertiserThread();

        // The stored advertisement flag is refreshed only while Bluetooth is on, because otherwise
        // the check would give no useful answer. With Bluetooth off, the previously stored value
        // stays.
        if(BluetoothUtils.isBluetoothEnabled()) {
            context.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
                    .edit().putBoolean(advertisementSupportedKey, BluetoothUtils.hasBleAdvertiser()).apply();
        }
    }

    private void initScanner() {
        scanner = new BleScanner(context);
        // When the background-access key was never written, it defaults to true, so scanning is
        // enabled.
        scanner.setScanEnabled(isBackgroundAccessEnabled());
        scanner.externalCallback = new ScanCallback() {
            @Override
            public void onBatchScanResults(List<ScanResult> results) {
                // Batch results are only logged and never queued, so the access logic never sees
                // them.
                logger.log("BleScanService", LogLevel.ERROR, "UNEXPECTED BATCH SCANNED: count" + results.size());
            }

            @Override
            public void onScanFailed(int errorCode) {
                logger.log("BleScanService", LogLevel.ERROR, "Scan Failure error code: " + errorCode);
                // The failure is reported with its error code converted to a string.
                reporter.sendAsyncRecord("error", "scanner", 1, new JSONObject(new HashMap<String, String>() {{
                    put("errorCode", String.valueOf(errorCode));
                }}));
            }

            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                logger.log("BleScanService", LogLevel.VERBOSE, "RX: Device: " + result.getDevice().getAddress() +
                        " Rssi: " + result.getRssi() + " Raw data: " +
                        HexUtils.toHex(result.getScanRecord() == null ? new byte[0] : result.getScanRecord().getBytes()));
                // add on an unbounded LinkedBlockingQueue does not block, so the binder callback
                // returns at once and results wait for the access logic.
                scanResults.add(result);
            }
        };
        scanner.logger = logger;

        //Restart scan if required
        if (context.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
                .getBoolean(scanRunningKey, false)) {
            // If a previous session left the scan request stored, the scan restarts 100 ms later
            // on the main looper without the app asking again.
            mainHandler.postDelayed(scanner::start, 100);
        }
    }

    private void startAccessLogicThread() {
        logger.log(getClass().getSimpleName(), LogLevel.INFO, "startAccessLogicThread");
        // A second call while the flag is true only logs, so the uncaught-exception restart path
        // must call stopAccessLogicThread first.
        if (accessLogicRunning == false) {
            accessLogic = new AccessLogicMachine(
                    context, scanResults, advertiseQueue, advertiseQueue2, devices, reporter, scheduleChecker, logger,
                    new AccessLogicMachine.CalibrationProvider() {
                        @Override
                        public RssiCalibration getCalibration() {
                            String calibrationJson = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
                                    .getString(calibrationKey, null);
                            return calibrationJson == null ? null : new Gson().fromJson(calibrationJson, RssiCalibration.class);
                        }

                        @Override
                        public void setCalibration(RssiCalibration calibration) {
                            String calibrationJson = new Gson().toJson(calibration);
                            context.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
                                    .edit().putString(calibrationKey, calibrationJson).apply();
                        }
                    },
                    (device, session) -> {
                        statusCache.updateStatus(device, session);
                    }
            );

            accessLogicThread = new Thread(accessLogic);
            // If the worker throws an uncaught exception, it is replaced by a new machine on a new
            // thread instead of the access logic simply stopping.
            accessLogicThread.setUncaughtExceptionHandler(this::onAccessLogicError);
            accessLogicThread.start();
        }
        accessLogicRunning = true;
    }

    private void startAdvertiserThread() {
        logger.log(getClass().getSimpleName(), LogLevel.INFO, "startAdvertiserThread");
        if (advertiserRunning == false) {
            advertiserThread = new Thread(new AdvertiseMachine(advertiseQueue, logger, reporter, context));
            advertiserThread.setUncaughtExceptionHandler(this::onAdvertiserError);
            advertiserThread.start();
        }
        advertiserRunning = true;

        // The second advertiser always follows the first, and stopAdvertiserThread likewise stops
        // both.
        startAdvertiserThread2();
    }

    private void startAdvertiserThread2() {
        logger.log(getClass().getSimpleName(), LogLevel.INFO, "startAdvertiserThread2");
        if (advertiser2Running == false) {
            advertiserThread2 = new Thread(new AdvertiseMachine(advertiseQueue2, logger, reporter, context));
            advertiserThread2.setUncaughtExceptionHandler(this::onAdvertiser2Error);
            advertiserThread2.start();
        }
        advertiser2Running = true;
    }

    private void stopAccessLogicThread() {
        logger.log(getClass().getSimpleName(), LogLevel.INFO, "stopAccessLogicThread");

        if (accessLogicRunning) {
            // interrupt only asks the thread to stop. The flag is cleared right away, so a
            // following start builds a new thread even if the old one is still ending.
            accessLogicThread.interrupt();
        }
        accessLogicRunning = false;
    }

    private void stopAdvertiserThread() {
        logger.log(getClass().getSimpleName(), LogLevel.INFO, "stopAdvertiserThread");

        if (advertiserRunning) {
            advertiserThread.interrupt();
        }
        advertiserRunning = false;

        stopAdvertiserThread2();
    }

    private void stopAdvertiserThread2() {
        logger.log(getClass().getSimpleName(), LogLevel.INFO, "stopAdvertiserThread2");
        if (advertiser2Running) {
            advertiserThread2.interrupt();
        }
        advertiser2Running = false;
    }

    /**
     * Checks run in order: Bluetooth on, then the nearby permission on Android 12 and later, then
     * location permission and the network location provider only when isAndroid6To10 holds. On
     * other versions the early return skips both location checks.
     */
    private void checkRequirements() {
        try {
            if (!BluetoothUtils.isBluetoothEnabled())
                throw new RenviniaACServiceException(ErrorCodes.BLUETOOTH_OFF, "Bluetooth is turned off", null);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                    !BluetoothUtils.hasBluetoothPermissions(context))
                throw new RenviniaACServiceException(ErrorCodes.BLUETOOTH_NEARBY_PERMISSION_DENIED, "Bluetooth Nearby permission not granted", null);
            if (!BluetoothUtils.isAndroid6To10()) return;
            if (!BluetoothUtils.hasLocationPermission(context))
                throw new RenviniaACServiceException(ErrorCodes.LOCATION_PERMISSION_DENIED, "Location permission not granted", null);
            if (!BluetoothUtils.isNetworkProviderEnabled(context))
                throw new RenviniaACServiceException(ErrorCodes.LOCATION_SERVICE_OFF, "Location turned off or network mode is disabled. Change to battery saving or high accuracy to enable network mode", null);
        } catch (Exception e) {
            logger.log(getClass().getSimpleName(), LogLevel.ERROR, "checkRequirements: " + e.getMessage());
            // The method declares no throws clause, so any exception rethrown here must be
            // unchecked. Precise rethrow keeps its type, so callers can catch
            // RenviniaACServiceException.
            throw e;
        }
    }

    /**
     * Runs on the dying worker thread. Stopping first resets the flag so that
     * startAccessLogicThread really builds a new machine with the same queues and device list. The
     * new instance starts with no settings, so each cached value that is not null is pushed into
     * it again.
     */
    private void onAccessLogicError(Thread thread, Throwable ex) {
        logger.log(getClass().getSimpleName(), LogLevel.ERROR,
                "accessLogicServiceThread : " + Arrays.toString(ex.getStackTrace()));
        stopAccessLogicThread();
        startAccessLogicThread();
        if (calibrationSettings != null) accessLogic.setCalibrationSettings(calibrationSettings);
        if (rssiSettings != null) accessLogic.setRssiSettings(rssiSettings);
        if (proximitySettings != null) accessLogic.setProximitySettings(proximitySettings);
        if (accessListener != null) accessLogic.setAccessListener(accessListener);
        if (errorMessages != null) accessLogic.setErrorMessages(errorMessages);
    }

    /**
     * A failure of the first advertiser also restarts the second, because stop and start act on
     * both.
     */
    private void onAdvertiserError(Thread thread, Throwable ex) {
        logger.log(getClass().getSimpleName(), LogLevel.ERROR,
                "advertiserThread : " + Arrays.toString(ex.getStackTrace()));
        stopAdvertiserThread();
        startAdvertiserThread();
    }

    private void onAdvertiser2Error(Thread thread, Throwable ex) {
        logger.log(getClass().getSimpleName(), LogLevel.ERROR,
                "advertiserThread2 : " + Arrays.toString(ex.getStackTrace()));
        stopAdvertiserThread2();
        startAdvertiserThread2();
    }
    /**
     * Restarts the scan on the second NO_DEVICES_NEARBY failure within 10 000 ms, and only if a
     * scan was requested. Example: a failure at t=0 stores 0. A second at t=4000 gives 4000 <
     * 10000, so the timer resets and the scan restarts. A third at t=20000 starts a new window.
     * The initial 0 makes the first difference huge, so a lone failure never triggers a restart.
     */
    private void handleNoDeviceAvailable() {
        if (System.currentTimeMillis() - lastNoDeviceTime < 10000) {
            //Restarting scanner for the second time.
            lastNoDeviceTime = 0;
            if (context.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
                    .getBoolean(scanRunningKey, false)) {
                logger.log(getClass().getSimpleName(), LogLevel.WARN,"Received consecutive no device available exception. Requesting start scan");
                scanner.start();
            }
        } else {
            lastNoDeviceTime = System.currentTimeMillis();
        }
    }

    /*
    ########################################################################
    Public APIs
     */

    boolean isAdvertisementSupported() {
        if(BluetoothUtils.isBluetoothEnabled()) {
            context.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
                    .edit().putBoolean(advertisementSupportedKey, BluetoothUtils.hasBleAdvertiser()).apply();
            return BluetoothUtils.hasBleAdvertiser();
        }
        return context.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
                .getBoolean(advertisementSupportedKey, false);
    }

    void clearCalibration() {
        context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit()
                .remove(calibrationKey).apply();
        // Removes both the stored copy and the calibration held by the current machine, so that
        // neither isCalibrated nor the machine keeps the old values.
        accessLogic.clearCalibration();
    }

    void startScanning() {
        logger.log(getClass().getSimpleName(), LogLevel.INFO, "App requested start scanning");
        // The scan is started and the request stored before checkRequirements runs. A failed check
        // therefore throws to the caller with the request still recorded, and the advertisement
        // flag below is not refreshed.
        scanner.start();
        context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit()
                .putBoolean(scanRunningKey, true).apply();

        checkRequirements();

        context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit()
                .putBoolean(advertisementSupportedKey, BluetoothUtils.hasBleAdvertiser()).apply();
    }

    void stopScanning() {
        logger.log(getClass().getSimpleName(), LogLevel.INFO, "App requested stop scanning");
        scanner.stop();
        context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit()
                .putBoolean(scanRunningKey, false).apply();

        // Stopping also empties the status cache, so observers of getDeviceStatuses see no
        // devices.
        statusCache.clearStatus();
    }

    /** Stops the scan but keeps it requested, so resume (or a restart) starts it again. */
    void pause() {
        // The stored request is left untouched, which is what lets resume or a later restart start
        // the scan again.
        scanner.stop();
    }

    void resume() {
        // Resumes only if startScanning was called more recently than stopScanning.
        if (context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).getBoolean(scanRunningKey, false)) {
            scanner.start();
        }
    }

    /** Bluetooth on and the permissions and location settings the scan needs in place. */
    boolean isReady() {
        try {
            checkRequirements();
            return true;
        } catch (Exception e) {
            // Any failed check becomes false, and the reason for it is discarded.
            return false;
        }
    }

    boolean isScanning() {
        // The flag is static on BleScanner, so it is shared by every scanner instance rather than
        // belonging to this one.
        return BleScanner.scanRunning;
    }

    void cancelCalibration() {
        accessLogic.cancelCalibration();
    }

    boolean isCalibrating() {
        return accessLogic.isCalibrating();
    }

    void updateDevices(DeviceList deviceList) {
        // The list is refilled in place rather than replaced, because the access logic and the
        // status cache hold this same instance.
        devices.clear();
        devices.addAll(deviceList);
        logger.log(getClass().getSimpleName(), LogLevel.DEBUG, "Devices updated. Count = " + devices.size());

        // An empty list stops both advertisers. A non-empty one starts them, which does nothing if
        // they are already running.
        if(devices.size() == 0) {
            //Advertiser is unnecessary.
            stopAdvertiserThread();
        }
        else {
            //Start if not started.
            startAdvertiserThread();
        }
    }

    /**
     * Only a RenviniaACServiceException is reported and then passed to the callback on the calling
     * thread. Results from the machine are instead posted to the main thread.
     */
    void startCalibration(DeviceRecord device, SuccessCallback callback) {
        try {
            checkRequirements();
            if (!isAdvertisementSupported())
                throw new RuntimeException("Phone doesn't support calibration");
            // Only RenviniaACServiceException is reported and passed to the callback. These two
            // RuntimeExceptions propagate to the caller.
            if (device.isScannable())
                throw new RuntimeException("Device doesn't support calibration");
        } catch (RenviniaACServiceException exception) {
            try {
                JSONObject additional = new JSONObject();
                additional.put("version", 2);
                additional.put("additionalInfo", exception.getMessage());
                // The report labels the method "openButton" even though the failure comes from
                // calibration.
                additional.put("method", "openButton");
                additional.put("error", exception.toJson());
                additional.put("deviceSerialNumber", device.getName());
                reporter.sendAsyncRecord("error", "calibration", 1, additional);
            } catch (JSONException ignored) {
            }
            callback.onFailure(exception);
            return;
        }

        // Calibration needs live scan results. If no scan is running, the call fails with
        // DEVICE_NOT_FOUND before reaching the access logic.
        if (!BleScanner.scanRunning) {
            RenviniaACServiceException exception = new RenviniaACServiceException(ErrorCodes.DEVICE_NOT_FOUND, "Requested device not scanned recently", null);
            try {
                JSONObject additional = new JSONObject();
                additional.put("version", 2);
                additional.put("additionalInfo", exception.getMessage());
                additional.put("method", "scanService");
                additional.put("error", exception.toJson());
                additional.put("deviceSerialNumber", device.getName());
                reporter.sendAsyncRecord("error", "calibration", 1, additional);
            } catch (JSONException ignored) {}
            callback.onFailure(exception);
            return;
        }

        accessLogic.startCalibration(device, new SuccessCallback() {
            @Override
            public void onFailure(Exception exception) {
                mainHandler.post(() -> callback.onFailure(exception));
            }

            @Override
            public void onSuccess() {
                mainHandler.post(callback::onSuccess);
            }
        });
    }

    /**
     * Each setter caches its value before forwarding it. That way a restarted machine in
     * onAccessLogicError gets the latest value.
     */
    void setCalibrationSettings(CalibrationSettings calibrationSettings) {
        this.calibrationSettings = calibrationSettings;
        accessLogic.setCalibrationSettings(calibrationSettings);
    }

    void setRssiSettings(CommonAccessPointSettings rssiSetting) {
        this.rssiSettings = rssiSetting;
        accessLogic.setRssiSettings(rssiSetting);
    }

    void setProximitySettings(TimeoutSettings proximitySetting) {
        this.proximitySettings = proximitySetting;
        accessLogic.setProximitySettings(proximitySetting);
    }

    void setAccessListener(DoorCallback callback) {
        this.accessListener = callback;
        accessLogic.setAccessListener(callback);
    }

    void setErrorMessages(List<AccessDeniedDescription> millirecErrors) {
        this.errorMessages = millirecErrors;
        accessLogic.setErrorMessages(millirecErrors);
    }

    /**
     * A failed requirements check is reported with an empty serial number and passed straight to
     * the callback. Otherwise the request goes to the access logic, and its callbacks are reposted
     * to the main thread.
     */
    void setDoorState(List<DeviceRecord> millireqDevices, byte doorState, DoorStateCallback callback, boolean needCalibration, Integer serialStartsWith) {
        try {
            checkRequirements();
        } catch (RenviniaACServiceException exception) {
            reporter.sendAsyncRecord("error", "access", 1, new JSONObject(new HashMap<String, Object>() {{
                put("version", 2);
                put("method", "setDoorState");
                put("error", exception.toJson());
                put("deviceSerialNumber", "");
            }}));
            callback.onFailure(exception);
            return;
        }
        accessLogic.requestSetDoorState(millireqDevices, doorState, new DoorStateCallback() {
            @Override
            public void onDoorStateChanged(String deviceId, byte newState, byte lockState) {
                mainHandler.post(() -> callback.onDoorStateChanged(deviceId, newState, lockState));
            }

            @Override
            public void onFailure(Exception error) {
                mainHandler.post(() -> callback.onFailure(error));
                // handleNoDeviceAvailable runs on whatever thread delivers this failure, not on
                // the main thread. Only the app callback is posted.
                if (error instanceof RenviniaACServiceException) {
                    RenviniaACServiceException ex = (RenviniaACServiceException) error;
                    if (ErrorCodes.find(ex.getDomain(), ex.getCode()) == ErrorCodes.NO_DEVICES_NEARBY) handleNoDeviceAvailable();
                }
            }
        }, needCalibration, serialStartsWith);
    }

    /**
     * The devices parameter shadows the field, so requestOpenButton receives the caller's list and
     * not the backend's device list.
     */
    void openDoor(List<DeviceRecord> devices, byte accessType, AttendanceCallback callback, boolean needCalibration, Integer serialStartsWith) {
        try {
            checkRequirements();
        } catch (RenviniaACServiceException exception) {
            reporter.sendAsyncRecord("error", "access", 1, new JSONObject(new HashMap<String, Object>() {{
                put("version", 2);
                put("method", "openButton");
                put("error", exception.toJson());
                put("deviceSerialNumber", "");
            }}));
            callback.onFailure(exception);
            return;
        }

        accessLogic.requestOpenButton(devices, accessType, new AttendanceCallback() {
            @Override
            public void onAccessGranted(String deviceId, String userId, byte flag) {
                mainHandler.post(() -> callback.onAccessGranted(deviceId, userId, flag));
            }

            @Override
            public void onDeviceFound(String deviceId, String userId) {
                mainHandler.post(() -> callback.onDeviceFound(deviceId, userId));
            }

            @Override
            public void onFailure(Exception error) {
                mainHandler.post(() -> callback.onFailure(error));
                if (error instanceof RenviniaACServiceException) {
                    RenviniaACServiceException ex = (RenviniaACServiceException) error;
                    // A NO_DEVICES_NEARBY failure counts toward the restart rule in
                    // handleNoDeviceAvailable, just as in setDoorState.
                    if (ErrorCodes.find(ex.getDomain(), ex.getCode()) == ErrorCodes.NO_DEVICES_NEARBY) handleNoDeviceAvailable();
                }
            }
        }, needCalibration, serialStartsWith);
    }

    boolean isBackgroundAccessEnabled() { //getter
        // This method reads the key but never writes it, and it defaults to true when unset.
        return context.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
                .getBoolean(backgroundAccessKey, true);
    }

    //Getters
    LiveData<List<ScannedDevice>> getDeviceStatuses() {
        return statusCache.getStatusLiveData();
    }
    boolean isCalibrated() {
        // Tests only whether the key exists. A stored value that fails to parse still counts as
        // calibrated.
        return context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).contains(calibrationKey);
    }
}
