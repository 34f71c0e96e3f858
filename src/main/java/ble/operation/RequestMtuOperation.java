/*
 * Asks a GATT server for a different MTU, clamping the requested size into the range 23 to 517
 * before sending it.
 */
package ble.operation;

import bluetooth.gatt.GattOperation;

import android.bluetooth.BluetoothGatt;
import android.util.Log;

public class RequestMtuOperation extends GattOperation {

    private final String tag = RequestMtuOperation.class.getSimpleName();

    private int mtu;


    public RequestMtuOperation(int mtu) {
        // Out-of-range values are clamped rather than rejected, so 10 becomes 23 and 600 becomes
        // 517.
        if(mtu < 23){
            this.mtu = 23; //Minimum MTU is 23
        }
        else if(mtu > 517){
            this.mtu = 517; //Maximum MTU is 517
        }
        else {
            this.mtu = mtu;
        }
    }

    @Override
    public boolean execute(BluetoothGatt gatt) {
        if(gatt == null){
            Log.e(tag, "Gatt cannot be null");
            return false;
        }

        return gatt.requestMtu(mtu);
    }
}
