package app.enrollment;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.util.Log;

import app.ble3.BleConnectionManager;
import app.ble3.BleEventListener;

import bluetooth.BleDevice;
import bluetooth.MacAddress;

import device.command.DeviceCommand;
import device.command.GetInfoCommand;
import device.command.ReadDataCommand;
import device.command.ReadStatusCommand;
import device.command.SetKeyCommand;
import device.command.WriteKeyCommand;

import ble.operation.WriteCharacteristicOperation;

import mifare.reader.AdvertisementData;
import mifare.reader.BleUuids;
import mifare.reader.HexUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

/**
 * Owns the BLE link to one selected reader. It scans for readers, runs one DeviceCommand at a time
 * as activeOperation, and writes the bytes commands hand back through onData.
 */
public class CardReader implements DataListener {
    private static final UUID serviceUuid = UUID.fromString("6a400000-b5a3-f393-e0a9-e50e24dcca9e");
    private static final UUID writeUuid = UUID.fromString("6a400002-b5a3-f393-e0a9-e50e24dcca9e");
    private static final UUID serviceDataUuid = UUID.fromString("6a400003-b5a3-f393-e0a9-e50e24dcca9e");
    /**
     * Holds the MACs of devices whose advertisement carried the reader flag. Writes to these use
     * NOTIFY_CHAR_UUID instead of writeUuid. Entries are only ever added.
     */
    private final HashSet<MacAddress> knownDevices = new HashSet<>();
    private final BleConnectionManager scanner;
    /**
     * Only the most recent command receives incoming values; starting another command replaces it.
     */
    DeviceCommand activeOperation;
    private SessionCallback sessionCallback;
    private ScanCallback scanCallback;
    /**
     * volatile because startDiscovery and stopDiscovery may run on a different thread from the
     * scan callbacks that read it.
     */
    private volatile boolean scanning;
    private BleDevice selectedDevice;
    private DeviceListener deviceListener;

    public CardReader(Context context) {
        scanner = new BleConnectionManager(context, createBleCallback());
    }

    private BleEventListener createBleCallback() {
        return new BleEventListener() {
            @Override
            public List<UUID> getServiceUuids() {
                List<UUID> services = new ArrayList<>();
                services.add(serviceDataUuid);
                services.add(BleUuids.EXTRA_CHAR_UUID);
                return services;
            }

            @Override
            public void onCharacteristicValue(BleDevice device, UUID uuid, byte[] value) {
                log(Log.DEBUG, "Data received : " + HexUtils.toHex(value));
                // Every notified value goes to the current command, whichever characteristic it
                // came on.
                activeOperation.onResponse(value);
            }

            @Override
            public void onCharacteristicWritten(BleDevice device, UUID uuid, byte[] value) {
                super.onCharacteristicWritten(device, uuid, value);
                if (sessionCallback != null) {
                    // The third byte of the written value is the status byte. A value shorter than
                    // 3 bytes would throw here.
                    sessionCallback.onStatusByte(value[2]);
                }
            }

            @Override
            public void onDisconnected(BleDevice device) {
                log(Log.WARN, "Device disconnected");
                // A disconnect is only reported while a session callback is set. disconnect()
                // clears it first, so a requested disconnect is never reported.
                if (sessionCallback != null)
                    sessionCallback.onDisconnected();
            }

            @Override
            public void onRequestsComplete(BleDevice device) {
                super.onRequestsComplete(device);
                if (sessionCallback != null) {
                    sessionCallback.onSessionReady();
                }
            }

            @Override
            public void onDeviceScanned(BleDevice device) {
                if (scanning) {
                    // Listeners are always notified on the main thread.
                    new Handler(Looper.getMainLooper()).post(() -> notifyDeviceConnected(device));
                }
            }

            private void notifyDeviceConnected(BleDevice device) {
                if (deviceListener != null)
                    deviceListener.onDeviceConnected(device);
            }
        };
    }

