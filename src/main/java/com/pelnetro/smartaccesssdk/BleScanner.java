/*
 * Runs Bluetooth LE scanning for the SDK and decides when a scan may run from the foreground
 * state, the enabled flag and the device requirements. start() registers a broadcast receiver and
 * a foreground observer, and any event they see leads to tryScan(). tryScan() checks permissions
 * and settings, then calls startScan(), which builds the filters and settings, starts the platform
 * scan and schedules restarts on three main-looper handlers. stopScan() and stop() undo this.
 * Results reach externalCallback through a wrapper that first records timing statics.
 * setScanEnabled() and start() also start or stop BleScanService, which runs only while the
 * scanner is started and scanning is enabled.
 */
package com.pelnetro.smartaccesssdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;

import com.pelnetro.smartaccesssdk.errors.ErrorCodes;
import com.pelnetro.smartaccesssdk.errors.RenviniaACServiceException;

import logging.LogLevel;

import logging.Logger2;

import app.util.BleUuids;

import app.util.BluetoothUtils;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

class BleScanner {

    private Context context = null;

    /**
     * Passed to ScanSettings on every start. It is private and is not reassigned anywhere in this
     * class.
     */
    private int scanMode = ScanSettings.SCAN_MODE_LOW_LATENCY;
    /**
     * When true, scanning continues while the app is in the background and the scan service may
     * run. When false, scanning needs the app in the foreground.
     */
    private boolean scanEnabled;
    /**
     * Guards against registering the receiver and observer twice, since start() can be called
     * again without stop().
     */
    private boolean receiverRegistered;
    private boolean started;

    private ScanCallback scanCallback = null;
    /**
     * Static, so all instances share it. startScan() sets it to true on every call, including
     * calls made while a scan is already running. Only stopScan() clears it.
     */
    static boolean scanRunning = false;
    /**
     * Gets each callback after the wrapper's own bookkeeping. While it is null, results are still
     * timed but are dropped.
     */
    ScanCallback externalCallback = null;

    Logger2 logger = null;

    //region TIME
    private final Handler startHandler = new android.os.Handler(Looper.getMainLooper());
    /**
     * Holds only pending restartScan posts, so clearing it cancels scheduled restarts without
     * touching the delayed start or stop.
     */
    private final Handler restartHandler = new Handler(Looper.getMainLooper());
    /**
     * Used only for the delayed background stop in onForegroundChanged.
     */
    private final Handler stopHandler = new Handler(Looper.getMainLooper());
    /**
     * A value of 0 means there was no recent successful start. startScan() then restarts at once
     * instead of waiting 7 s.
     */
    private long lastScanStartTime;

    /**
     * Set once, by the first result after it is null. This class never resets it.
     */
    static Long firstScanResultTime;
    static Long firstForegroundScanTime;
    //endregion

    //region Events
    private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        // Registered for Bluetooth state and location mode changes. Every event, whatever its
        // action, ends in tryScan(), which re-runs the requirement checks.
        @Override
        public void onReceive(Context context, Intent intent) {
            logger.log("BleScanService", LogLevel.INFO,"Event detected: "+intent.toUri(0));
            final String action = intent.getAction();

            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                // Both extras default to ERROR when missing and are used only for the log line.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                final int previousState = intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, BluetoothAdapter.ERROR);
                logger.log("BleScanService", LogLevel.INFO,"Bluetooth state changed: " + BluetoothUtils.stateName(previousState) + " to " + BluetoothUtils.stateName(state));
            }

