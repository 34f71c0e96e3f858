/*
 * Connects the SDK's access API to a BLE backend and an HTTP client. The constructor loads the
 * session's accessor data, and each later change notice does the same. From that data it builds a
 * flat list of DeviceRecords, one per device of each access point, and hands the list and the
 * calibration, RSSI and proximity settings to the BLE backend. Unlock, door-state and calibration
 * requests look up records in that list by access point id. They then run login, permission and
 * optional biometric checks before going to the BLE backend or, for remote unlock, to a POST
 * request. Rejections are returned to the caller and are usually also sent as version 2 JSON
 * events through the event reporter.
 */
package com.pelnetro.smartaccesssdk;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.LiveData;

import app.accessconfig.AccessPoint;
import app.accessconfig.AccessPointSchedule;
import app.accessconfig.AccessorData;
import app.accessconfig.Device;
import app.accessconfig.MobileCredential;

import bluetooth.device.BiometricPromptInfo;
import bluetooth.device.DeviceRecord;

import com.pelnetro.smartaccesssdk.errors.ErrorCodes;
import com.pelnetro.smartaccesssdk.errors.RenviniaACServiceException;

import logging.LogLevel;
import logging.Logger2;

import callbacks.AttendanceCallback;
import callbacks.DoorCallback;
import callbacks.DoorStateCallback;
import callbacks.ResultCallback;
import callbacks.SuccessCallback;
import callbacks.UnlockCallback;

import model.AccessPointState;
import model.ScannedDevice;

import java.util.HashMap;
import java.util.List;
import java.util.Observable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Creates its own BleBackend and routes each AccessService call either to it or to the API client,
 * after its own checks.
 */
class AccessManager implements api.AccessService {
    /**
     * BLE backend built in the constructor. It receives the device list and settings on each
     * rebuild and carries out scanning, door opening, door-state changes and calibration.
     */
    private BleBackend accessDelegate;
    /**
     * Source of the AccessorData, mobile id, error parameters and denial descriptions. Its
     * observers trigger refreshAccessPoints.
     */
    private SdkDataStore session;
    private Logger2 logger;
    /**
     * Used only by sendRemoteUnlock for the remote-open POST.
     */
    private ApiBackend apiClient;
    /**
     * Supplies remoteCommands to the BLE backend, sessionManager for login checks, settingsStore
     * for per-access-point permissions and unlock mode, and foregroundManager for the activity
     * that hosts the biometric prompt.
     */
    private SmartAccessSdk.Components appContext;
    /**
     * Holds one DeviceRecord per device of every non-null access point and is cleared and refilled
     * on each refresh. Every operation uses it to decide whether the caller has an access point at
     * all.
     */
    private DeviceList deviceCache = new DeviceList();
    /**
     * Shared with the BLE backend, and used here to send error events.
     */
    private EventReporter eventLogger;
    /**
     * Title, subtitle and description for the biometric prompt. In this class it is set only here,
     * to the builder's defaults.
     */
    private BiometricPromptInfo config = BiometricPromptInfo.Builder.createDefault().build();

    /**
     * Field order matters: accessDelegate and session must be set before refreshAccessPoints,
     * which reads the session and pushes into the backend. The observer is registered after the
     * first load, so each later session notification reruns the same refresh.
     */
    AccessManager(Context context, SdkDataStore session, EventReporter eventLogger, ApiBackend apiClient, Logger2 logger, SmartAccessSdk.Components appContext) {
        this.accessDelegate = new BleBackend(context, eventLogger, appContext.remoteCommands, logger);
        this.logger = logger;
        this.session = session;
        this.apiClient = apiClient;
        this.appContext = appContext;
        this.eventLogger = eventLogger;
        this.refreshAccessPoints();
        session.getObservers().addObserver((o, arg) -> this.onSessionChanged(o, arg));
    }

    /**
     * Static helpers such as this one are the bodies of Runnables posted to the main looper.
     */
    private static void notifySuccess(UnlockCallback callback, String accessPointId) {
        callback.onSuccess(accessPointId);
    }

