/*
 * Callback contract through which the GATT request manager reports scans, connections,
 * disconnections, notifications, completed writes, MTU results and an emptied setup queue. The
 * manager also reads from it the service UUIDs it should enable notifications on.
 */
package ble.gatt;

import bluetooth.device.ConnectedDevice;

import java.util.List;
import java.util.UUID;

public abstract class GattEventListener {

    public abstract void onCharacteristicChanged(ConnectedDevice device,
                                                 UUID characteristicUuid,
                                                 byte[] value);

    public abstract void onCharacteristicWritten(ConnectedDevice device,
                                                 UUID characteristicUuid,
                                                 byte[] value);
    public abstract void onQueueEmpty(ConnectedDevice device);

    public abstract void onDeviceScanned(ConnectedDevice device);

    public abstract void onDeviceConnected(ConnectedDevice device);

    public abstract void onDeviceDisconnected(ConnectedDevice device);

    /**
     * Optional hook, and the default does nothing. It is called after every MTU reply, whether it
     * succeeded or failed.
     */
    public void onMtuChanged(ConnectedDevice device, int mtu) {}

    public abstract List<UUID> getServiceUuids();
}
