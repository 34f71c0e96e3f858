/*
 * Manages BLE GATT connections to scanned devices and runs at most one GATT operation per device
 * at a time. Scan results enter through addOrUpdateDevice and callers submit work with
 * enqueueRequest. processNextRequest connects if needed and waits for readiness and service
 * discovery. It then drains a per-device setup queue (MTU, notifications) before the caller's
 * pending queue. Each completion callback clears the device's busy flag and calls
 * processNextRequest again, so the callbacks drive the queue. Disconnects either reach the
 * listener or trigger a bounded reconnect.
 */
package ble.gatt;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import bluetooth.gatt.GattOperation;
import bluetooth.gatt.MtuRequest;
import bluetooth.gatt.NotifyEnableOperation;

import bluetooth.device.ConnectedDevice;
import bluetooth.device.MacAddress;

import app.util.HexUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.LinkedBlockingQueue;

public class GattRequestManager {
    private final String tag = GattRequestManager.class.getSimpleName();

    /**
     * Main-looper handler, used only to post the delayed reconnect after a failed connection.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Every device reported by addOrUpdateDevice. GATT callbacks map back to entries here by GATT
     * instance, so a device missing from this list resolves to null.
     */
    private List<ConnectedDevice> devices = new ArrayList<>();
    private Context context;
    private GattEventListener listener;

    /**
     * Per-device setup operations built after service discovery. An entry is removed once drained,
     * so onQueueEmpty fires once per setup, and resetDevice drops it.
     */
    private Map<ConnectedDevice, Queue<GattOperation>> requestQueues = new ConcurrentHashMap<>();
    /**
     * Operations submitted through enqueueRequest. They are served only after the setup queue is
     * gone. They survive a retried reconnect but are removed when a disconnect is reported.
     */
    private Map<ConnectedDevice, Queue<GattOperation>> pendingRequests = new ConcurrentHashMap<>();

    public GattRequestManager(Context context, GattEventListener listener) {
        this.context = context;
        this.listener = listener;
    }

    private BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

        private void discoverServices(BluetoothGatt gatt) {
            if (gatt.getServices() == null || gatt.getServices().size() == 0) {
                boolean result = gatt.discoverServices();
                if (!result) {
                    log(Log.ERROR, "There was error on calling discover services");
                }
            }
        }

