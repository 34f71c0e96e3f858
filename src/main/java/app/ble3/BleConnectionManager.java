/*
 * Manages BLE GATT connections to scanned devices and runs each device's queued GATT operations
 * one at a time. A request for a device that has no GATT starts a connection. Once it connects,
 * services are discovered, and a setup queue (an MTU request plus notification enables) is drained
 * before any caller request. Each completion callback clears the device's busy flag (isConnected)
 * and calls processNextRequest, which is the only place operations start. Connections that drop
 * with an error before reaching the connected state are retried on the handler, with getState
 * counting attempts.
 */
package app.ble3;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import bluetooth.BleDevice;

import bluetooth.MacAddress;

import bluetooth.gatt.GattOperation;
import ble.operation.EnableNotificationOperation;
import ble.operation.RequestMtuOperation;

import mifare.reader.HexUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.LinkedBlockingQueue;

public class BleConnectionManager {

	private final String tag = BleConnectionManager.class.getSimpleName();

	private Context context;
	private BleEventListener listener;

	/**
	 * Bound to the constructing thread's looper; delayed reconnect attempts run on that thread.
	 */
	private Handler handler = new Handler();

	private List<BleDevice> devices = new ArrayList<>();

	/**
	 * Setup operations built after service discovery; an entry exists only until its queue is
	 * drained or the device is reset.
	 */
	private Map<BleDevice, Queue<GattOperation>> setupQueues = new HashMap<>();
	/**
	 * Caller requests; these survive reconnect retries and are dropped only when a disconnect is
	 * reported or disconnect is called.
	 */
	private Map<BleDevice, Queue<GattOperation>> requestQueues = new HashMap<>();

	/**
	 * Pending delayed retry per device, kept so that a successful connection or an explicit
	 * disconnect can cancel it.
	 */
	private HashMap<BleDevice, Runnable> reconnectTasks = new HashMap<>();

	public BleConnectionManager(Context context, BleEventListener listener) {
		this.context = context;
		this.listener = listener;
	}


	private void retryConnect(BleDevice bleDevice) {
		connect(bleDevice);
	}

	/**
	 * Clears link state and any unfinished setup queue but leaves queued requests, so they are
	 * still run after a retry connects.
	 */
	private void resetDevice(BleDevice bleDevice) {
		bleDevice.setGatt(null);
		bleDevice.setConnected(false);
		bleDevice.setReconnecting(false);
		bleDevice.setPaired(false);
		setupQueues.remove(bleDevice);
	}


	/**
	 * Linear search matching on the GATT handle; returns null when gatt is null or belongs to no
	 * tracked device.
	 */
	private BleDevice findDevice(BluetoothGatt gatt) {
		if (gatt != null) {
			for (BleDevice device : devices) {
				if (gatt.equals(device.getGatt())) {
					return device;
				}
			}
		}
		return null;
	}

