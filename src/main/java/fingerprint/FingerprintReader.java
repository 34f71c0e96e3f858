package fingerprint;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import app.ble.BleDevice;
import ble.gatt.GattEventListener;
import ble.gatt.GattRequestManager;
import bluetooth.device.ConnectedDevice;
import bluetooth.gatt.WriteCharacteristicOperation;

/**
 * The BLE fingerprint reader: scans through the LE scanner, connects through GattRequestManager and is
 * MessageChannel's Transport (frames are written to the write characteristic, notifications feed
 * onRawData). The UUIDs and the address byte are not named anywhere in the first commit; these are
 * the ones the reader stand-in (stubs/host) speaks.
 */
public class FingerprintReader implements Transport, DeviceCommands {
    public static final UUID SERVICE = UUID.fromString("6c400001-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID WRITE = UUID.fromString("6c400002-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID NOTIFY = UUID.fromString("6c400003-b5a3-f393-e0a9-e50e24dcca9e");
    public static final byte ADDRESS = 0x01;

    private final GattRequestManager gattManager;
    private final MessageChannel channel;
    private ConnectedDevice target;
    private BleDevice targetDevice;
    /** The scanned devices as the app sees them, each with the SDK's device it stands for. */
    private final Map<BleDevice, ConnectedDevice> scanned = new HashMap<>();
    /** The ATT MTU; a frame is at most MTU - 3 bytes. */
    private int mtu = 23;
    private ResponseCallback scanCallback;
    private ConnectionListener connectionListener;
    private boolean scanning;

    private final ScanCallback leScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            gattManager.addOrUpdateDevice(result.getDevice(), result.getRssi(),
                    result.getScanRecord() == null ? null : result.getScanRecord().getBytes());
        }
    };

    public FingerprintReader(Context context) {
        channel = new MessageChannel(this);
        gattManager = new GattRequestManager(context, new GattEventListener() {
            @Override
            public void onDeviceConnected(ConnectedDevice device) {
                if (connectionListener != null) connectionListener.onConnected(targetDevice);
            }

            @Override
            public void onDeviceDisconnected(ConnectedDevice device) {
                channel.setReady(false);
                if (connectionListener != null) connectionListener.onDisconnected(targetDevice);
            }

            @Override
            public void onMtuChanged(ConnectedDevice device, int value) {
                mtu = value;
            }

            @Override
            public void onDeviceScanned(ConnectedDevice device) {
                // The SDK's device keeps the scan's signal under mtu (its rssi counts the retries).
                BleDevice seen = new BleDevice(device.getAddress(), device.getDevice(), device.getMtu(), null);
                scanned.put(seen, device);
                if (scanning && scanCallback != null) scanCallback.onResult(seen);
            }

            @Override
            public void onQueueEmpty(ConnectedDevice device) {
                channel.setReady(true);
            }

            @Override
            public void onCharacteristicWritten(ConnectedDevice device, UUID characteristic, byte[] data) {
            }

            @Override
            public void onCharacteristicChanged(ConnectedDevice device, UUID characteristic, byte[] data) {
                if (NOTIFY.equals(characteristic)) channel.onRawData(data);
            }

            @Override
            public List<UUID> getServiceUuids() {
                return Collections.singletonList(NOTIFY);
            }
        });
    }

    public void setScanCallback(ResponseCallback callback) {
        scanCallback = callback;
    }

    public void startScan() {
        BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        if (scanner == null || scanning) return;
        scanning = true;
        scanner.startScan(leScanCallback);
    }

    public void stopScan() {
        BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        if (scanner != null && scanning) scanner.stopScan(leScanCallback);
        scanning = false;
    }

    public void setTargetDevice(BleDevice device) {
        targetDevice = device;
        target = scanned.get(device);
    }

    public void setConnectionListener(ConnectionListener listener) {
        connectionListener = listener;
    }

    /** Drops what is queued on the channel and closes the connection. */
    public void disconnect() {
        channel.clear();
        channel.setReady(false);
        if (target != null) gattManager.disconnect(target);
    }

    @Override
    public int getMaxPduLength() {
        return mtu - 3;
    }

    @Override
    public void write(byte[] data) {
        gattManager.enqueueRequest(target, new WriteCharacteristicOperation(WRITE, data));
    }

    @Override
    public void connect() {
        if (target != null) gattManager.enqueueRequest(target, null);
    }

    @Override
    public byte getAddress() {
        return ADDRESS;
    }

    public EnrollmentOperation createCamabioEnrollment() {
        return new EnrollmentOperation(DeviceType.CAMABIO, channel, channel);
    }

    public EnrollmentOperation createSupremaEnrollment() {
        return new EnrollmentOperation(DeviceType.SUPREMA, channel, channel);
    }

    public ReadCommand createCamabioWrite(int templateNo, int templateDataId, byte[] data) {
        return store(DeviceType.CAMABIO, templateNo, templateDataId, data);
    }

    public ReadCommand createSupremaWrite(int credentialId, int templateDataId, byte[] data) {
        return store(DeviceType.SUPREMA, credentialId, templateDataId, data);
    }

    @Override
    public ReadCommand createCamabioRead(int credentialId, int templateDataId, byte[] data) {
        return store(DeviceType.CAMABIO, credentialId, templateDataId, data);
    }

    @Override
    public ReadCommand createSupremaRead(int credentialId, int templateDataId, byte[] data) {
        return store(DeviceType.SUPREMA, credentialId, templateDataId, data);
    }

    /** TemplateDataOperation puts the data in the reader's buffer, then TemplateWriter stores it at the index. */
    private ReadCommand store(DeviceType type, int index, int templateDataId, byte[] data) {
        return new ReadCommand() {
            private ReadStepCallback callback;

            @Override
            public ReadCommand withCallback(ReadStepCallback callback) {
                this.callback = callback;
                return this;
            }

            @Override
            public void execute() {
                new TemplateDataOperation(type, index, templateDataId, channel, channel, data).setCallback(new ReadStepCallback() {
                    @Override
                    public void onResult(int stored, int dataId, byte subIndex) {
                        new TemplateWriter(type, channel, channel, stored, subIndex).setCallback(new CompletionCallback() {
                            @Override
                            public void onError(Exception e) {
                                callback.onError(e);
                            }

                            @Override
                            public void onSuccess() {
                                callback.onResult(stored, dataId, subIndex);
                            }
                        }).start();
                    }

                    @Override
                    public void onError(Exception e) {
                        callback.onError(e);
                    }
                }).start();
            }
        };
    }
}
