package bluetooth.gatt;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.UUID;

/**
 * One queued GATT step, run by GattRequestManager; execute returns false when it could not start.
 */
public abstract class GattOperation {

    public abstract boolean execute(BluetoothGatt bluetoothGatt);

    /** The characteristic with this uuid in any discovered service, or null. */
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
