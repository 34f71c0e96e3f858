package app.enrollment;

import android.content.Context;

import bluetooth.BleDevice;
import bluetooth.MacAddress;

import mifare.reader.ResultCallback;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Finds nearby readers that the API lists as access points. It then runs enrollment or
 * registration sessions on the selected one.
 */
public class DeviceManager implements CardReader.DeviceListener {
    private HashMap<MacAddress, AccessPointDevice> knownCardDevices;
    private Set<AccessPointDevice> foundDevices = new HashSet<>();
    private HashMap<MacAddress, BleDevice> foundScanResults = new HashMap<>();
    private DevicesCallback callback;
    private CardReader reader;
    private AccessApiClient apiClient;
    private AccessPointDevice selectedDevice;
    private int mode;
    private SessionBase activeSession;

    public DeviceManager(Context context, EnrollmentRequest config) {
        reader = new CardReader(context);
        reader.setDeviceListener(this);
        apiClient = new AccessApiClient(config, context);
    }

    @Override
    public void onDeviceConnected(BleDevice device) {
        MacAddress macAddress = new MacAddress(device.getAddress());
        // Discovery only starts after fetchAccessPoints succeeds, so the map is set by the time
        // devices arrive.
        AccessPointDevice accessPointDevice = knownCardDevices.get(macAddress);
        if (accessPointDevice == null) return;
        // Devices weaker than -60 dBm are ignored, e.g. -70 is skipped and -55 is kept.
        if (device.getRssi() < -60) return;
        foundDevices.add(accessPointDevice);
        foundScanResults.put(macAddress, device);
        // The same AccessPointDevice instance comes from the map, so a device seen again is not
        // added twice.
        callback.onDevicesFound(Collections.unmodifiableSet(foundDevices));
    }

    public void stop() {
        stopScan();
        selectedDevice = null;
        if (activeSession != null) {
            activeSession.stop();
        }
        reader.disconnect();
    }

    public void startRegistration(boolean enrollmentFlag, EnrollmentListener2 listener) {
        if (selectedDevice == null) {
            listener.onFailure(new Exception("No device selected"));
            return;
        }
        // Re-selects the BLE device because reader.disconnect() clears it.
        reader.selectDevice(foundScanResults.get(new MacAddress(selectedDevice.getMacAddress())));
        activeSession = new CardEnrollment(reader, apiClient, enrollmentFlag, listener);
        activeSession.start();
    }

    public void selectDevice(AccessPointDevice device) {
        BleDevice bleDevice = foundScanResults.get(new MacAddress(device.getMacAddress()));
        // Only devices already reported through onDeviceConnected can be selected.
        if (bleDevice == null)
            throw new IllegalArgumentException("Selected device not yet scanned");
        selectedDevice = device;
        reader.selectDevice(bleDevice);
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void startEnrollment(EnrollmentListener enrollmentListener) {
        if (selectedDevice == null) {
            enrollmentListener.onError(new Exception("No device selected"), true);
            return;
        }
        reader.selectDevice(foundScanResults.get(new MacAddress(selectedDevice.getMacAddress())));
        activeSession = new EnrollmentSession(reader, apiClient, enrollmentListener);
        activeSession.start();
    }

    public void startScan(DevicesCallback callback) {
        // A second call is ignored while a scan is active; stopScan resets this.
        if (this.callback != null) return;
        this.callback = callback;
        apiClient.fetchAccessPoints(new ResultCallback<>() {
            @Override
            public void onError(Exception exception) {
                if (DeviceManager.this.callback == callback) {
                    DeviceManager.this.callback = null;
                }
                if (callback != null) {
                    callback.onFailure(exception);
                }
            }

            @Override
            public void onSuccess(List<AccessPointDevice> data) {
                if (DeviceManager.this.callback != callback) return;
                knownCardDevices = new HashMap<>();
                for (AccessPointDevice accessPointDevice : data) {
                    knownCardDevices.put(new MacAddress(accessPointDevice.getMacAddress()), accessPointDevice);
                }
                // Discovery starts only once the access point list is known.
                reader.startDiscovery();
            }
        });
    }

    public void stopScan() {
        callback = null;
        // foundScanResults is kept, so a device seen earlier can still be selected after the scan
        // stops.
        foundDevices.clear();
        reader.stopDiscovery();
    }
}
