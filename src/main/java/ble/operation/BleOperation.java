package ble.operation;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.UUID;

/**
 * One queued GATT request (BleConnectionManager runs them one at a time): execute() sends it and
 * says whether it was sent.
 */
public abstract class BleOperation {

    public abstract boolean execute(BluetoothGatt gatt);

    /** The characteristic with the UUID in any of the device's discovered services, or null. */
    protected BluetoothGattCharacteristic findCharacteristic(BluetoothGatt gatt, UUID uuid) {
        for (BluetoothGattService service : gatt.getServices()) {
            BluetoothGattCharacteristic characteristic = service.getCharacteristic(uuid);
            if (characteristic != null) {
                return characteristic;
            }
        }
        return null;
    }
}