    /**
     * Reached only when the result's error is already an Exception, so the cast holds.
     */
    private static void notifyFailure(UnlockCallback callback, ApiResult result) {
        callback.onFailure((java.lang.Exception) result.getError());
    }

    /**
     * Runs on whatever thread the API client delivers results on. Both outcomes are posted to the
     * main looper, so UnlockCallback runs on the UI thread. On failure the error event is sent
     * after the callback has been queued.
     */
    private void onRemoteUnlockResult(UnlockCallback callback, String accessPointId, ApiResult result) {
        if (result.isSuccessful()) {
            new Handler(Looper.getMainLooper()).post(() -> AccessManager.notifySuccess(callback, accessPointId));
        } else {
            // Casting or wrapping ensures the caller always gets a java.lang.Exception; for
            // example, an Error subclass becomes the cause of a new Exception.
            if (result.getError() instanceof Exception) {
                new Handler(Looper.getMainLooper()).post(() -> AccessManager.notifyFailure(callback, result));
            } else {
                new Handler(Looper.getMainLooper()).post(() -> AccessManager.notifyFailureFromResult(callback, result));
            }
            // Repackages the failure as an ApiError carrying the result's status and message, so
            // the event has the same error shape as the other events in this class.
            RenviniaACServiceException acServiceException = new RenviniaACServiceException("ApiError", result.getStatus(), result.getError().getMessage(), null, null);
            try {
                JSONObject eventJson = new JSONObject();
                eventJson.put("version", 2);
                eventJson.put("additionalInfo", "Remote failed for accessPoint: " + accessPointId);
                eventJson.put("method", "remoteUnlock");
                eventJson.put("error", acServiceException.toJson());
                eventJson.put("deviceSerialNumber", "");
                // Access failures are reported with "error", "access" and 1, as in the other
                // access paths here. A JSONException is swallowed, so reporting never changes what
                // the caller sees.
                this.eventLogger.sendAsyncRecord("error", "access", 1, eventJson);
            } catch (JSONException e) {
                //Exception thrown, just fail silently
            }
        }
    }

    /**
     * Wraps a non-Exception error as the cause, keeping its stack trace available to the caller.
     */
    private static void notifyFailureFromResult(UnlockCallback callback, ApiResult result) {
        callback.onFailure(new Exception(result.getError()));
    }

    private static void notifyJsonFailure(UnlockCallback callback, JSONException e) {
        callback.onFailure(e);
    }

    /**
     * Sends the access point id and the session's mobile id to the remote-open endpoint, and the
     * reply goes to onRemoteUnlockResult. A JSONException while building the body is also
     * delivered on the main thread, matching the result path.
     */
    private void sendRemoteUnlock(String accessPointId, UnlockCallback callback) {
        try {
            JSONObject body = new JSONObject();
            body.put("accessPointId", accessPointId);
            body.put("mobileId", this.session.getMobileId());
            this.apiClient.post(ApiUrls.remoteOpenUrl(), body, (result) -> this.onRemoteUnlockResult(callback, accessPointId, result));
        } catch (JSONException e) {
            new Handler(Looper.getMainLooper()).post(() -> AccessManager.notifyJsonFailure(callback, e));
        }

    }

    /**
     * Any notification from the session store, whatever its argument, triggers a full rebuild.
     */
    private void onSessionChanged(Observable o, Object arg) {
        this.refreshAccessPoints();
    }

    /**
     * With accessor data present the cache is rebuilt. Without it, the backend receives an empty
     * device list and null calibration, RSSI and proximity settings, so scanning and lookups find
     * no devices.
     */
    private void refreshAccessPoints() {
        AccessorData sdkData = session.getSdkData();
        if (sdkData != null) {
            rebuildAccessPoints(sdkData);
        } else {
            deviceCache.clear();
            accessDelegate.updateDevices(deviceCache);
            accessDelegate.setCalibrationSettings(null);
            accessDelegate.setRssiSettings(null);
            accessDelegate.setProximitySettings(null);
        }
    }