    private void startScan() {
        BluetoothLeScanner bluetoothLeScanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                int rssi = result.getRssi();
                // Results without any service data are dropped before parsing.
                if (result.getScanRecord() == null || result.getScanRecord().getServiceData() == null) return;
                // A flagged device is remembered and forwarded even without reader service data.
                // Any other device must carry service data for serviceUuid.
                if (hasReaderFlag(result)) {
                    knownDevices.add(new MacAddress(result.getDevice().getAddress()));
                } else if (!hasServiceData(result)) {
                    return;
                }
                BluetoothDevice device = result.getDevice();
                scanner.onScanResult(device, rssi, null);
            }
        };
        bluetoothLeScanner.startScan(scanCallback);
    }

    private void stopScan() {
        if (scanCallback != null) {
            BluetoothLeScanner bluetoothLeScanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
            if (bluetoothLeScanner != null) {
                bluetoothLeScanner.flushPendingScanResults(scanCallback);
                bluetoothLeScanner.stopScan(scanCallback);
            }
        }
        // Cleared even when no scanner is available, so startDiscovery can start a fresh scan.
        scanCallback = null;
    }

    private boolean hasServiceData(ScanResult result) {
        // Falls back to parsing the raw record when the platform's parsed record lacks this
        // service data.
        byte[] data = result.getScanRecord().getServiceData(new ParcelUuid(serviceUuid));
        if (data == null) {
            AdvertisementData advertisementData = AdvertisementData.parse(result.getScanRecord().getBytes());
            data = advertisementData.getServiceData(new ParcelUuid(serviceUuid));
        }
        return data != null;
    }

    // Checks bit 1 of the manufacturer data (company 0x59) or of the service data flags byte
    private boolean hasReaderFlag(ScanResult result) {
        AdvertisementData advertisementData = AdvertisementData.parse(result.getScanRecord().getBytes());
        byte[] serviceData = advertisementData.getServiceData(new ParcelUuid(BleUuids.SERVICE_UUID));
        List<ParcelUuid> uuids = advertisementData.getServiceUuids();
        // When the advertisement lists SERVICE_UUID, only the manufacturer data decides and
        // service data is never consulted. That data needs at least 2 bytes, and service data at
        // least 8, otherwise the result is false.
        if (uuids != null && result.getScanRecord().getServiceUuids().contains(new ParcelUuid(BleUuids.SERVICE_UUID))) {
            byte[] manufData = advertisementData.getManufacturerData(0x59);
            if (manufData == null || manufData.length < 2) return false;
            return (manufData[1] & 2) != 0;
        }
        if (serviceData == null) return false;
        if (serviceData.length < 8) return false;
        return (serviceData[7] & 2) != 0;
    }


    @Override
    public void onData(byte[] data) {
        UUID uuid = writeUuid;
        // Requires a selected device. Flagged readers take writes on NOTIFY_CHAR_UUID; all others
        // take them on writeUuid.
        if (knownDevices.contains(new MacAddress(selectedDevice.getAddress())))
            uuid = BleUuids.NOTIFY_CHAR_UUID;
        WriteCharacteristicOperation writeOperation = new WriteCharacteristicOperation(uuid, data);
        scanner.enqueueRequest(selectedDevice, writeOperation);
    }

    public void disconnect() {
        stopScan();
        // Cleared before disconnecting so the resulting disconnect event does not reach the
        // session.
        sessionCallback = null;
        if (selectedDevice != null)
            scanner.disconnect(selectedDevice);
        // Until selectDevice is called again, every start* method fails with "No device selected".
        selectedDevice = null;
    }

    public void log(int level, String message) {
        Log.println(level, this.getClass().getSimpleName(), message);
    }

    /**
     * Each start* method reports failure through its callback when no device is selected.
     * Otherwise it replaces activeOperation and starts the new command.
     */
    public void startDataTransfer(byte[] key, ReadDataCommand.ReadDataCallback callback) {
        if (selectedDevice == null) {
            callback.onFailure(new Exception("No device selected"));
            return;
        }
        activeOperation = new ReadDataCommand(this, callback, key);
        activeOperation.start();
    }

    public void startStatusQuery(GetInfoCommand.GetInfoCallback callback) {
        if (selectedDevice == null) {
            callback.onFailure(new Exception("No device selected"));
            return;
        }
        activeOperation = new GetInfoCommand(this, callback);
        activeOperation.start();
    }

    public void selectDevice(BleDevice selectedDevice) {
        this.selectedDevice = selectedDevice;
    }

    public void setSessionCallback(SessionCallback sessionCallback) {
        this.sessionCallback = sessionCallback;
    }

    public void setDeviceListener(DeviceListener deviceListener) {
        this.deviceListener = deviceListener;
    }

    public void startEnrollmentSession(ReadStatusCommand.ReadStatusCallback callback1) {
        if (selectedDevice == null) {
            callback1.onError(new Exception("No device selected"), true);
            return;
        }
        activeOperation = new ReadStatusCommand(this, callback1);
        activeOperation.start();

    }

    public void startDiscovery() {
        scanning = true;
        // Reuses a running scan. A new scan only starts after disconnect has cleared scanCallback.
        if (scanCallback == null)
            startScan();
    }

    public void stopDiscovery() {
        // Only mutes results; the BLE scan itself keeps running until disconnect().
        scanning = false;
    }

    public void startCardRead(byte[] credentials, WriteKeyCommand.WriteKeyCallback writeKeyCallback, boolean secureWritePossible) {
        if (selectedDevice == null) {
            writeKeyCallback.onFailure(new Exception("No device selected"));
            return;
        }
        activeOperation = new WriteKeyCommand(this, writeKeyCallback, credentials, secureWritePossible);
        activeOperation.start();
    }

    public void startCredentialWrite(byte[] commands, byte[] key, byte[] uid, byte validBlocks, SetKeyCommand.SetKeyCallback setKeyCallback) {
        if (selectedDevice == null) {
            setKeyCallback.onFailure(new Exception("No device selected"));
            return;
        }
        activeOperation = new SetKeyCommand(this, setKeyCallback, key, commands, uid, validBlocks);
        activeOperation.start();
    }

    public interface SessionCallback {
        void onStatusByte(byte value);

        void onDisconnected();

        void onSessionReady();
    }

    public interface DeviceListener {
        void onDeviceConnected(BleDevice device);
    }
}