            tryScan();
        }
    };

    /**
     * Kept in a field so that addObserver and removeObserver get the same object, which lets the
     * removal match.
     */
    private final Observer foregroundObserver = this::onForegroundChanged;

    private void onForegroundChanged(Observable o, Object arg) {
        // Cancels a stop that is still pending, so returning to the foreground within 10 s keeps
        // the scan alive.
        stopHandler.removeCallbacksAndMessages(null);
        if (SmartAccessSdk.getInstance(context).getForegroundManager().isForeground()) {
            // Cleared so the next result seen in the foreground records a fresh time.
            firstForegroundScanTime = null;
            tryScan();
        }
        // In the background with scanning disabled, the scan stops after 10 000 ms. If scanEnabled
        // is true, it keeps running.
        if (!SmartAccessSdk.getInstance(context).getForegroundManager().isForeground() && !scanEnabled)
            stopHandler.postDelayed(this::stopScan, 10000);
    }
    //endregion

    //region Init

    BleScanner(Context context) {
        this.context = context;
    }

    //endregion

    //region Private Methods
    private void checkRequirements() {


        // The checks run in order and throw on the first failure. Bluetooth on comes first, then
        // the nearby permission on API 31 and above, then location only on Android 6 to 10.
        if (!BluetoothUtils.isBluetoothEnabled())
            throw new RenviniaACServiceException(ErrorCodes.BLUETOOTH_OFF, "Bluetooth is turned off", null);


        if (Build.VERSION.SDK_INT >= 31 && !BluetoothUtils.hasBluetoothPermissions(context))
            throw new RenviniaACServiceException(ErrorCodes.BLUETOOTH_NEARBY_PERMISSION_DENIED, "Bluetooth Nearby permission not granted", null);

        if (!BluetoothUtils.isAndroid6To10())
            return;

        if (!BluetoothUtils.hasLocationPermission(context))
            throw new RenviniaACServiceException(ErrorCodes.LOCATION_PERMISSION_DENIED, "Location permission not granted", null);

        if (!BluetoothUtils.isNetworkProviderEnabled(context))
            throw new RenviniaACServiceException(ErrorCodes.LOCATION_SERVICE_OFF, "Location turned off or network mode is disabled. Change to battery saving or high accuracy to enable network mode", null);

    }

    /**
     * A new wrapper is created on each actual start. stopScan() stops whichever wrapper was
     * created last.
     */
    private ScanCallback createScanCallback() {
        return new ScanCallback() {
            @Override
            public void onBatchScanResults(List<ScanResult> results) {
                super.onBatchScanResults(results);
                if (externalCallback != null)
                    externalCallback.onBatchScanResults(results);
            }

            @Override
            public void onScanFailed(int errorCode) {
                super.onScanFailed(errorCode);
                if (externalCallback != null)
                    externalCallback.onScanFailed(errorCode);

                // A failure other than "already started" resets the start time. scanRunning stays
                // true, so the next startScan() restarts immediately.
                if(errorCode != SCAN_FAILED_ALREADY_STARTED) {
                    lastScanStartTime = 0;
                    logger.log("BleScanService", LogLevel.DEBUG, "Scan failed in callback with errorCode:" + errorCode);
                }
            }

            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                super.onScanResult(callbackType, result);

                // Both times are read from System.currentTimeMillis() at the first matching
                // result. The foreground one is recorded only if the app is in the foreground at
                // that moment.
                if (firstScanResultTime == null)
                    firstScanResultTime = System.currentTimeMillis();
                if (firstForegroundScanTime == null) {
                    if (SmartAccessSdk.getInstance(context).getForegroundManager().isForeground())
                        firstForegroundScanTime = System.currentTimeMillis();
                }


                if (externalCallback != null)
                    externalCallback.onScanResult(callbackType, result);
            }
        };
    }

    /**
     * From API 26 the service starts as a foreground service, and from API 31 only while the app
     * is in the foreground. Below API 26 it starts as a plain service.
     */
    private void startScanService() {
        Intent serviceIntent = new Intent(context, BleScanService.class);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !SmartAccessSdk.getInstance(context).getForegroundManager().isForeground()) {
                // On Android 12 and above the service is only started while the app is active
                return;
            }

            context.startForegroundService(serviceIntent);
        } else {
            context.startService(serviceIntent);
        }
    }

    private void stopScanService() {
        // The stop is sent only when BleScanService reports that it is running.
        if (BleScanService.isRunning) {
            Intent serviceIntent = new Intent(context, BleScanService.class);
            context.stopService(serviceIntent);
        }
    }

    private void logState() {
        logger.log("BleScanService", LogLevel.DEBUG,"isBluetoothAvailable: " + BluetoothUtils.isBluetoothPresent() +
                " isBluetoothEnabled: " + BluetoothUtils.isBluetoothEnabled() +
                " bluetoothState: " + BluetoothUtils.stateName(BluetoothUtils.getAdapterState()) +
                " isBleFeatureSupported: " + BluetoothUtils.hasBleFeature(context) +
                " isBleScanSupported: " + BluetoothUtils.hasBleScanner() +
                " isBleAdvertisementSupported: " + BluetoothUtils.hasBleAdvertiser() +
                " isLocationRequired: " + BluetoothUtils.isAndroid6To10() +
                " isLocationPermissionGranted: " + BluetoothUtils.hasLocationPermission(context) +
                " isLocationManagerAvailable: " + BluetoothUtils.isLocationAvailable(context) +
                " isLocationEnabled: " + BluetoothUtils.isNetworkProviderEnabled(context) +
                " isForeground: " + SmartAccessSdk.getInstance(context).getForegroundManager().isForeground() +
                " isLocationBackgroundPermissionsNeeded: " + BluetoothUtils.isAndroid11() +
                " isLocationBackgroundPermissionsGranted: " + BluetoothUtils.hasBackgroundLocation(context) +
                " isNearbyPermissionsGranted: " + BluetoothUtils.hasBluetoothPermissions(context));
    }

    private void tryScan() {

        // Returns when scanning is disabled and the app is in the background. For example,
        // scanEnabled false in the foreground proceeds, but scanEnabled false in the background
        // returns.
        if (!(scanEnabled || SmartAccessSdk.getInstance(context).getForegroundManager().isForeground()))
            return;

        try {
            logState();
            checkRequirements();

            if (!SmartAccessSdk.getInstance(context).getForegroundManager().isForeground()) {
                logger.log("BleScanService", LogLevel.INFO,"App is currently in background");
                // In the background on Android 11 without background location, the scan is refused
                // and the reason is posted as the status.
                if (!BluetoothUtils.hasBackgroundLocation(context) && BluetoothUtils.isAndroid11()) {
                    logger.log("BleScanService", LogLevel.INFO,"Background location permission not granted.");
                    throw new RuntimeException("Background location permission not granted. Open the app to gain access.");
                }
            }

            startScan();
            BleScanService.statusLiveData.postValue("Running...");

        } catch (RuntimeException ex) {
            // Any RuntimeException thrown above lands here and its message becomes the status.
            // Resetting the start time and clearing pending restarts leaves the next attempt to
            // the next event.
            lastScanStartTime = 0;
            BleScanService.statusLiveData.postValue(ex.getMessage());
            restartHandler.removeCallbacksAndMessages(null);
        }
    }

    private void registerStateReceiver() {
        final IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(LocationManager.MODE_CHANGED_ACTION);
        context.registerReceiver(stateReceiver, filter);
        // Foreground changes reach onForegroundChanged through this observer.
        SmartAccessSdk.getInstance(context).getForegroundManager().addObserver(foregroundObserver);
        receiverRegistered = true;
    }

    private void unregisterStateReceiver() {
        context.unregisterReceiver(stateReceiver);
        SmartAccessSdk.getInstance(context).getForegroundManager().removeObserver(foregroundObserver);
        receiverRegistered = false;
    }
    //endregion

    //region Start/Stop Scan
    private void restartScan() {
        logger.log("BleScanService", LogLevel.DEBUG,"restartScan invoked. Is Scan running: " + scanRunning);
        // Does nothing when no scan is running. stopScan() clears only restartHandler, so the
        // startScan posted on startHandler 1000 ms later survives it.
        if (scanRunning) {
            stopScan();
            // Start again after 1s
            startHandler.postDelayed(this::startScan, 1000);
        }
    }

    private void startScan() {

        logger.log("BleScanService", LogLevel.DEBUG,"startScan invoked. Is Scan running: " + scanRunning);
        // The filters are built and the platform scan is started only when no scan is running.
        // Otherwise one of the two branches below schedules a restart.
        if (!scanRunning) {
            logger.log("BleScanService", LogLevel.DEBUG,"startScanInternal");

            scanCallback = createScanCallback();

            //region Scan Setup
            byte[] manufacturerData = new byte[24];
            byte[] manufacturerDataMask = new byte[24];

            // The mask is 0xFF on the first two bytes only, so the filter compares those two bytes
            // and ignores the other 22.
            for (int i = 0; i < 2; i++)
                manufacturerDataMask[i] = (byte) 0xFF;

            manufacturerData[0] = 39;
            manufacturerData[1] = 66;

            // Manufacturer ID 89 (0x0059)
            ScanFilter manufacturerFilter = new ScanFilter.Builder().setManufacturerData(89, manufacturerData, manufacturerDataMask).build();

            ScanSettings settings = new ScanSettings.Builder()
                    .setScanMode(scanMode)
                    .build();

            // Matches advertisements that carry the service UUID from BleUuids.
            ScanFilter serviceFilter = new ScanFilter.Builder().setServiceUuid(new ParcelUuid(BleUuids.serviceUuid)).build();

            byte[] beaconManufacturerData = new byte[]{
                    0x00, 0x00, (byte) 0xE2, (byte) 0xC5, 0x00, 0x01, 0x02, 0x03, 0x04, 0x05,
                    0x06, 0x07, 0x08, 0x09, 0x01, 0x02, 0x03, 0x04, 0x00, 0x00, 0x00, 0x00, 0x00
            };

            byte[] beaconManufacturerDataMask = new byte[]{
                    0x00, 0x00, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
                    (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, 0x00, 0x00, 0x00, 0x00, 0x00
            };

            // Manufacturer ID - Apple - 76 - 0x004C
            ScanFilter bleBeaconFilter = new ScanFilter.Builder().setManufacturerData(76, beaconManufacturerData, beaconManufacturerDataMask).build();

            BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
            // Returns before the start time or scanRunning is set, so the next call tries a fresh
            // start again.
            if (scanner == null) {
                logger.log("BleScanService", LogLevel.ERROR, "Start Scan failed. Scanner not available");
                return;
            }

            // The platform reports an advertisement that matches any one of the three filters.
            scanner.startScan(Arrays.asList(manufacturerFilter, serviceFilter, bleBeaconFilter), settings, scanCallback);
            //endregion

            lastScanStartTime = System.currentTimeMillis();
            // Drops restarts queued by an earlier call before a new one may be scheduled.
            restartHandler.removeCallbacksAndMessages(null);

            // Only on Android 7.0 and 7.1, a restart is scheduled after 28 × 60 × 1000 = 1 680 000
            // ms.
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.N || Build.VERSION.SDK_INT == Build.VERSION_CODES.N_MR1)
                restartHandler.postDelayed(this::restartScan, (28 * 60 * 1000));

        } else if ((System.currentTimeMillis() - lastScanStartTime) >= 7000) { // Restart at once if the last start was at least 7s ago
            // Taken while running when the last start was at least 7000 ms ago, which always holds
            // when lastScanStartTime is 0 after a stop or failure.
            restartHandler.post(this::restartScan);
        } else {
            logger.log("BleScanService", LogLevel.DEBUG,"Start Scan Delayed for 10s. Last started at: " + new Date(lastScanStartTime));
            // The wait is always 7000 ms from now. For example, a start 3 s ago still leads to a
            // restart 7 s later, not 4 s later.
            restartHandler.postDelayed(this::restartScan, (7 * 1000));
        }

        scanRunning = true;

    }

    private void stopScan() {
        // Reset first so a later startScan() is never delayed by the stopped scan's start time.
        lastScanStartTime = 0;

        logger.log("BleScanService", LogLevel.DEBUG,"stopScan invoked. Is scan running: " + scanRunning);

        // scanCallback is null until the first actual start, so nothing is stopped before then.
        if (scanCallback != null) {
            BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
            if (scanner != null) {
                logger.log("BleScanService", LogLevel.DEBUG,"stopScanInternal");
                scanner.stopScan(scanCallback);
            } else {
                logger.log("BleScanService", LogLevel.DEBUG,"Cannot stop. Scanner not available");
            }
        }
        restartHandler.removeCallbacksAndMessages(null);

        scanRunning = false;
    }

    //endregion

    //region Accessible functions

    void setScanEnabled(boolean value) {
        // Records the flag and then starts or stops only the service. The scan itself follows on
        // the next tryScan(), for example after an event or start().
        scanEnabled = value;

        if (started && scanEnabled) {
            startScanService();
        } else {
            stopScanService();
        }
    }

    void start() {

        // start() may run again without stop() in between, and the flag keeps the receiver from
        // being registered a second time.
        if (!receiverRegistered)
            registerStateReceiver();

        tryScan();

        // Set after tryScan(), so the service below, and setScanEnabled() later, start it only
        // once start() has run.
        started = true;

        if (scanEnabled)
            startScanService();

    }

    void stop() {
        if (receiverRegistered)
            unregisterStateReceiver();

        stopScan();

        // Clears the 1 s start posted by restartScan too, which stopScan() leaves in place, so no
        // scan resumes after stop().
        restartHandler.removeCallbacksAndMessages(null);
        startHandler.removeCallbacksAndMessages(null);

        stopScanService();
        started = false;
    }
    //endregion
}