    /**
     * Turns a BiometricManager.canAuthenticate status from verifyMultifactor into a readable
     * message. Codes not listed fall to the default; for example, 99 becomes "Unknown error (99)
     * occurred while trying to authenticate".
     */
    private String describeBiometricError(int errorCode) {
        switch (errorCode) {
            case -2:
                return "Current android version doesn't support the required authentication capabilities";
            case 11:
                return "No biometric or device pin/pattern set. Please set and try again";
            case 1:
                return "Biometric sensor or keyguard currently unavailable. Try again later";
            case 12:
                return "No suitable biometric sensors or keyguard found.";
            case 15:
                return "Security vulnerability has been discovered with one or more hardware sensors. The affected sensor(s) are unavailable until a security update has addressed the issue.";
            default:
                return "Unknown error (" + errorCode + ") occurred while trying to authenticate";
        }
    }

    /**
     * Rebuilds deviceCache from scratch and skips null access points. Each Device becomes one
     * record that carries the access point's id and flags, plus the device's serial, type, MAC,
     * key and reference RSSI for channels 37 to 39.
     */
    private void rebuildAccessPoints(AccessorData sdkData) {
        deviceCache.clear();
        for (AccessPoint accessPoint : sdkData.getAccessPoints()) {
            if (accessPoint != null) {
                // Defaults to the accessor's mobile id and is replaced by a matching credential's
                // id below.
                long timeSlot = sdkData.getMobileId();
                boolean validCredential = false;
                // Use the first mobile credential matching any of the access point's ids
                for (String credential : accessPoint.getOrgId()) {
                    // Example: org ids ["A","B"] with credentials [{orgId "B", id 7}]. "A" matches
                    // nothing, "B" matches, so timeSlot becomes 7 and both loops stop. With no
                    // match the mobile id stays.
                    for (MobileCredential mobileCredential : sdkData.getMobileCredentials()) {
                        if (credential.equals(mobileCredential.getOrgId())) {
                            timeSlot = mobileCredential.getId();
                            validCredential = true;
                            break;
                        }
                    }
                    // Exits the outer loop as well, because the inner break only leaves the
                    // credential loop.
                    if (validCredential) {
                        break;
                    }
                }
                // True when any schedule in session.getSdkData() has this access point's id.
                boolean validSchedule = false;
                for (AccessPointSchedule accessPointSchedule : this.session.getSdkData().getAccessPointSchedules()) {
                    if (accessPointSchedule.getId().equals(accessPoint.getAccessPointId())) {
                        validSchedule = true;
                        break;
                    }
                }
                // Values go to the setters as they stand. Rx reference RSSIs go to
                // setInitialSamples and tx ones to setRecentSamples. The credential id goes to
                // setTimestamp, the timezone to setLabel, the schedule flag to setBonded and
                // multichannel to setConnected. A null channel number becomes 0 for setTxPower.
                for (Device d : accessPoint.getDevices()) {
                    DeviceRecord deviceRecord = new DeviceRecord(d.getSerialNo(), accessPoint.getAccessPointId(), d.getDeviceType(), d.getMacId(), d.getDevEncryptionKey())
                            .setInitialSamples(d.getRxRefRssiCh37(), d.getRxRefRssiCh38(), d.getRxRefRssiCh39())
                            .setRecentSamples(d.getTxRefRssiCh37(), d.getTxRefRssiCh38(), d.getTxRefRssiCh39())
                            .setActive(accessPoint.isProximityAccess())
                            .setConnectable(accessPoint.isTapToAccess())
                            .setCalibrationModel(accessPoint.getProximitySettings())
                            .setRssi(accessPoint.getOffsetClickToAccess())
                            .setCalibrationSource(accessPoint.getClickToAccessType())
                            .setScannable(d.isConnModeOnly())
                            .setTimestamp(timeSlot)
                            .setLabel(accessPoint.getTimezone())
                            .setBonded(validSchedule)
                            .setConnected(accessPoint.isUseMultichannel())
                            .setTxPower(accessPoint.getChannelNo() != null ? accessPoint.getChannelNo() : 0);
                    deviceCache.add(deviceRecord);
                }
            }
        }
        // Settings are pushed before updateDevices, so the backend already holds them when the new
        // list arrives. Proximity settings come from the session's error parameters, not from
        // sdkData.
        accessDelegate.setCalibrationSettings(sdkData.getCalibrationSettings());
        accessDelegate.setRssiSettings(sdkData.getCommonAccessPointSettings());
        accessDelegate.setProximitySettings(session.getErrorParameters());
        accessDelegate.setErrorMessages(session.getDeviceAccessDeniedDescriptions());
        accessDelegate.updateDevices(deviceCache);
    }

