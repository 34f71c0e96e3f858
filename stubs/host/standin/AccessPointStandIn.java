/*
 * Stand-in for a BLE access point (a device): it advertises the frames of the smart access SDK's
 * BLE protocol through Robolectric's Bluetooth shadows and answers on GATT. A frame is the
 * manufacturer data of company 0x59: "'B", the version, the type, four zero bytes, then 16 bytes
 * of AES-CBC over the 16-byte payload (V1: challenge, -, a random pair, the credential id as
 * uint32 LE, channel, nack, rssiTx, rssi channel, the device time as uint32 LE), keyed with the
 * device's devEncryptionKey. The SDK's own IV is blank, so this device is given its IV by its
 * caller; whatever it is, the SDK's decryption stops at its blank IV. It is not the real device.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class AccessPointStandIn {

    public static final int COMPANY_ID = 0x59;
    public static final byte BEACON = 0x10;
    public static final byte OPEN_ACK = 0x11;
    static final UUID SERVICE = UUID.fromString("6f400000-b5a3-f393-e0a9-e50e24dcca9e");
    static final UUID WRITE = UUID.fromString("6f400002-b5a3-f393-e0a9-e50e24dcca9e");
    static final UUID NOTIFY = UUID.fromString("6f400003-b5a3-f393-e0a9-e50e24dcca9e");
    static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final BluetoothDevice device;
    private final byte[] key;
    private final byte[] iv;
    private final long credentialId;
    private final SecureRandom random = new SecureRandom();
    private byte challenge;
    /** The frames the phone wrote on GATT, oldest first. */
    public final ArrayList<byte[]> written = new ArrayList<>();

    public AccessPointStandIn(String macAddress, byte[] key, byte[] iv, long credentialId) {
        this.device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(macAddress);
        this.key = key;
        this.iv = iv;
        this.credentialId = credentialId;
    }

    /** The 24 bytes of manufacturer data: the V1 header, then the sealed payload. */
    public byte[] frame(byte type, int channel, int nack) {
        byte[] payload = new byte[16];
        payload[0] = ++challenge;
        payload[2] = (byte) random.nextInt(256);
        payload[3] = (byte) random.nextInt(256);
        for (int i = 0; i < 4; i++) {
            payload[4 + i] = (byte) (credentialId >> (8 * i));
            payload[12 + i] = (byte) ((System.currentTimeMillis() / 1000) >> (8 * i));
        }
        payload[8] = (byte) channel;
        payload[9] = (byte) nack;
        payload[10] = -60;
        payload[11] = -60;
        byte[] frame = new byte[24];
        frame[0] = '\'';
        frame[1] = 'B';
        frame[2] = 1;
        frame[3] = type;
        System.arraycopy(seal(payload), 0, frame, 8, 16);
        return frame;
    }

    private byte[] seal(byte[] payload) {
        try {
            Cipher aes = Cipher.getInstance("AES/CBC/NoPadding");
            aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            return aes.doFinal(payload);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** One advertisement as the phone's scanner receives it. */
    public ScanResult scanResult(byte[] manufacturerData, int rssi) {
        byte[] raw = new byte[manufacturerData.length + 7];
        raw[0] = 2;
        raw[1] = 0x01; // flags
        raw[2] = 0x06;
        raw[3] = (byte) (manufacturerData.length + 3);
        raw[4] = (byte) 0xFF; // manufacturer specific data
        raw[5] = (byte) COMPANY_ID;
        raw[6] = 0;
        System.arraycopy(manufacturerData, 0, raw, 7, manufacturerData.length);
        return new ScanResult(device, ScanRecord.parseFromBytes(raw), rssi, System.nanoTime());
    }

    /** Advertises one frame to every scan the phone is running; returns how many scans saw it. */
    public int advertise(byte type, int rssi) {
        ScanResult result = scanResult(frame(type, 0, 0), rssi);
        ArrayList<ScanCallback> callbacks = new ArrayList<>(
                shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks());
        for (ScanCallback callback : callbacks) {
            callback.onScanResult(android.bluetooth.le.ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
        return callbacks.size();
    }

    /** Offers the access point's GATT service (write 6f400002, notify 6f400003) on each connection. */
    public void serveGatt() {
        for (BluetoothGatt gatt : shadowOf(device).getBluetoothGatts()) {
            BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            service.addCharacteristic(new BluetoothGattCharacteristic(WRITE,
                    BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
            BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(NOTIFY,
                    BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
            notify.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(notify);
            shadowOf(gatt).addDiscoverableService(service);
        }
    }

    /**
     * Answers what the phone last wrote on GATT: to its hello ("B'", version, 0x30) the device
     * notifies a beacon frame; the phone's request frames are kept in written.
     */
    public void answerGatt() {
        for (BluetoothGatt gatt : shadowOf(device).getBluetoothGatts()) {
            byte[] bytes = shadowOf(gatt).getLatestWrittenBytes();
            if (bytes == null || (!written.isEmpty() && Arrays.equals(bytes, written.get(written.size() - 1)))) {
                continue;
            }
            written.add(bytes);
            if (bytes.length >= 4 && bytes[0] == 'B' && bytes[1] == '\'' && bytes[3] == 0x30) {
                BluetoothGattCharacteristic notify = gatt.getService(SERVICE).getCharacteristic(NOTIFY);
                byte[] frame = frame(BEACON, 0, 0);
                shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notify, frame);
            }
        }
    }
}