        private void reconnect(ConnectedDevice device) {
            connect(device);
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            log(Log.DEBUG, "onConnectionStateChange : " + newState + ", status : " + status);
            ConnectedDevice device = findDevice(gatt);

            switch (newState) {
                case BluetoothProfile.STATE_CONNECTED:
                    listener.onDeviceConnected(device);
                    // Discovery runs on its own thread, and setReady(true) below can happen before
                    // discovery ends. That is why processNextRequest also checks that services
                    // exist.
                    new Thread(() -> discoverServices(gatt)).start();
                    device.setReady(true);
                    break;
                case BluetoothProfile.STATE_DISCONNECTING:
                case BluetoothProfile.STATE_DISCONNECTED:
                    gatt.close();
                    if (device != null) {
                        // Captured before resetDevice, which clears the ready flag.
                        boolean wasReady = device.isReady();
                        resetDevice(device);

                        // Retry failed connections up to a limited number of attempts
                        if (status == BluetoothGatt.GATT_SUCCESS || device.getRssi() > 5 || wasReady) {
                            listener.onDeviceDisconnected(device);
                            device.setRssi(0);
                            pendingRequests.remove(device);
                        } else {
                            device.setRssi(device.getRssi() + 1);
                            handler.postDelayed(() -> reconnect(device), 100);
                        }

                        device.setReady(false);
                    }
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                log(Log.ERROR, "onServicesDiscovered error code:" + status);
                return;
            }

            ConnectedDevice device = findDevice(gatt);
            if (device == null) {
                return;
            }

            // Replaces any earlier setup queue and starts it. A failed discovery returns above and
            // leaves the device idle with nothing queued.
            queueDefaultRequests(device);
            processNextRequest(device);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            ConnectedDevice device = findDevice(gatt);

            if (status != BluetoothGatt.GATT_SUCCESS) {
                log(Log.ERROR, "onCharacteristicRead error code:" + status);
            } else {
                listener.onCharacteristicChanged(device, characteristic.getUuid(), characteristic.getValue());
            }
            // Clearing the busy flag lets processNextRequest start the next operation. This also
            // happens on failure, so one failed read does not stall the queue.
            device.setConnected(false);
            processNextRequest(device);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            ConnectedDevice device = findDevice(gatt);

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
            // Notifications are not replies to a queued operation, so the busy flag and queues are
            // left alone.
            ConnectedDevice device = findDevice(gatt);
            log(Log.DEBUG, "onCharacteristicChanged : " + HexUtils.toHex(characteristic.getValue()));
            listener.onCharacteristicChanged(device, characteristic.getUuid(), characteristic.getValue());
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            ConnectedDevice device = findDevice(gatt);

            if (status != BluetoothGatt.GATT_SUCCESS) {
                log(Log.ERROR, "onMtuChanged error code:" + status + ", current mtu: " + mtu);
            } else {
                log(Log.DEBUG, "onMtuChanged new mtu:" + mtu);
            }
            listener.onMtuChanged(device, mtu);

            device.setConnected(false);
            processNextRequest(device);
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            ConnectedDevice device = findDevice(gatt);

            if (status != BluetoothGatt.GATT_SUCCESS) {
                log(Log.ERROR, "onDescriptorRead error code:" + status);
            }
            device.setConnected(false);
            processNextRequest(device);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            ConnectedDevice device = findDevice(gatt);

            if (status != BluetoothGatt.GATT_SUCCESS) {
                log(Log.ERROR, "onDescriptorWrite error code:" + status);
            }
            device.setConnected(false);
            processNextRequest(device);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            ConnectedDevice device = findDevice(gatt);

            if (status != BluetoothGatt.GATT_SUCCESS) {
                log(Log.ERROR, "onReadRemoteRssi error code:" + status);
            }
            device.setConnected(false);
            processNextRequest(device);
        }
    };

    /**
     * Matches by GATT instance, so a null gatt, or one already detached by resetDevice, yields
     * null.
     */
    private ConnectedDevice findDevice(BluetoothGatt gatt) {
        if (gatt != null) {
            for (ConnectedDevice device : devices) {
                if (gatt.equals(device.getGatt())) {
                    return device;
                }
            }
        }
        return null;
    }

    /**
     * Clears per-connection state and the setup queue but leaves pendingRequests, so each caller
     * decides whether queued work survives.
     */
    private void resetDevice(ConnectedDevice device) {
        device.setGatt(null);
        device.setConnected(false);
        device.setPending(false);
        device.setReady(false);
        requestQueues.remove(device);
    }

    /**
     * Closes any previous GATT before opening a new one without autoConnect. On Android M and
     * later it requests the LE transport explicitly, and results arrive in gattCallback.
     */
    private void connect(ConnectedDevice device) {
        if (device != null) {
            BluetoothGatt gatt = device.getGatt();
            if (gatt != null) {
                gatt.close();
            }

            log(Log.DEBUG, "initiatingConnection: " + HexUtils.toHex(device.getAddress()));
            device.setGatt(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                    device.getDevice().connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE) :
                    device.getDevice().connectGatt(context, false, gattCallback));
        }
    }

    /**
     * Always starts with an MTU request of 512, followed by one notification-enable operation per
     * UUID from getServiceUuids, which is called twice here.
     */
    private void queueDefaultRequests(ConnectedDevice device) {
        Queue<GattOperation> queue = new LinkedBlockingDeque<>();
        //Request MTU size
        queue.add(new MtuRequest(512));

        //Queue an operation for each UUID the listener provides
        if (listener.getServiceUuids() != null) {
            for (UUID serviceUuid : listener.getServiceUuids()) {
                queue.add(new NotifyEnableOperation(serviceUuid));
            }
        }
        requestQueues.put(device, queue);
    }

    /**
     * isConnected acts as the busy flag. The checks run in order: busy, no GATT (starts a
     * connection), not ready, no services yet. Any of them ends the call, and a later callback
     * resumes processing.
     */
    private void processNextRequest(ConnectedDevice device) {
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

        if (!device.isReady()) {
            log(Log.DEBUG, "Device not yet connected");
            return;
        }

        if (device.getGatt().getServices() == null || device.getGatt().getServices().size() == 0) {
            log(Log.DEBUG, "Services not yet discovered");
            return;
        }

        Queue<GattOperation> queue = requestQueues.get(device);
        GattOperation operation = queue != null ? queue.poll() : null;

        // An empty setup queue is removed, the listener hears onQueueEmpty and the device is
        // marked pending. Later calls find no setup queue and go straight to pending operations.
        if (operation == null) {
            if (queue != null) {
                requestQueues.remove(device);
                listener.onQueueEmpty(device);
                device.setPending(true);
            }

            Queue<GattOperation> pending = pendingRequests.get(device);
            operation = pending != null ? pending.poll() : null;

            if (operation == null) {
                return;
            }
        }

        // Set before execute so overlapping calls, such as from enqueueRequest, return early while
        // the operation is in flight. A false return clears it and recurses to the next operation,
        // which ends once both queues are empty.
        device.setConnected(true);
        if (!operation.execute(device.getGatt())) {
            log(Log.ERROR, "Request failed: " + operation.getClass());
            device.setConnected(false);
            processNextRequest(device);
        } else {
            log(Log.DEBUG, "Request performed: " + operation.getClass());
        }
    }

    /**
     * Closes every device, then forgets all devices and both queue maps.
     */
    public void disconnectAll() {
        for (ConnectedDevice device : devices) {
            disconnect(device);
        }
        devices.clear();
        requestQueues.clear();
        pendingRequests.clear();
    }

    /**
     * Does nothing when the device has no GATT. Otherwise it closes the GATT, reports the
     * disconnect only if the link was ready, and drops pending work and the rssi count, as the
     * give-up path in onConnectionStateChange does.
     */
    public void disconnect(ConnectedDevice device) {
        if (device.getGatt() != null) {
            log(Log.DEBUG, "Trying to close connection");
            device.getGatt().close();
            if (device.isReady()) {
                listener.onDeviceDisconnected(device);
            }
            resetDevice(device);
            device.setRssi(0);
            pendingRequests.remove(device);
        }
    }

    /**
     * The body is empty, so every log call in this class has no effect.
     */
    public void log(int level, String message) {
    }

    /**
     * Looks up the device by its parsed address bytes. A new address creates a ConnectedDevice
     * with this rssi and payload, and a known one gets addRssi and the new payload. Either way the
     * timestamp is refreshed and onDeviceScanned fires.
     */
    public void addOrUpdateDevice(BluetoothDevice device, int rssi, byte[] payload) {
        byte[] address = new MacAddress(device.getAddress()).getBytes();
        ConnectedDevice connectedDevice = null;

        for (ConnectedDevice cd : devices) {
            if (cd.matchesAddress(address)) {
                connectedDevice = cd;
                break;
            }
        }

        if (connectedDevice == null) {
            connectedDevice = new ConnectedDevice(address, device, rssi, payload);
            devices.add(connectedDevice);
        } else {
            connectedDevice.addRssi(rssi);
            connectedDevice.setPayload(payload);
        }
        connectedDevice.setTimestamp(System.currentTimeMillis());
        listener.onDeviceScanned(connectedDevice);
    }

    /**
     * Appends to the device's pending queue and starts processing. A null operation still creates
     * the queue and calls processNextRequest, which connects if the device has no GATT.
     */
    public void enqueueRequest(ConnectedDevice device, GattOperation operation) {
        Objects.toString(operation);

        Queue<GattOperation> queue = pendingRequests.get(device);
        if (queue == null) {
            queue = new LinkedBlockingQueue<>();
            pendingRequests.put(device, queue);
        }

        if (operation != null) {
            queue.offer(operation);
        }

        processNextRequest(device);
    }
}