    /**
     * start, stop, pause, resume and the status queries pass straight to the BLE backend, with no
     * login or session checks.
     */
    @Override
    public void start() {
        this.accessDelegate.startScanning();
    }

    @Override
    public void stop() {
        this.accessDelegate.stopScanning();
    }

    @Override
    public void pause() {
        this.accessDelegate.pause();
    }

    @Override
    public void resume() {
        this.accessDelegate.resume();
    }

    @Override
    public boolean isReady() {
        return this.accessDelegate.isReady();
    }

    @Override
    public boolean isScanning() {
        return this.accessDelegate.isScanning();
    }

    @Override
    public LiveData<List<ScannedDevice>> getScannedDevices() {
        return accessDelegate.getDeviceStatuses();
    }

    /**
     * Looks up one record with findByOwnerAndLabel(accessPointId, nickname). If none exists, the
     * callback fails synchronously with DEVICE_MISSING, a "calibration" event is sent and no
     * calibration starts. Otherwise the backend receives the record and the callback.
     */
    @Override
    public void calibrate(String accessPointId, String nickname, SuccessCallback callback) {
        DeviceRecord deviceToCalibrate = this.deviceCache.findByOwnerAndLabel(accessPointId, nickname);
        if (deviceToCalibrate == null) {
            // The error details list the nickname under the key deviceType.
            RenviniaACServiceException acServiceException = new RenviniaACServiceException(ErrorCodes.DEVICE_MISSING, "Requested device not found. You may not have permission", new JSONObject(new HashMap<String, String>() {
                {
                    this.put("accessPointId", accessPointId);
                    this.put("deviceType", nickname);
                }
            }));
            callback.onFailure(acServiceException);
            try {
                JSONObject eventJson = new JSONObject();
                eventJson.put("version", 2);
                eventJson.put("additionalInfo", "accessPointId: " + accessPointId + " tag: " + nickname);
                eventJson.put("error", acServiceException.toJson());
                eventJson.put("deviceSerialNumber", "");
                this.eventLogger.sendAsyncRecord("error", "calibration", 1, eventJson);
            } catch (JSONException e) {
                //Exception thrown, just fail silently
            }
            return;
        }

        this.accessDelegate.startCalibration(deviceToCalibrate, callback);
    }

