/*
 * Keeps BLE GATT connections to devices seen in scans and runs GATT requests one at a time per
 * device. onScanResult records each device, and connect opens its link through the shared
 * gattCallback. Once a link is up, services are discovered on a new thread. onServicesDiscovered
 * then builds a setup queue in pendingRequests: an MTU request followed by one
 * CharacteristicRequest per listener service. processNextRequest drains that queue first and then
 * the caller queue filled by enqueueRequest. Each completion callback clears the device's
 * connected flag, which serves as the busy marker, and calls processNextRequest again; failed
 * links are retried through handler and retryTasks.
 */
package app.bluetooth.gatt;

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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.LinkedBlockingQueue;

import app.ble.BleDevice;
import app.ble.MacAddress;
import app.ble2.HexUtils;
import app.bluetooth.request.CharacteristicRequest;
import app.bluetooth.request.GattRequest;
import app.bluetooth.request.MtuRequest;

public class GattManager {

    private final String tag = GattManager.class.getSimpleName();
    /**
     * Built with the no-argument constructor, so it uses the Looper of the thread that creates the
     * manager, and delayed reconnects run there.
     */
    private Handler handler = new Handler();

    /**
     * Filled only by onScanResult, never pruned here; findDevice scans it linearly to map a
     * BluetoothGatt back to its device.
     */
    private List<BleDevice> devices = new ArrayList<>();
    /**
     * Setup queue per device, rebuilt after each service discovery; resetDevice drops it, and
     * processNextRequest removes it once drained, firing onQueueEmpty a single time per queue.
     */
    private Map<BleDevice, Queue<GattRequest>> pendingRequests = new HashMap<>();
    /**
     * Caller requests from enqueueRequest; they run only after the device's setup queue is gone,
     * survive resetDevice and reconnects, and are cleared by disconnect.
     */
    private Map<BleDevice, Queue<GattRequest>> queuedRequests = new HashMap<>();
    /**
     * Holds the pending reconnect Runnable per device so STATE_CONNECTED or disconnect can cancel
     * it on the handler.
     */
    private HashMap<BleDevice, Runnable> retryTasks = new HashMap<>();
    private GattEventListener callback;
    private Context context;


    public GattManager(Context context, GattEventListener callback) {
        this.context = context;
        this.callback = callback;

    }


