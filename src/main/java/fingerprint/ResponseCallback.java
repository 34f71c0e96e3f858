package fingerprint;

import bluetooth.device.ConnectedDevice;

/**
 * Delivers a BleDevice result to the caller.
 */
public interface ResponseCallback {
    void onResult(ConnectedDevice deviceInfo);
}