    /**
     * Checks run in a fixed order and each fails fast with its own code: login, a known access
     * point in deviceCache, click-to-access permission, then optional biometric MFA. Only then
     * does the backend open the door using all of the access point's devices. Failures before the
     * prompt reach the callback synchronously on the caller's thread.
     */
    @Override
    public void openButton(String accessPointId, byte openReason, AttendanceCallback callback) {
        if (!this.appContext.sessionManager.isLoggedIn()) {
            RenviniaACServiceException signinException = new RenviniaACServiceException(ErrorCodes.NOT_LOGGED_IN, "Not logged in yet", null);
            callback.onFailure(signinException);
            try {
                JSONObject eventJson = new JSONObject();
                eventJson.put("version", 2);
                eventJson.put("additionalInfo", "Not logged in yet");
                eventJson.put("method", "openButton");
                eventJson.put("error", signinException.toJson());
                eventJson.put("deviceSerialNumber", "");
                this.eventLogger.sendAsyncRecord("error", "access", 1, eventJson);
            } catch (JSONException e) {
                //Exception thrown, just fail silently
            }
            return;
        }
        // This list is the one later passed to openDoor, on the MFA path as well.
        final List<DeviceRecord> devices = deviceCache.findAllByOwner(accessPointId);
        if (devices.isEmpty()) {
            RenviniaACServiceException apNoExistException = new RenviniaACServiceException(ErrorCodes.ACCESS_POINT_MISSING, "Requested Access point not found. You may not have permission", new JSONObject(new HashMap<String, String>() {
                {
                    this.put("accessPointId", accessPointId);
                }
            }));
            callback.onFailure(apNoExistException);
            logger.log("AccessManager", LogLevel.ERROR, "bleUnlockAccessPoint No Devices with access point id (" + accessPointId + ") found in database");
            try {
                JSONObject eventJson = new JSONObject();
                eventJson.put("version", 2);
                eventJson.put("additionalInfo", "accessPoint: " + accessPointId + "not available in the local database");
                eventJson.put("method", "openButton");
                eventJson.put("error", apNoExistException.toJson());
                eventJson.put("deviceSerialNumber", "");
                this.eventLogger.sendAsyncRecord("error", "access", 1, eventJson);
            } catch (JSONException e) {
                //Exception thrown, just fail silently
            }
            return;
        }

        // Permission, MFA flag, unlock mode and unlock settings are read from settingsStore at
        // each use, not from deviceCache.
        if (!this.appContext.settingsStore.getAccessPointState(accessPointId).clickToAccessAllowed) {
            RenviniaACServiceException invalidPermException = new RenviniaACServiceException(ErrorCodes.CLICK_TO_ACCESS_DENIED, "You don't have permission to do click to access on this access point", new JSONObject(new HashMap<String, String>() {
                {
                    this.put("accessPointId", accessPointId);
                }
            }));
            callback.onFailure(invalidPermException);
            try {
                JSONObject eventJson = new JSONObject();
                eventJson.put("version", 2);
                eventJson.put("additionalInfo", "accessPoint: " + accessPointId + " has click to access set as " + this.appContext.settingsStore.getAccessPointState(accessPointId).clickToAccessAllowed);
                eventJson.put("method", "openButton");
                eventJson.put("error", invalidPermException.toJson());
                eventJson.put("deviceSerialNumber", "");
                this.eventLogger.sendAsyncRecord("error", "access", 1, eventJson);
            } catch (JSONException e) {
                //Exception thrown, just fail silently
            }
            return;
        }
        // MFA runs asynchronously: the method returns at once, and openDoor is called only from
        // onSuccess.
        if (this.appContext.settingsStore.getAccessPointState(accessPointId).clickToAccessMfaRequired) {
            this.verifyMultifactor(new ResultCallback<Void>() {
                @Override
                public void onSuccess(Void unused) {
                    // Reading settingsStore here picks up the unlock mode and settings as they are
                    // when the user finishes authenticating.
                    accessDelegate.openDoor(devices, openReason, callback, appContext.settingsStore.getAccessPointState(accessPointId).unlockMode, appContext.settingsStore.getAccessPointState(accessPointId).unlockSettings);
                }

                @Override
                public void onFailure(Throwable t) {
                    // Non-Exception throwables are wrapped so AttendanceCallback always gets an
                    // Exception. The event records MFA_VERIFICATION_FAILED whichever precondition
                    // or prompt error caused it.
                    if (t instanceof Exception) {
                        callback.onFailure((Exception) t);
                    } else {
                        callback.onFailure(new Exception(t.getMessage(), t));
                    }
                    RenviniaACServiceException mfaException = new RenviniaACServiceException(ErrorCodes.MFA_VERIFICATION_FAILED, t.getMessage(), null);
                    try {
                        JSONObject eventJson = new JSONObject();
                        eventJson.put("version", 2);
                        eventJson.put("additionalInfo", "MFA failed for accessPoint: " + accessPointId);
                        eventJson.put("method", "openButton");
                        eventJson.put("error", mfaException.toJson());
                        eventJson.put("deviceSerialNumber", "");
                        AccessManager.this.eventLogger.sendAsyncRecord("error", "access", 1, eventJson);
                    } catch (JSONException e) {
                        //Exception thrown, just fail silently
                    }
                }
            });
            return;
        }

        // Path without MFA, making the same openDoor call as the MFA success branch.
        accessDelegate.openDoor(devices, openReason, callback, appContext.settingsStore.getAccessPointState(accessPointId).unlockMode, appContext.settingsStore.getAccessPointState(accessPointId).unlockSettings);
    }