    /**
     * Shared by every connectGatt call; each callback finds its BleDevice by comparing the
     * BluetoothGatt with the handle stored on each device.
     */
    private BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {

            log(Log.DEBUG, "onConnectionStateChange : " + newState + ", status : " + status);

            BleDevice currDevice = findDevice(gatt);

            switch (newState) {
                case BluetoothProfile.STATE_DISCONNECTED:
                    // The dropped handle is closed before deciding between retry and reset, since
                    // connect opens a fresh handle either way.
                    gatt.close();

                    if (currDevice != null) {
                        log(Log.DEBUG, "Disconnected: retry:" + currDevice.getRetryCount() + ", wasConnected:" + currDevice.isPaired());

                        // Only failed attempts on a device not marked as linked are retried. With
                        // the count starting at 0, failures at counts 0 through 5 each retry,
                        // giving six retries; the seventh failure, at count 6, reaches
                        // onDisconnected and resets the count. A drop with status 0, or of a
                        // linked device, is reported at once.
                        if (status != 0
                            && currDevice.getRetryCount() <= 5
                            && !currDevice.isPaired()) {
                            resetDevice(currDevice);
                            log(Log.DEBUG, "Connection retrying count:" + currDevice.getRetryCount());
                            currDevice.setRetryCount(currDevice.getRetryCount() + 1);

                            // The retry goes through connectDevice after 100 ms, and the Runnable
                            // is kept so a later link or disconnect can remove it.
                            Runnable retry = () -> connectDevice(currDevice);
                            retryTasks.put(currDevice, retry);
                            handler.postDelayed(retry, 100);
                        } else {
                            resetDevice(currDevice);
                            callback.onDisconnected(currDevice);
                            currDevice.setRetryCount(0);
                            retryTasks.remove(currDevice);
                        }

                        currDevice.setPaired(false);
                    }
                    break;

                case BluetoothProfile.STATE_CONNECTED:
                    // A stale retry must not run after the link is up, because connect closes
                    // whatever handle the device holds.
                    handler.removeCallbacks(retryTasks.get(currDevice));
                    callback.onConnected(currDevice);
                    // Discovery is requested off the callback, and its result arrives in
                    // onServicesDiscovered; the linked flag is set here, which processNextRequest
                    // checks before running anything.
                    new Thread(() -> discoverServices(gatt)).start();
                    currDevice.setPaired(true);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {

            Log.d(tag, "onServicesDiscovered");

            // On failure nothing is queued, so the device stays idle until another call to
            // processNextRequest.
            if (status != BluetoothGatt.GATT_SUCCESS) {

                log(Log.ERROR, "onServicesDiscovered error code:" + status);
                return;
            }
            BleDevice device = findDevice(gatt);
            if (device == null) {
                Log.e(tag, "Device not found after service discovery");
                return;
            }

            // queue the setup requests for the discovered services
            initRequestQueue(device);
            processNextRequest(device);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

            Log.d(tag, "onCharacteristicRead");
            BleDevice device = findDevice(gatt);
            if (status != BluetoothGatt.GATT_SUCCESS) {
                log(Log.ERROR, "onCharacteristicRead error code:" + status);
            } else {
                callback.onCharacteristicRead(device, characteristic.getUuid(),
                        characteristic.getValue());
            }
            // The busy flag must be cleared before processNextRequest, which otherwise returns
            // early and stalls both queues; the write, descriptor, RSSI and MTU callbacks do the
            // same hand-off.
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
                callback.onCharacteristicWrite(device, characteristic.getUuid(),
                        characteristic.getValue());
            }
            device.setConnected(false);
            processNextRequest(device);
        }

        // Notifications are passed to the listener as reads but do not advance the queue, since
        // they answer no request.
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            BleDevice device = findDevice(gatt);
            log(Log.DEBUG, "onCharacteristicChanged : " + HexUtils.toHex(characteristic.getValue()));
            callback.onCharacteristicRead(device, characteristic.getUuid(),
                    characteristic.getValue());
        }

        // Descriptor and RSSI results reach no listener method; they only free the device for its
        // next request.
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

