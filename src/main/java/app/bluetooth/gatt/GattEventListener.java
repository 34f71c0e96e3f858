/*
 * Receives GattManager's events: connection changes, MTU changes, scan results, characteristic
 * reads and notifications, writes and an emptied setup queue. getServiceUuids names the services
 * GattManager queues setup requests for.
 */
package app.bluetooth.gatt;

import java.util.List;
import java.util.UUID;

import app.ble.BleDevice;

public abstract class GattEventListener {


    public void onConnected(BleDevice device) {}

    public abstract void onDisconnected(BleDevice device);

    public void onCharacteristicWrite(BleDevice device, UUID characteristic, byte[] data) {}

    public abstract void onMtuChanged(BleDevice device, int mtu);

    public abstract void onDeviceFound(BleDevice device);

    public abstract void onQueueEmpty(BleDevice device);

    public abstract void onCharacteristicRead(BleDevice device, UUID characteristic, byte[] data);

    public abstract List<UUID> getServiceUuids();
}
