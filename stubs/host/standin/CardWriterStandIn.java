/*
 * Stand-in for the BLE card writer (a device) that reads and writes MIFARE cards for the app's
 * card enrolment. Through Robolectric's Bluetooth shadows it advertises service data for
 * 6a400000-b5a3-f393-e0a9-e50e24dcca9e, offers write 6a400002 and notify 6a400003 (CCCD 2902) on
 * each GATT connection, and answers the request frames 95 19 <cmd> 00 of GetInfo (0x10),
 * ReadData (0x21), SetKey (0x22), WriteKey (0x23) and ReadStatus (0x26) for the card its caller
 * presents: byte 2 of a reply is 0x20 when it went well, 0x10 with the error code at byte 5 when
 * not. A request that needs a card waits until one is presented; after ReadStatus (bulk enrolment)
 * the writer reports each card presented. Every event reaches the phone on
 * the main looper, later than the call that caused it, as over the air. It is not the real device.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public final class CardWriterStandIn {

    static final UUID SERVICE = UUID.fromString("6a400000-b5a3-f393-e0a9-e50e24dcca9e");
    static final UUID WRITE = UUID.fromString("6a400002-b5a3-f393-e0a9-e50e24dcca9e");
    static final UUID NOTIFY = UUID.fromString("6a400003-b5a3-f393-e0a9-e50e24dcca9e");
    static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /** A MIFARE Classic card: its UID, ATQA 04 00, SAK 08, and the sector block the writer keeps. */
    public static final class Card {
        public final byte[] uid;
        public byte[] atqa = {4, 0};
        public byte sak = 8;
        /** 2 once a writer has secured the card with its key. */
        public byte status;
        /** The sector block; the credential id is bytes 7 to 10, little-endian (0 on a new card). */
        public final byte[] block = new byte[16];
        public final byte[] secureBytes = {0x51, 0x52, 0x53, 0x54};
        /** An error code the writer answers with for this card instead of reading it (0 for none). */
        public byte error;

        public Card(byte[] uid, int credentialId) {
            this.uid = uid;
            for (int i = 0; i < 4; i++) {
                block[7 + i] = (byte) (credentialId >> (8 * i));
            }
        }

        public int credentialId() {
            int id = 0;
            for (int i = 0; i < 4; i++) {
                id |= (block[7 + i] & 0xFF) << (8 * i);
            }
            return id;
        }
    }

    private final BluetoothDevice device;
    private final Handler air = new Handler(Looper.getMainLooper());
    private Card card;
    private BluetoothGatt waiting;
    private BluetoothGattCallback phone;
    private byte[] pending;
    /** The frames the phone wrote, oldest first. */
    public final List<byte[]> written = new ArrayList<>();

    public CardWriterStandIn(String macAddress) {
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(macAddress);
        shadowOf(device).setGattConnectionInterceptor(this::connected);
    }

    /** Advertises once to every scan the phone runs; returns how many scans saw it. */
    public int advertise(int rssi) {
        byte[] raw = new byte[3 + 2 + 16 + 2];
        raw[0] = 2;
        raw[1] = 0x01; // flags
        raw[2] = 0x06;
        raw[3] = 19;
        raw[4] = 0x21; // service data, 128-bit UUID (little-endian), then the data
        long lsb = SERVICE.getLeastSignificantBits();
        long msb = SERVICE.getMostSignificantBits();
        for (int i = 0; i < 8; i++) {
            raw[5 + i] = (byte) (lsb >> (8 * i));
            raw[13 + i] = (byte) (msb >> (8 * i));
        }
        raw[21] = 1;
        raw[22] = 0;
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(raw), rssi, System.nanoTime());
        ArrayList<ScanCallback> callbacks = new ArrayList<>(
                shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks());
        for (ScanCallback callback : callbacks) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
        return callbacks.size();
    }

    /** Places a card on the writer (null takes it away); a request that waited for one is answered. */
    public void present(Card card) {
        this.card = card;
        if (card != null && pending != null) {
            byte[] request = pending;
            pending = null;
            answer(waiting, request);
        }
    }

    /** A new GATT client: the writer offers its service, relays the events and connects. */
    private void connected(BluetoothGatt gatt) {
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(NOTIFY,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notify);
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).allowCharacteristicNotification(notify);
        phone = shadowOf(gatt).getGattCallback();
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
                air.post(() -> phone.onConnectionStateChange(g, status, state));
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                air.post(() -> phone.onServicesDiscovered(g, status));
            }

            @Override
            public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
                air.post(() -> phone.onMtuChanged(g, mtu, status));
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
                air.post(() -> phone.onDescriptorWrite(g, descriptor, status));
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
                byte[] request = characteristic.getValue().clone();
                written.add(request);
                air.post(() -> {
                    phone.onCharacteristicWrite(g, characteristic, status);
                    answer(g, request);
                });
            }
        });
        air.post(() -> shadowOf(gatt).notifyConnection(device.getAddress()));
    }

    /** Notifies the reply to a request, or keeps the request until a card is presented. */
    private void answer(BluetoothGatt gatt, byte[] request) {
        if (request.length < 4 || request[0] != (byte) 0x95 || request[1] != 0x19) {
            return;
        }
        if (card == null) {
            waiting = gatt;
            pending = request;
            return;
        }
        if (request[2] == 0x26) { // ReadStatus: every card placed later is reported as well
            waiting = gatt;
            pending = request;
        }
        byte[] reply = card.error != 0 ? frame(0x10, request[2], new byte[] {card.error}) : reply(request);
        air.post(() -> {
            BluetoothGattCharacteristic notify = gatt.getService(SERVICE).getCharacteristic(NOTIFY);
            notify.setValue(reply);
            phone.onCharacteristicChanged(gatt, notify);
        });
    }

    private byte[] reply(byte[] request) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        switch (request[2]) {
            case 0x10: // GetInfo: b9-10 ATQA, b11 SAK, b12 length, b13.. UID
                out.write(0);
                out.write(0);
                out.write(0);
                out.write(0);
                out.writeBytes(card.atqa);
                out.write(card.sak);
                out.write(card.uid.length);
                out.writeBytes(card.uid);
                return frame(0x20, request[2], out.toByteArray());
            case 0x21: // ReadData 01 00 len UID: b5-8 secure bytes, b9 status, b10-25 the block
                if (!sameUid(request, 6)) {
                    return frame(0x10, request[2], new byte[] {0x12});
                }
                out.writeBytes(card.secureBytes);
                out.write(card.status);
                out.writeBytes(card.block);
                return frame(0x20, request[2], out.toByteArray());
            case 0x22: // SetKey 01 00 status 01 00 block[2..7) cid block[11..16) len UID
                if (!sameUid(request, 23)) {
                    return frame(0x10, request[2], new byte[] {0x12});
                }
                System.arraycopy(request, 9, card.block, 2, 14);
                return frame(0x20, request[2], new byte[0]);
            case 0x23: // WriteKey 01 mode len UID: the card is secured; b5-8 secure bytes
                if (!sameUid(request, 6)) {
                    return frame(0x10, request[2], new byte[] {0x12});
                }
                card.status = 2;
                return frame(0x20, request[2], card.secureBytes);
            case 0x26: // ReadStatus: b5-8 event time, b9-12 credential id, b13-14 ATQA, b15 SAK, b16 length, b17.. UID
                boolean active = card.status == 2;
                if (active) {
                    out.write(0x21); // "already enrolled": the same fields one byte later
                }
                int now = (int) (System.currentTimeMillis() / 1000);
                for (int i = 0; i < 4; i++) {
                    out.write(now >> (8 * i));
                }
                out.write(card.block, 7, 4);
                out.writeBytes(card.atqa);
                out.write(card.sak);
                out.write(card.uid.length);
                out.writeBytes(card.uid);
                card.status = 2;
                return frame(active ? 0x10 : 0x20, request[2], out.toByteArray());
            default:
                return frame(0x10, request[2], new byte[] {0x23});
        }
    }

    /** Whether the request's length byte at the index and the UID after it are the card's. */
    private boolean sameUid(byte[] request, int lengthIndex) {
        return request.length > lengthIndex && request[lengthIndex] == card.uid.length
                && Arrays.equals(Arrays.copyOfRange(request, lengthIndex + 1, request.length), card.uid);
    }

    /** 95 19 <result> <cmd> <body length>, then the body (an error's code lands at byte 5). */
    private static byte[] frame(int result, byte command, byte[] body) {
        byte[] frame = new byte[5 + body.length];
        frame[0] = (byte) 0x95;
        frame[1] = 0x19;
        frame[2] = (byte) result;
        frame[3] = command;
        frame[4] = (byte) body.length;
        System.arraycopy(body, 0, frame, 5, body.length);
        return frame;
    }
}
