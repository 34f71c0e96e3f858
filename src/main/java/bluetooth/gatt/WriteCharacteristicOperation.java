/*
 * GATT operation that writes a fixed byte payload to one characteristic. It returns false when the
 * GATT handle or the characteristic is missing, or when the characteristic is not writable.
 */
package bluetooth.gatt;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import java.util.Objects;
import java.util.UUID;

public class WriteCharacteristicOperation extends GattOperation {
    private final String TAG = WriteCharacteristicOperation.class.getSimpleName();
    private final UUID characteristicUuid;
    private byte[] value;

    public WriteCharacteristicOperation(UUID characteristicId, byte[] payload) {
        this.characteristicUuid = characteristicId;
        this.value = payload;
    }

    @Override
    public boolean execute(BluetoothGatt bluetoothGatt) {
        if (bluetoothGatt == null)
            return false;
        BluetoothGattCharacteristic characteristic = findCharacteristic(bluetoothGatt, characteristicUuid);
        if (characteristic == null) {
            Objects.toString(characteristicUuid);
            return false;
        }
        // Needs WRITE or WRITE_NO_RESPONSE support
        int props = characteristic.getProperties();
        // Mask 12 is bit 4 plus bit 8, the two write property bits.
        if ((props & 12) == 0) {
            return false;
        }
        // The value is placed on the characteristic object and sent by writeCharacteristic. That
        // call's result only says whether the write was started.
        characteristic.setValue(value);
        return bluetoothGatt.writeCharacteristic(characteristic);
    }
}