            // The listener is told the MTU even when the change failed, with the value the stack
            // reported.
            callback.onMtuChanged(device, mtu);
            device.setConnected(false);
            processNextRequest(device);
        }
    };

    /**
     * Discovery is requested only when the handle reports no services; a false return from
     * discoverServices is logged and nothing else happens.
     */
    private void discoverServices(BluetoothGatt gatt) {

        if ((gatt.getServices() == null || gatt.getServices().size() == 0)
                && !gatt.discoverServices()) {
            log(Log.ERROR, "There was error on calling discover services");
        }
    }

    private void connectDevice(BleDevice bleDevice) {

        connect(bleDevice);
    }

    /**
     * Clears the handle, all flags and the setup queue, but keeps queuedRequests and the retry
     * count, so caller requests and retry limits carry over a reconnect.
     */
    private void resetDevice(BleDevice device) {

        device.setGatt(null);
        device.setConnected(false);
        device.setDiscovered(false);
        device.setPaired(false);
        pendingRequests.remove(device);
    }

    /**
     * Returns null for a null handle or for one no longer stored on any device, such as a handle
     * replaced by a later connect.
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

    /**
     * The new handle is stored right away so callbacks for it can be matched by findDevice; null
     * devices are ignored.
     */
    private void connect(BleDevice device) {

        if (device != null) {
            // to be safe, close existing connection
            BluetoothGatt btGatt = device.getGatt();
            if (btGatt != null) {
                btGatt.close();
            }
            log(Log.DEBUG, "initiatingConnection: " + HexUtils.toHex(device.getData()));
            // From API 23 (M) the LE transport is forced; autoConnect is false in both branches.
            device.setGatt(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? device.getDevice().connectGatt(context, false, gattCallback,
                    BluetoothDevice.TRANSPORT_LE) : (device.getDevice().connectGatt(context, false, gattCallback)));
        }
    }

    /**
     * Replaces any existing setup queue. The MTU request of 512 always comes first, followed by
     * one CharacteristicRequest per service UUID in the listener's order; a null list leaves only
     * the MTU request.
     */
    private void initRequestQueue(BleDevice device) {

        Queue<GattRequest> queue = new LinkedBlockingDeque<>();
        queue.add(new MtuRequest(512));
        if (callback.getServiceUuids() != null) {
            for (UUID service : callback.getServiceUuids()) {
                queue.add(new CharacteristicRequest(service));
            }
        }

        pendingRequests.put(device, queue);
    }

    /**
     * Runs at most one request per device. The gates apply in order: busy, no handle (which starts
     * a connection), not linked, no services yet. Example: setup queue [MtuRequest,
     * CharacteristicRequest A]. The first call runs the MTU request, and onMtuChanged calls back
     * to run A. After A completes, the poll returns null, so onQueueEmpty fires and the device is
     * marked discovered; after that, requests come from queuedRequests.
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

        GattRequest request = null;
        Queue<GattRequest> requests = pendingRequests.get(device);
        if (requests != null) {
            request = requests.poll();
        }
        // A null setup queue, either never built or already drained, skips straight to the caller
        // queue without firing onQueueEmpty again.
        if (request == null) {
            if (requests != null) {
                pendingRequests.remove(device);
                callback.onQueueEmpty(device);
                device.setDiscovered(true);
            }
            Queue<GattRequest> subsequentRequests = queuedRequests
                    .get(device);
            if (subsequentRequests != null) {
                request = subsequentRequests.poll();
            }

            if (request == null) {
                return;
            }
        }

        // The busy flag is set before execute so that a completion callback cannot start a second
        // request; on a false return it is cleared, and the recursion moves on to the next queued
        // request, skipping each failing one in turn.
        device.setConnected(true);
        if (!request.execute(device.getGatt())) {
            log(Log.ERROR, "Request failed: " + request.getClass());
            // by unknown reason request failed
            device.setConnected(false);
            processNextRequest(device);
        } else {
            log(Log.DEBUG, "Request performed: " + request.getClass());
        }

    }

    /**
     * Cancels any pending reconnect first. The rest runs only when a handle exists: it is closed,
     * the listener and onDeviceDisconnected hear of it only if the device was linked, and then all
     * state, the retry count and the caller queue are cleared.
     */
    public void disconnect(BleDevice device) {

        handler.removeCallbacks(retryTasks.remove(device));
        if (device.getGatt() != null) {
            log(Log.DEBUG, "Trying to close connection");
            device.getGatt().close();
            if (device.isPaired()) {
                callback.onDisconnected(device);
                onDeviceDisconnected(device);
            }
            resetDevice(device);
            device.setRetryCount(0);
            queuedRequests.remove(device);
        }
    }

    /**
     * The caller queue is created lazily. A null request adds nothing but still calls
     * processNextRequest, which can start a connection when the device has no handle.
     */
    public void enqueueRequest(BleDevice device, GattRequest request) {
        Log.d(tag, "enqueue request " + request);

        Queue<GattRequest> queue = queuedRequests.get(device);
        if (queue == null) {
            queue = new LinkedBlockingQueue<>();
            queuedRequests.put(device, queue);
        }

        Log.d(tag, "adding to queue");
        if (request != null) {
            queue.offer(request);
        }
        processNextRequest(device);

    }

    public void log(int priority, String message) {
        Log.println(priority, tag, message);
    }

    /**
     * Devices are matched by their MAC bytes through matchesScanRecord. A match gets a new RSSI
     * sample and scan data, while an unknown address adds a new BleDevice. Either way the
     * timestamp is refreshed and onDeviceFound fires for every scan result.
     */
    public void onScanResult(BluetoothDevice scanBtDevice, int rssi, byte[] scanRecord) {

        BleDevice device = null;
        MacAddress macAddress = new MacAddress(scanBtDevice.getAddress());
        byte[] macBytes = macAddress.getBytes();
        for (BleDevice currDev : devices) {
            if (currDev.matchesScanRecord(macBytes)) {
                device = currDev;
                break;
            }
        }
        if (device == null) {
            device = new BleDevice(macBytes, scanBtDevice, rssi, scanRecord);
            devices.add(device);
        } else {
            device.addRssiSample(rssi);
            device.setData(scanRecord);
        }
        device.setTimestamp(System.currentTimeMillis());
        callback.onDeviceFound(device);
    }

    /**
     * Empty hook, called from disconnect only when the device was linked.
     */
    public void onDeviceDisconnected(BleDevice currDevice) {}
}
