/*
 * Writes a fixed byte array to one characteristic. execute looks the characteristic up by UUID,
 * checks that it accepts writes, stores the bytes in it and starts the write, and it returns false
 * if any check fails.
 */
package ble.operation;

import bluetooth.gatt.GattOperation;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

import java.util.UUID;

public class WriteCharacteristicOperation extends GattOperation {

    private final String tag = WriteCharacteristicOperation.class.getSimpleName();

    private final UUID characteristicUuid;

    /**
     * The constructor keeps the array reference it is given, so later changes to that array change
     * what execute writes.
     */
    private byte[] value;

    public WriteCharacteristicOperation(UUID characteristicUuid, byte[] value) {
        this.characteristicUuid = characteristicUuid;
        this.value = value;
    }

    @Override
    public boolean execute(BluetoothGatt gatt) {
        if(gatt == null) {
            Log.e(tag, "Gatt cannot be null");
            return false;
        }

        BluetoothGattCharacteristic characteristic = findCharacteristic(gatt, characteristicUuid);

        if(characteristic == null){
            Log.e(tag, "Characteristic " + characteristicUuid + " not found");
            return false;
        }

        // Either write property is enough, with or without response, so a characteristic that
        // offers only one of them still passes.
        if((characteristic.getProperties() & (BluetoothGattCharacteristic.PROPERTY_WRITE |
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) != 0){
            characteristic.setValue(value);

            return gatt.writeCharacteristic(characteristic);
        }
        else {
            Log.e(tag, "Characteristic does not support write");
        }
        return false;
    }
}