    @Override
    public void setDoorCallback(DoorCallback callback) {
        // The listener is handed to the BLE backend, which decides when it fires.
        accessDelegate.setAccessListener(callback);
    }

    @Override
    public void setDoorState(String accessPointId, byte status, DoorStateCallback callback) {
        if (!this.appContext.sessionManager.isLoggedIn()) {
            RenviniaACServiceException signinException = new RenviniaACServiceException(ErrorCodes.NOT_LOGGED_IN, "Not logged in yet", null);
            callback.onFailure(signinException);
            try {
                JSONObject eventJson = new JSONObject();
                eventJson.put("version", 2);
                eventJson.put("additionalInfo", "Not logged in yet");
                eventJson.put("method", "setDoorState");
                eventJson.put("error", signinException.toJson());
                eventJson.put("deviceSerialNumber", "");
                this.eventLogger.sendAsyncRecord("error", "access", 1, eventJson);
            } catch (JSONException e) {
                //Exception thrown, just fail silently
            }
            return;
        }
        final List<DeviceRecord> devices = deviceCache.findAllByOwner(accessPointId);
        if (devices.isEmpty()) {
            RenviniaACServiceException apNoExistException = new RenviniaACServiceException(ErrorCodes.ACCESS_POINT_MISSING, "Requested Access point not found. You may not have permission", new JSONObject(new HashMap<String, String>() {
                {
                    this.put("accessPointId", accessPointId);
                }
            }));
            callback.onFailure(apNoExistException);
            logger.log("AccessManager", LogLevel.ERROR, "bleSetDoorState No Devices with access point id (" + accessPointId + ") found in database");
            try {
                JSONObject eventJson = new JSONObject();
                eventJson.put("version", 2);
                eventJson.put("additionalInfo", "accessPoint: " + accessPointId + "not available in the local database");
                eventJson.put("method", "setDoorState");
                eventJson.put("error", apNoExistException.toJson());
                eventJson.put("deviceSerialNumber", "");
                this.eventLogger.sendAsyncRecord("error", "access", 1, eventJson);
            } catch (JSONException e) {
                //Exception thrown, just fail silently
            }
            return;
        }

        accessDelegate.setDoorState(devices, status, callback, appContext.settingsStore.getAccessPointState(accessPointId).unlockMode, appContext.settingsStore.getAccessPointState(accessPointId).unlockSettings);
    }

