/*
 * Tracks one Bluetooth LE device found by scanning: its raw scan record and advertised data, a
 * smoothed signal strength, the GATT handle, and the connection, pairing and discovery flags.
 * Identity rests only on the scan record bytes. As a result, equals and hashCode ignore every
 * other field, and a new object built from the same record matches an existing one. Callers feed
 * raw readings through addRssiSample, which keeps a five-sample window and overwrites rssi with
 * its average.
 */
package app.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;

import java.util.ArrayList;
import java.util.Arrays;

import app.util.SignalStatistics;

public class BleDevice {

    private final byte[] scanRecord;
    private int retryCount;
    /**
     * Recent readings with the oldest at index 0, capped at five by addRssiSample.
     */
    private ArrayList<Integer> rssiHistory = new ArrayList<>();

    /**
     * Evicts from the front until there is room, then appends. After readings -60, -62, -64, -66
     * and -68, a new -70 drops -60, and rssi becomes the average of the remaining window, -66; any
     * fraction in the average is dropped by the int cast. The rssi given to the constructor is
     * never put in the window, so the first sample replaces it outright.
     */
    public void addRssiSample(int rssi) {
        final int maxSamples = 5;
        while (rssiHistory.size() >= maxSamples) {
            rssiHistory.remove(0);
        }
        rssiHistory.add(rssi);

        setRssi((int) SignalStatistics.average(rssiHistory));
    }

    private boolean paired;

    public BluetoothDevice getDevice() {
        return device;
    }

    private BluetoothDevice device;
    private boolean discovered;
    private byte[] data;
    private int rssi;
    private BluetoothGatt gatt;
    private long timestamp;
    private boolean connected;

    public int getRetryCount() {
        return retryCount;
    }

    public byte[] getScanRecord() {
        return scanRecord;
    }

    public BluetoothGatt getGatt() {
        return gatt;
    }

    public BleDevice(byte[] scanRecord, BluetoothDevice device, int rssi, byte[] data) {
        this.scanRecord = scanRecord;
        this.device = device;
        this.rssi = rssi;
        this.data = data;
    }

    @Override
    public boolean equals(Object obj) {
        // Object identity short-cut; otherwise two devices match when their scan records hold the
        // same bytes, and two null records also match.
        if (super.equals(obj)) return true;
        if (obj instanceof BleDevice) {
            BleDevice other = (BleDevice) obj;
            return Arrays.equals(scanRecord, other.scanRecord);
        }
        return false;
    }

    public int getRssi() {
        return rssi;
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isPaired() {
        return paired;
    }

    @Override
    public int hashCode() {
        // Hashes the same bytes equals compares, so equal devices land in the same hash bucket.
        return Arrays.hashCode(scanRecord);
    }

    /**
     * Same byte comparison as equals, usable with a record fresh from a scan before any BleDevice
     * is built for it.
     */
    public boolean matchesScanRecord(byte[] scanRecord) {
        return Arrays.equals(this.scanRecord, scanRecord);
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public void setPaired(boolean paired) {
        this.paired = paired;
    }

    public void setDiscovered(boolean discovered) {
        this.discovered = discovered;
    }

    public void setGatt(BluetoothGatt gatt) {
        this.gatt = gatt;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setRssi(int rssi){
        this.rssi = rssi;
    }

    public void setData(byte[] data) {
        this.data = data;
    }
}