	private BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, final int newState) {
			log(Log.DEBUG, "onConnectionStateChange : " + newState + ", status : " + status);

			BleDevice device = findDevice(gatt);
			boolean paired = false;
			switch (newState) {
				case BluetoothProfile.STATE_CONNECTED: {
					// Cancel any pending retry, since a late retry would call connect and close
					// this live GATT.
					handler.removeCallbacks(reconnectTasks.get(device));
					listener.onConnected(device);
					paired = true;

					// Discovery is started off the callback thread; onServicesDiscovered continues
					// the setup.
					new Thread(() -> discoverServicesIfNeeded(gatt)).start();
				}
				break;
				case BluetoothProfile.STATE_DISCONNECTED: {
					gatt.close();
					if (device == null) {
						return;
					}
					boolean wasPaired = device.isPaired();
					resetDevice(device);
					// A failed connection is retried a few times before the disconnect is reported
					if (status!= BluetoothGatt.GATT_SUCCESS && device.getState() <= 5 && device.getState() != 0 && !wasPaired) {
						// If state started at 0, the first connect sets 1, and failures at states
						// 1 to 5 each retry and raise it, up to 6; a failure at 6 is reported, so
						// there are at most six attempts.
						Runnable retry = () -> retryConnect(device);
						reconnectTasks.put(device, retry);
						handler.postDelayed(retry, 100);
					} else {
						listener.onDisconnected(device);
						device.setState(0);
						requestQueues.remove(device);
					}
				}
				break;
				default:
					return;
			}
			// Both handled branches reach here: true only after STATE_CONNECTED and false after a
			// disconnect; processNextRequest refuses to run operations while it is false.
			device.setPaired(paired);
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			Log.d(tag, "onServicesDiscovered");
			if (status != BluetoothGatt.GATT_SUCCESS) {
				log(Log.ERROR, "onServicesDiscovered error code:" + status);
			} else {
				BleDevice device = findDevice(gatt);
				if (device == null) {
					Log.e(tag, "Device not found after service discovery");
					return;
				}

				// Setup is rebuilt on every discovery, so each new connection repeats the MTU and
				// notification steps before caller requests.
				createSetupQueue(device);
				processNextRequest(device);
			}
		}



		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			Log.d(tag, "onCharacteristicRead");
			BleDevice device = findDevice(gatt);

			if (status != BluetoothGatt.GATT_SUCCESS) {
				log(Log.ERROR, "onCharacteristicRead error code:" + status);
			} else {
				listener.onCharacteristicValue(device, characteristic.getUuid(), characteristic.getValue());
			}
			// Clears the in-flight flag even on error so the queue keeps moving.
			device.setConnected(false);
			processNextRequest(device);
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			Log.d(tag, "onCharacteristicWrite");
			BleDevice device = findDevice(gatt);

			if (status != BluetoothGatt.GATT_SUCCESS) {
				log(Log.ERROR, "onCharacteristicWrite error code:" + status);
			} else {
				log(Log.DEBUG, "onCharacteristicWrite complete : " + HexUtils.toHex(characteristic.getValue()));
				listener.onCharacteristicWritten(device, characteristic.getUuid(), characteristic.getValue());
			}
			device.setConnected(false);
			processNextRequest(device);
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			// Notifications are unsolicited, so they neither clear the busy flag nor advance the
			// queue.
			BleDevice device = findDevice(gatt);
			log(Log.DEBUG, "onCharacteristicChanged : " + HexUtils.toHex(characteristic.getValue()));

			listener.onCharacteristicValue(device, characteristic.getUuid(), characteristic.getValue());
		}

		@Override
		public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			BleDevice device = findDevice(gatt);
			if (status != BluetoothGatt.GATT_SUCCESS) {
				log(Log.ERROR, "onDescriptorRead error code:" + status);
			}
			device.setConnected(false);
			processNextRequest(device);
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {

			BleDevice device = findDevice(gatt);
			if (status != BluetoothGatt.GATT_SUCCESS) {
				log(Log.ERROR, "onDescriptorWrite error code:" + status);
			}
			device.setConnected(false);
			processNextRequest(device);
		}

		@Override
		public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
			BleDevice device = findDevice(gatt);
			if (status != BluetoothGatt.GATT_SUCCESS) {
				log(Log.ERROR, "onReadRemoteRssi error code:" + status);
			}
			device.setConnected(false);
			processNextRequest(device);
		}

		@Override
		public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
			BleDevice device = findDevice(gatt);
			if (status != BluetoothGatt.GATT_SUCCESS) {
				log(Log.ERROR, "onMtuChanged error code:" + status + ", current mtu: " + mtu);
			} else {
				log(Log.DEBUG, "onMtuChanged new mtu:" + mtu);
			}
			// Reported even on failure, with whatever mtu the stack passed back.
			listener.onMtuChanged(device, mtu);

			device.setConnected(false);

			processNextRequest(device);
		}
	};

	private void discoverServicesIfNeeded(BluetoothGatt gatt) {
		// Services already cached on the GATT skip a new discovery.
		if (gatt.getServices() == null || gatt.getServices().size() == 0) {
			if (!gatt.discoverServices()) {
				log(Log.ERROR, "There was error on calling discover services");
			}
		}

	}

	private void connect(BleDevice device) {
		if (device != null) {
			BluetoothGatt gatt = device.getGatt();
			if (gatt != null) {
				// Releases the previous GATT client before a new one replaces it on the device.
				gatt.close();
			}

			log(Log.DEBUG, "initiatingConnection: " + HexUtils.toHex(device.getAddress()));

			int transport = BluetoothDevice.TRANSPORT_LE;

			BluetoothGatt newGatt;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				// autoConnect false asks for a direct connection; API 23 and later can pin the LE
				// transport, while older levels use the overload without it.
				newGatt = device.getDevice().connectGatt(context, false, gattCallback, transport);
			} else {
				newGatt = device.getDevice().connectGatt(context, false, gattCallback);
			}

			// Each attempt bumps the counter that the disconnect handler uses to cap retries.
			device.setState(device.getState() + 1);
			device.setGatt(newGatt);
		}

	}



	private void createSetupQueue(BleDevice device) {

		Queue<GattOperation> operations = new LinkedBlockingDeque<>();

		// MTU 512 is requested first, then one notification enable per listener service UUID, in
		// list order.
		operations.add(new RequestMtuOperation(512));

		if (listener.getServiceUuids() != null) {
			for (UUID uuid : listener.getServiceUuids()) {
				operations.add(new EnableNotificationOperation(uuid));
			}
		}

		setupQueues.put(device, operations);
	}

	/**
	 * Guards run in order: busy, no GATT (which starts a connection instead), not yet connected,
	 * and no services; only then is an operation taken, setup queue first.
	 */
	private void processNextRequest(BleDevice device) {
		log(Log.DEBUG, "next request");
		if (device.isConnected()) {
			log(Log.DEBUG, "Device is currently busy");
			return;
		}

		if (device.getGatt() == null) {
			log(Log.DEBUG, "Gatt not initialized");

			connect(device);
			return;
		}

		if (!device.isPaired()) {
			log(Log.DEBUG, "Device not yet connected");
			return;
		}

		if (device.getGatt().getServices() == null || device.getGatt().getServices().size() == 0) {
			log(Log.DEBUG, "Services not yet discovered");
			return;
		}

		Queue<GattOperation> setupQueue = setupQueues.get(device);
		GattOperation bleRequest = setupQueue != null ? setupQueue.poll() : null;
		if (bleRequest == null) {
			// A missing setup queue means setup already finished or has not started; only the call
			// that drains it reports completion.
			if (setupQueue != null) {
				setupQueues.remove(device);
				listener.onRequestsComplete(device);
				device.setReconnecting(true);
			}

			Queue<GattOperation> requests = requestQueues.get(device);

			bleRequest = requests != null ? requests.poll() : null;
			if (bleRequest == null) {
				return;
			}
		}

		// Set before execute so callbacks see the device busy; a false return is treated as no
		// callback pending, so the flag is cleared and the next request is tried at once.
		device.setConnected(true);
		if (!bleRequest.execute(device.getGatt())) {
			log(Log.ERROR, "Request failed: " + bleRequest.getClass());
			device.setConnected(false);
			processNextRequest(device);
		} else {
			log(Log.DEBUG, "Request performed: " + bleRequest.getClass());
		}
	}


	public void log(int type, String msg) {
		Log.println(type, tag, msg);
	}

	public void disconnect(BleDevice device) {
		// Cancels a pending retry so that it cannot reopen the connection afterwards.
		handler.removeCallbacks(reconnectTasks.remove(device));
		if (device.getGatt() != null) {
			log(Log.DEBUG, "Trying to close connection");
			device.getGatt().close();
			// The listener hears the disconnect only if the link had reached the connected state.
			if (device.isPaired()) {
				listener.onDisconnected(device);
				onDeviceDisconnected(device);
			}
			resetDevice(device);
			device.setState(0);
			requestQueues.remove(device);
		}
	}

	/**
	 * A null request adds nothing but still runs processNextRequest, which can start a connection.
	 */
	public void enqueueRequest(BleDevice device, GattOperation bleRequest) {
		Log.d(tag, "enqueue request " + bleRequest);

		Queue<GattOperation> requests = this.requestQueues.get(device);
		if (requests == null) {
			requests = new LinkedBlockingQueue<>();
			this.requestQueues.put(device, requests);
		}
		Log.d(tag, "adding to queue");
		if (bleRequest != null) {
			requests.offer(bleRequest);
		}
		processNextRequest(device);
	}


	public void onScanResult(BluetoothDevice result, int rssi, byte[] scanRecord) {

		// Devices are keyed by MAC bytes, so repeated scan hits update one entry instead of adding
		// new ones.
		byte[] address = new MacAddress(result.getAddress()).getBytes();

		BleDevice device = null;
		for (BleDevice trackedDevice : devices) {
			if (trackedDevice.matchesAddress(address)) {
				device = trackedDevice;
				break;
			}
		}

		if (device == null) {
			device = new BleDevice(address, result, rssi, scanRecord);
			devices.add(device);
		} else {
			device.addRssi(rssi);
			device.setScanRecord(scanRecord);
		}
		device.setLastSeen(System.currentTimeMillis());
		listener.onDeviceScanned(device);
	}

	public void onDeviceDisconnected(BleDevice device) {
	}

}