    /**
     * Although the unlock goes over HTTP, the access point must still have devices in deviceCache,
     * so one missing from the session data is refused even with remote permission. Here the event
     * is sent before the callback fails, and the AccessPointState is read once and reused.
     */
    @Override
    public void remoteUnlock(String accessPointId, UnlockCallback callback) {
        if (!this.appContext.sessionManager.isLoggedIn()) {
            RenviniaACServiceException signinException = new RenviniaACServiceException(ErrorCodes.NOT_LOGGED_IN, "Not logged in yet", null);
            callback.onFailure(signinException);
            try {
                JSONObject eventJson = new JSONObject();
                eventJson.put("version", 2);
                eventJson.put("additionalInfo", "Not logged in yet");
                eventJson.put("method", "remoteUnlock");
                eventJson.put("error", signinException.toJson());
                eventJson.put("deviceSerialNumber", "");
                this.eventLogger.sendAsyncRecord("error", "access", 1, eventJson);
            } catch (JSONException e) {
                //Exception thrown, just fail silently
            }
            return;
        }
        final List<DeviceRecord> devices = deviceCache.findAllByOwner(accessPointId);
        if (devices.isEmpty()) {
            RenviniaACServiceException acServiceException = new RenviniaACServiceException(ErrorCodes.ACCESS_POINT_MISSING, "Requested access point not found. You may not have permission", new JSONObject(new HashMap<String, String>() {
                {
                    this.put("accessPointId", accessPointId);
                }
            }));
            try {
                JSONObject eventJson = new JSONObject();
                eventJson.put("version", 2);
                eventJson.put("additionalInfo", "accessPointId: " + accessPointId + ", devices not found");
                eventJson.put("method", "remoteUnlock");
                eventJson.put("error", acServiceException.toJson());
                eventJson.put("deviceSerialNumber", "");
                eventJson.put("accessPointId", "" + accessPointId);
                this.eventLogger.sendAsyncRecord("error", "access", 1, eventJson);
            } catch (JSONException e) {
                //Exception thrown, just fail silently
            }
            callback.onFailure(acServiceException);
            return;
        }
        final AccessPointState accessPointState = this.appContext.settingsStore.getAccessPointState(accessPointId);
        // remoteAccessAllowed gates the request. remoteMfaRequired then chooses between the
        // biometric prompt and an immediate POST.
        if (!accessPointState.remoteAccessAllowed) {
            RenviniaACServiceException permDeniedException = new RenviniaACServiceException(ErrorCodes.REMOTE_PERMISSION_DENIED, "You don't have permission to unlock this access point remotely", new JSONObject(new HashMap<String, String>() {
                {
                    this.put("accessPointId", accessPointId);
                }
            }));
            try {
                JSONObject eventJson = new JSONObject();
                eventJson.put("version", 2);
                eventJson.put("additionalInfo", "accessPointId: " + accessPointId + ", doesn't have remote permission");
                eventJson.put("method", "remoteUnlock");
                eventJson.put("error", permDeniedException.toJson());
                eventJson.put("deviceSerialNumber", "");
                eventJson.put("accessPointId", "" + accessPointId);
                this.eventLogger.sendAsyncRecord("error", "access", 1, eventJson);
            } catch (JSONException e) {
                //Exception thrown, just fail silently
            }
            callback.onFailure(permDeniedException);
            return;
        }

        if (accessPointState.remoteMfaRequired) {
            this.verifyMultifactor(new ResultCallback<Void>() {
                @Override
                public void onSuccess(Void unused) {
                    // After a successful prompt the normal POST path runs, so the outcome still
                    // arrives on the main thread.
                    AccessManager.this.sendRemoteUnlock(accessPointId, callback);
                }

                @Override
                public void onFailure(Throwable t) {
                    if (t instanceof Exception) {
                        callback.onFailure((Exception) t);
                    } else {
                        callback.onFailure(new Exception(t.getMessage(), t));
                    }
                    RenviniaACServiceException mfaException = new RenviniaACServiceException(ErrorCodes.MFA_VERIFICATION_FAILED, t.getMessage(), null);
                    try {
                        JSONObject eventJson = new JSONObject();
                        eventJson.put("version", 2);
                        eventJson.put("additionalInfo", "MFA failed for accessPoint: " + accessPointState.accessPointId);
                        eventJson.put("method", "remoteUnlock");
                        eventJson.put("error", mfaException.toJson());
                        eventJson.put("deviceSerialNumber", "");
                        AccessManager.this.eventLogger.sendAsyncRecord("error", "access", 1, eventJson);
                    } catch (JSONException e) {
                        //Exception thrown, just fail silently
                    }
                }
            });
        } else {
            this.sendRemoteUnlock(accessPointId, callback);
        }
    }

