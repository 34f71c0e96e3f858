/*
 * Tracks one scanned Bluetooth LE device: its raw address, last scan record, GATT handle,
 * connection flags and a smoothed signal strength. Equality and hashCode depend only on the
 * address bytes, so devices can be matched in sets and maps by address alone. addRssi keeps a
 * window of at most five readings and replaces rssi with their average.
 */
package bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;

import mifare.reader.MathUtils;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Represents the scanned ble devices
 */
public class BleDevice {
    /**
     * The identity key for equals and hashCode. The constructor stores the array it is given.
     */
    private final byte[] address;
    private BluetoothDevice device;
    private int state;
    private BluetoothGatt gatt;
    private int rssi;
    private boolean connected;
    private boolean paired;
    private long lastSeen;
    private boolean reconnecting;
    private byte[] scanRecord;
    private ArrayList<Integer> rssiHistory = new ArrayList<>();

    public BleDevice(byte[] address, BluetoothDevice device, int rssi, byte[] scanRecord) {
        this.address = address;
        this.device = device;
        // The first reading goes straight into rssi and is not added to the history, so it is not
        // part of the window average.
        this.rssi = rssi;
        this.scanRecord = scanRecord;
    }

    /**
     * Drops the oldest readings until fewer than five remain, then appends. For example, history
     * [-60,-62,-64,-66,-68] plus -70 becomes [-62,-64,-66,-68,-70]. rssi is then set to
     * MathUtils.average of the window, cast to int.
     */
    public void addRssi(int rssi) {
        while (rssiHistory.size() >= 5) {
            rssiHistory.remove(0);
        }
        rssiHistory.add(rssi);
        setRssi((int) MathUtils.average(rssiHistory));
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public int getState() {
        return state;
    }

    public byte[] getAddress() {
        return address;
    }

    public BluetoothGatt getGatt() {
        return gatt;
    }

    /**
     * The same instance is equal. Otherwise any BleDevice with identical address bytes is equal,
     * whatever its other state.
     */
    @Override
    public boolean equals(Object obj) {
        if (!super.equals(obj)) {
            if (obj instanceof BleDevice) {
                BleDevice bleDevice = (BleDevice) obj;
                return Arrays.equals(address, bleDevice.address);
            }
            return false;
        }
        return true;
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
        return Arrays.hashCode(address);
    }

    /**
     * Compares contents, so a fresh byte array holding the same address matches.
     */
    public boolean matchesAddress(byte[] address) {
        return Arrays.equals(this.address, address);
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public void setPaired(boolean paired) {
        this.paired = paired;
    }

    public void setReconnecting(boolean reconnecting) {
        this.reconnecting = reconnecting;
    }

    public void setGatt(BluetoothGatt gatt) {
        this.gatt = gatt;
    }

    public void setLastSeen(long lastSeen) {
        this.lastSeen = lastSeen;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public void setScanRecord(byte[] scanRecord) {
        this.scanRecord = scanRecord;
    }
}
