/*
 * GATT operation that asks the connected peer for a new MTU, kept within 23 to 517.
 */
package bluetooth.gatt;

import android.bluetooth.BluetoothGatt;

public class MtuRequest extends GattOperation {
    private final String TAG = MtuRequest.class.getSimpleName();
    private int mtu;

    public MtuRequest(int mtuRequest) {
        // Clamp to valid range
        int candidate = mtuRequest;
        // Out-of-range requests are clamped rather than rejected: 10 becomes 23 and 600 becomes
        // 517.
        if (candidate < 23) {
            candidate = 23;
        } else if (candidate > 517) {
            candidate = 517;
        }
        this.mtu = candidate;
    }

    @Override
    public boolean execute(BluetoothGatt bluetoothGatt) {
        if (bluetoothGatt == null) {
            return false;
        }
        // requestMtu only reports whether the request was started. The negotiated value arrives
        // later through the GATT callback.
        return bluetoothGatt.requestMtu(mtu);
    }
}