    /**
     * Shows the system biometric or device-credential prompt over the current foreground activity
     * and reports the outcome through callback. Precondition failures call onFailure
     * synchronously; the prompt's outcome arrives later through its own callback.
     */
    private void verifyMultifactor(final ResultCallback<Void> callback) {
        if (!this.appContext.foregroundManager.isForeground()) {
            callback.onFailure(new IllegalStateException("App must be in foreground to access"));
            return;
        }

        Activity activity = this.appContext.foregroundManager.getCurrentActivity();
        if (activity == null) {
            callback.onFailure(new IllegalStateException("Activity not found"));
            return;
        }

        // BiometricPrompt's constructor takes a FragmentActivity, so a plain Activity is refused
        // here.
        if (!(activity instanceof FragmentActivity)) {
            callback.onFailure(new IllegalStateException("Calling activity must implement androidx.fragment.app.FragmentActivity for multifactor authentication"));
            return;
        }

        FragmentActivity fragmentActivity = (FragmentActivity) activity;

        // Check that a biometric or the device credential can be used
        final int authStatus = BiometricManager.from(fragmentActivity).canAuthenticate(BiometricManager.Authenticators.DEVICE_CREDENTIAL | BiometricManager.Authenticators.BIOMETRIC_WEAK);
        // Any status other than BIOMETRIC_SUCCESS is returned as an MfaError with its code and
        // describeBiometricError's text, instead of opening a prompt that could not succeed.
        if (authStatus != BiometricManager.BIOMETRIC_SUCCESS) {
            callback.onFailure(new RenviniaACServiceException("MfaError", authStatus, describeBiometricError(authStatus), null));
            return;
        }

        // No negative button is set: the androidx builder rejects one when DEVICE_CREDENTIAL is
        // allowed, since the system then offers its own PIN or pattern fallback. With confirmation
        // off, a passive biometric succeeds without an extra tap.
        BiometricPrompt.PromptInfo info = new BiometricPrompt.PromptInfo.Builder()
                .setTitle(config.getTitle())
                .setSubtitle(config.getSubtitle())
                .setDescription(config.getDescription())
                .setAllowedAuthenticators(BiometricManager.Authenticators.DEVICE_CREDENTIAL | BiometricManager.Authenticators.BIOMETRIC_WEAK)
                .setConfirmationRequired(false)
                .build();

        // Begin a "sign in" process that utilizes the biometric authentication UI
        final BiometricPrompt prompt = new BiometricPrompt(fragmentActivity, new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int i, @NonNull CharSequence charSequence) {
                // Also fires when the user cancels or is locked out. The code and message are
                // passed on unchanged as an MfaError.
                callback.onFailure(new RenviniaACServiceException("MfaError", i, (String) charSequence, null));
            }

            // A rejected attempt keeps the prompt open for another try, so only an error or a
            // success ends the flow.
            @Override
            public void onAuthenticationFailed() {
                //Do nothing for failure
            }

            @Override
            public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
                callback.onSuccess(null);
            }
        });
        // Note that certain methods must be invoked from the UI (or main) thread.
        new Handler(Looper.getMainLooper()).post(() -> AccessManager.authenticatePrompt(prompt, info));
    }

    private static void authenticatePrompt(BiometricPrompt prompt, BiometricPrompt.PromptInfo info) {
        prompt.authenticate(info);
    }

    /**
     * This and the three calibration helpers after it pass straight to the BLE backend.
     */
    public void clearCalibration() {
        accessDelegate.clearCalibration();
    }

    public boolean isCalibrated() {
        return accessDelegate.isCalibrated();
    }

    public void cancelCalibration() {
        accessDelegate.cancelCalibration();
    }

    public boolean isCalibrating() {
        return accessDelegate.isCalibrating();
    }
}
