package fingerprint;

import bluetooth.device.ConnectedDevice;

/**
 * Told when the reader's GATT connection comes up or goes down.
 */
public interface ConnectionListener {
    void onConnected(ConnectedDevice device);

    void onDisconnected(ConnectedDevice device);
}
