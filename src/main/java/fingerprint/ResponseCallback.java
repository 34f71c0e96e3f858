/*
 * Delivers a BleDevice result to the caller of an operation.
 */
package fingerprint;

import app.ble.BleDevice;

public interface ResponseCallback {
    void onResult(BleDevice deviceInfo);
}
