/*
 * Keeps the latest scan session for each device address and publishes, as LiveData, the listed
 * devices seen within the stale window, strongest signal first. Updates store the session and
 * queue a publish on a private handler thread. While any device is visible, each publish schedules
 * another one after refreshIntervalMs, plus a forced refresh after staleAfterMs, so entries age
 * out even when no new scans arrive. The timestamps lastChangeTime and lastRefreshTime let a
 * publish skip rebuilding the list when nothing changed.
 */
package com.pelnetro.smartaccesssdk;

import android.os.Handler;
import android.os.HandlerThread;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import bluetooth.device.DeviceRecord;
import bluetooth.device.MacAddress;
import bluetooth.device.ScanSession;

import model.ScannedDevice;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

class DeviceStatusCache {

    @NonNull
    private final ConcurrentHashMap<MacAddress, ScanSession> statusByDevice = new ConcurrentHashMap<>();

    @NonNull
    private final DeviceList deviceList;

    private final int staleAfterMs = 5000;

    private final int refreshIntervalMs = 1000;

    private final MutableLiveData<List<ScannedDevice>> liveList = new MutableLiveData<>();

    private final Handler handler;

    /**
     * This field is volatile because updateStatus and clearStatus write it on caller threads while
     * publishStatus reads it on the handler thread.
     */
    private volatile long lastChangeTime;

    private volatile long lastRefreshTime;

    private volatile boolean refreshScheduled;

    DeviceStatusCache(@NonNull DeviceList deviceList) {
        this.deviceList = deviceList;

        HandlerThread thread = new HandlerThread(getClass().getCanonicalName());
        thread.start();

        handler = new Handler(thread.getLooper());
    }

    private void publishStatus() {
        long refreshTime = System.currentTimeMillis();

        if (lastRefreshTime > lastChangeTime) { // Nothing changed since the last publish
            refreshScheduled = false;
        } else {
            List<ScannedDevice> scanned = new ArrayList<>();

            for (DeviceRecord device : deviceList) {
                ScanSession status = statusByDevice.get(device.getAddress());

                // A device without a session is never listed. For example, a session stamped 6000
                // ms before this check is older than staleAfterMs (5000), so its device is
                // dropped.
                if (status != null && System.currentTimeMillis() - status.getTimestamp() <= staleAfterMs) {
                    scanned.add(new ScannedDevice(device.getModel(),
                            device.getSerialNumber(),
                            !device.isScannable(),
                            status.getLastRssi()));
                }
            }

            // The list is sorted by descending RSSI, so a device at -40 comes before one at -70.
            Collections.sort(scanned, (a, b) -> b.rssi - a.rssi);

            liveList.postValue(Collections.unmodifiableList(scanned));

            if (!scanned.isEmpty()) {
                // The flag is set before posting, so updateStatus does not queue extra publishes
                // while this periodic cycle runs. Clearing the handler queue first leaves at most
                // one pending publish and one pending forced refresh.
                refreshScheduled = true;

                // Refresh after remaining interval
                handler.removeCallbacksAndMessages(null);
                handler.postDelayed(this::publishStatus, refreshIntervalMs);

                // Be sure all stale devices get removed
                handler.postDelayed(this::refreshNow, staleAfterMs);
            } else {
                // With nothing visible, the cycle stops here, and the next updateStatus starts it
                // again.
                refreshScheduled = false;
            }
        }

        // Stamped with the start time, so only changes made before the devices were read count as published.
        lastRefreshTime = refreshTime;
    }

    private void refreshNow() {
        // Moving the change time forward makes publishStatus rebuild the list even though no
        // update arrived, so devices that have just gone stale are removed.
        lastChangeTime = System.currentTimeMillis();
        publishStatus();
    }

    /**
     * This method may be called from any thread. The map is concurrent, and if a periodic cycle is
     * already pending, that cycle picks up the change instead of a new post.
     */
    void updateStatus( @NonNull DeviceRecord device, @NonNull ScanSession status) {
        statusByDevice.put(device.getAddress(), status);

        lastChangeTime = System.currentTimeMillis();

        // Publish everything now
        if (!refreshScheduled)
            handler.post(this::publishStatus);
    }

    void clearStatus() {
        statusByDevice.clear();

        lastChangeTime = System.currentTimeMillis();

        // publishStatus runs directly on the caller's thread here rather than through the handler.
        // With an empty map, it posts an empty list and clears refreshScheduled.
        publishStatus();
    }

    LiveData<List<ScannedDevice>> getStatusLiveData() {
        return liveList;
    }
}
