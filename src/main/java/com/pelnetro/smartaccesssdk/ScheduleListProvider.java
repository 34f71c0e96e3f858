/*
 * Turns the access points in SdkDataStore's current data into AccessPointState entries and
 * rebuilds them whenever that data or the stored phone calibration changes. Each rebuild replaces
 * the whole list, posts it to a LiveData and then notifies the Observable on the main thread, so
 * subscribers of either kind see the same rebuilt list.
 */
package com.pelnetro.smartaccesssdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import app.accessconfig.AccessPoint;
import app.accessconfig.AccessorData;
import app.accessconfig.Device;
import app.util.ObservableValue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Observable;

import api.AccessDataStore;
import model.AccessPointState;

final class ScheduleListProvider implements AccessDataStore {

    /**
     * Notified after each rebuild; getObservable hands this same instance to subscribers.
     */
    private Observable observable = new ObservableValue();
    private androidx.lifecycle.MutableLiveData<List<AccessPointState>> liveData;
    /**
     * Replaced on each rebuild rather than edited; empty when the SDK holds no data.
     */
    private List<AccessPointState> accessPointStates;
    /** BleBackend's store, whose CALIBRATION_RESULT is the phone's calibration. */
    private final SharedPreferences bleData;
    /** Held here: the prefs keep their listeners weakly. */
    private final SharedPreferences.OnSharedPreferenceChangeListener calibrationListener;

    ScheduleListProvider(Context context, SdkDataStore sdkDataStore) {
        this.liveData = new androidx.lifecycle.MutableLiveData<>();
        bleData = context.getSharedPreferences("com.pelnetro.smartaccesssdk.bleDataStorage", Context.MODE_PRIVATE);
        // Built at once so getAccessPointStates is usable before any change arrives; no data gives
        // an empty list.
        accessPointStates = sdkDataStore.getSdkData() == null ? Collections.emptyList() : this.buildSchedules(sdkDataStore.getSdkData());
        liveData.postValue(getAccessPointStates());
        // Each later change to the SDK data rebuilds through the same path as a calibration
        // change.
        sdkDataStore.getObservers().addObserver((o, arg) -> onSdkDataChanged(sdkDataStore, o, arg));
        // A calibration stored or cleared changes which access points need one.
        calibrationListener = (prefs, key) -> {
            if ("CALIBRATION_RESULT".equals(key)) onSdkDataChanged(sdkDataStore, null, null);
        };
        bleData.registerOnSharedPreferenceChangeListener(calibrationListener);
    }

    /**
     * Gives one state per non-null access point, in the data's order, with its devices' types in
     * device order; needsCalibration is read fresh from the preferences on every build.
     */
    private List<AccessPointState> buildSchedules(AccessorData data) {
        List<AccessPointState> accessPointStates = new ArrayList<>();

        for (AccessPoint accessPoint : data.getAccessPoints()) {
            if (accessPoint == null)
                continue;
            AccessPointState state;
            List<String> deviceTypes = new ArrayList<>();

            for (Device d : accessPoint.getDevices()) {
                deviceTypes.add(d.getDeviceType());
            }

            state = new AccessPointState(accessPoint.getAccessPointId(),
                    accessPoint.getOrgId(),
                    accessPoint.getName(),
                    deviceTypes,
                    accessPoint.isRemoteAccess(),
                    accessPoint.isProximityAccess(),
                    accessPoint.isTapToAccess(),
                    accessPoint.isClickToAccess(),
                    accessPoint.isGestureUnlock(),
                    accessPoint.isMfaEnabledClickToAccess(),
                    accessPoint.isMfaEnabledRemoteAccess(),
                    accessPoint.getCustomAttribute(),
                    accessPoint.getSiteName(),
                    accessPoint.getSiteId(),
                    accessPoint.getSiteLocation(),
                    accessPoint.isUseMultichannel(),
                    accessPoint.getChannelNo()
            );
            // A proximity access point needs the phone calibrated; none is stored yet.
            state.needsCalibration = accessPoint.isProximityAccess() && !bleData.contains("CALIBRATION_RESULT");
            accessPointStates.add(state);
        }
        return accessPointStates;
    }

    private void notifyChanged() {
        this.observable.notifyObservers();
    }

    private void onSdkDataChanged(SdkDataStore sdkDataStore, Observable o, Object arg) {
        // Swapping in a new list leaves any read-only view returned earlier by
        // getAccessPointStates showing the previous snapshot.
        accessPointStates = sdkDataStore.getSdkData() == null ? Collections.emptyList() : this.buildSchedules(sdkDataStore.getSdkData());
        // postValue may be called from any thread, which matters because the SDK observer runs on
        // whichever thread loaded the settings.
        liveData.postValue(getAccessPointStates());
        // Observable subscribers run on the main thread, after the new list is already in place.
        new Handler(Looper.getMainLooper()).post(() -> notifyChanged());
    }

    @Override
    public List<AccessPointState> getAccessPointStates() {
        // Callers cannot modify this view, and it does not follow later rebuilds.
        return Collections.unmodifiableList(accessPointStates);
    }

    @Override
    public Observable getObservable() {
        return this.observable;
    }


    @Override
    public AccessPointState getAccessPointState(String accessPointId) {
        // Linear scan of the current list; returns null when no state has that id, and
        // accessPointId must not be null.
        for (AccessPointState s : this.accessPointStates) {
            if (accessPointId.equals(s.accessPointId)) {
                return s;
            }
        }
        return null;
    }
}
