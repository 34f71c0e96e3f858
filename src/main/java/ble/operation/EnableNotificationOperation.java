/*
 * Turns on notifications for one characteristic of a connected GATT server, as a GattOperation
 * whose execute returns whether the request was started. It finds the characteristic by UUID,
 * checks that it supports notify, enables local delivery, and then writes the enable value to the
 * descriptor found by BleUuids.CLIENT_CONFIG_DESCRIPTOR.
 */
package ble.operation;

import bluetooth.gatt.GattOperation;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.util.Log;

import mifare.reader.BleUuids;

import java.util.UUID;

public class EnableNotificationOperation extends GattOperation {

    private final String tag = EnableNotificationOperation.class.getSimpleName();

    private final UUID characteristicUuid;

    public EnableNotificationOperation(UUID characteristicUuid) {
        this.characteristicUuid = characteristicUuid;
    }

    @Override
    public boolean execute(BluetoothGatt gatt) {
        if(gatt == null){
            Log.e(tag, "Gatt cannot be null");
            return false;
        }

        if(characteristicUuid == null){
            Log.e(tag, "Characteristic uuid cannot be null");
        }

        BluetoothGattCharacteristic characteristic = findCharacteristic(gatt, characteristicUuid);

        if(characteristic == null){
            Log.e(tag, "Characteristic " + characteristicUuid + " not found");
            return false;
        }

        // Notifications need both steps: setCharacteristicNotification lets the Android stack
        // deliver changes, and the descriptor write asks the remote device to send them.
        if((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0){
            gatt.setCharacteristicNotification(characteristic, true);
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(BleUuids.CLIENT_CONFIG_DESCRIPTOR);
            if(descriptor != null) {
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                // The descriptor write finishes later through the GATT callback, so true here only
                // means the write was started.
                return gatt.writeDescriptor(descriptor);
            }
            else {
                return false;
            }
        }
        else{
            Log.e(tag, "Characteristic " + characteristicUuid + " does not support notification");
        }
        return false;
    }
}
