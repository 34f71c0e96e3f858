/*
 * Callbacks the connection manager invokes. Scan results, values, disconnects and service UUIDs
 * must be implemented; the rest default to no-ops.
 */
package app.ble3;

import bluetooth.BleDevice;

import java.util.List;
import java.util.UUID;

public abstract class BleEventListener {


	/**
	 * May return null, in which case setup enables no notifications.
	 */
	public abstract List<UUID> getServiceUuids();

	public abstract void onDeviceScanned(BleDevice device);

	public abstract void onCharacteristicValue(BleDevice device, UUID characteristic, byte[] newValue);

	public abstract void onDisconnected(BleDevice device);

	public void onConnected(BleDevice device) {

	}

	public void onMtuChanged(BleDevice device, int mtu) {

	}

	public void onCharacteristicWritten(BleDevice device, UUID uuid, byte[] value) {
	}

	public void onRequestsComplete(BleDevice device) {

	}


}
