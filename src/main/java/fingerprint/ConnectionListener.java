package fingerprint;

import app.ble.BleDevice;

/**
 * Told when the reader's GATT connection comes up or goes down.
 */
public interface ConnectionListener {
    void onConnected(BleDevice device);

    void onDisconnected(BleDevice device);
}
