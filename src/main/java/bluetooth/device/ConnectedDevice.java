/*
 * Tracks one connected peer: its address bytes, BluetoothDevice, GATT handle, MTU, payload, RSSI
 * and status flags. Identity rests on the address alone. equals and hashCode both use the byte
 * contents of the address, so two instances with equal bytes match in hash-based collections
 * whatever their other state.
 */
package bluetooth.device;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;

import app.util.SignalStatistics;

import java.util.ArrayList;
import java.util.Arrays;

public class ConnectedDevice
{
    private BluetoothGatt gatt;
    private final byte[] address;
    private byte[] payload;
    private BluetoothDevice device;
    private int rssi;
    /**
     * A sliding window of at most five readings, filled by addRssi.
     */
    private ArrayList<Integer> rssiHistory;
    private int mtu;
    private boolean connected;
    private boolean ready;
    private boolean pending;
    private long timestamp;

    public ConnectedDevice(byte[] address, BluetoothDevice device, int mtu, byte[] payload)
    {
        this.rssiHistory = new ArrayList<>();
        this.address = address;
        this.device = device;
        this.mtu = mtu;
        this.payload = payload;
    }

    public BluetoothDevice getDevice()
    {
        return this.device;
    }

    public void addRssi(int rssi)
    {
        // Removes the oldest readings until fewer than five remain, so after the add the window
        // holds at most five. A sixth reading evicts the first.
        while (this.rssiHistory.size() >= 5)
        {
            this.rssiHistory.remove(0);
        }
        this.rssiHistory.add(rssi);
        // The cast truncates the SignalStatistics.average result over the window to an int.
        Integer averaged = (int) SignalStatistics.average(this.rssiHistory);
        this.setMtu(averaged);
    }

    public void setTimestamp(long timestamp)
    {
        this.timestamp = timestamp;
    }

    public void setGatt(BluetoothGatt gatt)
    {
        this.gatt = gatt;
    }

    public void setConnected(boolean connected)
    {
        this.connected = connected;
    }

    public boolean equals(Object obj)
    {
        // The same instance returns true at once. Otherwise only another ConnectedDevice with
        // equal address bytes matches.
        boolean isEqual = super.equals(obj);
        if (isEqual)
        {
            return true;
        }
        if (obj instanceof ConnectedDevice)
        {
            ConnectedDevice other = (ConnectedDevice) obj;
            return Arrays.equals(this.address, other.address);
        }
        return false;
    }

    /**
     * Compares by content, so a freshly built array with the same bytes matches.
     */
    public boolean matchesAddress(byte[] otherAddress)
    {
        return Arrays.equals(this.address, otherAddress);
    }

    public int getRssi()
    {
        return this.rssi;
    }

    public void setRssi(int rssi)
    {
        this.rssi = rssi;
    }

    public int hashCode()
    {
        return Arrays.hashCode(this.address);
    }

    public void setReady(boolean ready)
    {
        this.ready = ready;
    }

    public void setPayload(byte[] payload)
    {
        this.payload = payload;
    }

    public void setMtu(int mtu)
    {
        this.mtu = mtu;
    }

    public void setPending(boolean pending)
    {
        this.pending = pending;
    }

    public byte[] getAddress()
    {
        return this.address;
    }

    public BluetoothGatt getGatt()
    {
        return this.gatt;
    }

    public int getMtu()
    {
        return this.mtu;
    }

    public boolean isConnected()
    {
        return this.connected;
    }

    public boolean isReady()
    {
        return this.ready;
    }
}
