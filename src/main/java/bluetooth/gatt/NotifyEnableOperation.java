/*
 * GATT operation that turns on notifications for one characteristic. It looks the characteristic
 * up and enables notification locally. It then writes the enable value to the characteristic's
 * client configuration descriptor so the peer starts sending. It returns false whenever a step
 * cannot be done.
 */
package bluetooth.gatt;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import app.util.BleUuids;

import java.util.Objects;
import java.util.UUID;

public class NotifyEnableOperation extends GattOperation {
    private final String TAG = NotifyEnableOperation.class.getSimpleName();
    private final UUID characteristicUuid;

    public NotifyEnableOperation(UUID notifyUuid) {
        this.characteristicUuid = notifyUuid;
    }

    @Override
    public boolean execute(BluetoothGatt bluetoothGatt) {
        if (bluetoothGatt == null) {
            return false;
        }
        BluetoothGattCharacteristic characteristic = findCharacteristic(bluetoothGatt, characteristicUuid);
        // 16 is the notify property bit. A characteristic that is missing or lacks this bit is
        // left untouched.
        if (characteristic != null && (characteristic.getProperties() & 16) != 0) {
            bluetoothGatt.setCharacteristicNotification(characteristic, true);
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(BleUuids.clientConfigUuid);
            if (descriptor != null) {
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                // The result says whether the descriptor write was started, not whether it
                // completed.
                return bluetoothGatt.writeDescriptor(descriptor);
            }
            // Local notification stays enabled even when the descriptor is missing.
            return false;
        }
        Objects.toString(characteristicUuid);
        return false;
    }
}
