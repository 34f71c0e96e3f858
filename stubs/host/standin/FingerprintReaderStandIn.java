/*
 * Stand-in for the BLE fingerprint reader (a device, CAMABIO or SUPREMA): it advertises through
 * Robolectric's Bluetooth shadows, offers the reader's GATT service (FingerprintReader's UUIDs) on a
 * connection, and answers the frames of fingerprint/MessageChannel: header 42 27 <addr> 40, a
 * 4-byte token, flag (0 single, 1 segment, 2 ack), the command id LE16, then the payload; it acks
 * each segment it receives and segments its own replies to its MTU, waiting for the phone's acks.
 * Payloads are those of EnrollmentOperation, TemplateReadOperation, TemplateWriteOperation,
 * TemplateDataOperation and TemplateWriter. Enrolling places and lifts a simulated finger; the
 * template is made up bytes. It keeps the templates stored by index. It is not the real device.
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
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;

import fingerprint.FingerprintReader;

public final class FingerprintReaderStandIn {
    static final java.util.UUID CCCD = java.util.UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final BluetoothDevice device;
    private final boolean suprema;
    private final int mtu;
    private final Handler main = new Handler(Looper.getMainLooper());
    /** Templates stored on the reader, by index. */
    public final TreeMap<Integer, byte[]> stored = new TreeMap<>();
    /** The steps the reader went through, in order (e.g. "place 1", "lift", "stored 3000"). */
    public final List<String> log = new ArrayList<>();
    /** The next requests answered "busy" instead of being served. */
    public int busyReplies;
    /** The next finger placement gives a bad quality image. */
    public boolean badImageOnce;
    private byte[] buffer;
    private int templates;
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic notify;
    private ByteArrayOutputStream incoming;
    private int incomingFrames;
    private final List<byte[]> outgoing = new ArrayList<>();

    public FingerprintReaderStandIn(String macAddress, boolean suprema, int mtu) {
        this.device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(macAddress);
        this.suprema = suprema;
        this.mtu = mtu;
        shadowOf(device).setGattConnectionInterceptor(this::serve);
    }

    /** Advertises once to every scan the phone runs; returns how many scans saw it. */
    public int advertise(int rssi) {
        byte[] raw = {2, 0x01, 0x06, 4, 0x09, 'F', 'P', 'R'};
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(raw), rssi, System.nanoTime());
        List<ScanCallback> callbacks = new ArrayList<>(
                shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks());
        for (ScanCallback callback : callbacks) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
        return callbacks.size();
    }

    /** A new connection: offers the service, sees what the phone writes, accepts the connection. */
    private void serve(BluetoothGatt connection) {
        gatt = connection;
        BluetoothGattService service = new BluetoothGattService(FingerprintReader.SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(FingerprintReader.WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        notify = new BluetoothGattCharacteristic(FingerprintReader.NOTIFY,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notify);
        shadowOf(connection).addDiscoverableService(service);
        app = shadowOf(connection).getGattCallback();
        shadowOf(connection).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                main.post(() -> app.onServicesDiscovered(g, status));
            }

            @Override
            public void onMtuChanged(BluetoothGatt g, int requested, int status) {
                app.onMtuChanged(g, Math.min(requested, mtu), status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
                app.onDescriptorWrite(g, descriptor, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
                byte[] frame = characteristic.getValue().clone();
                app.onCharacteristicWrite(g, characteristic, status);
                main.post(() -> receive(frame));
            }
        });
        incoming = null;
        outgoing.clear();
        main.post(connection::connect);
    }

    // ---- frames ----

    private void receive(byte[] frame) {
        if (frame.length < 11 || frame[0] != 0x42 || frame[1] != 0x27 || frame[2] != FingerprintReader.ADDRESS) return;
        int flag = frame[8];
        int id = (frame[9] & 0xFF) | (frame[10] & 0xFF) << 8;
        byte[] rest = Arrays.copyOfRange(frame, 11, frame.length);
        if (flag == 2) {
            sendNextSegment(id);
            return;
        }
        if (flag == 1 && (rest[0] & 0x80) == 0 && incoming != null) {
            incoming.write(rest, 2, rest[1] & 0xFF);
            send(new byte[]{2, (byte) id, (byte) (id >> 8), (byte) incomingFrames++});
            if ((rest[0] & 0x7F) == 0) handle(id, incoming.toByteArray());
            return;
        }
        if (busyReplies > 0) {
            busyReplies--;
            log.add("busy");
            send(new byte[]{4, (byte) id, (byte) (id >> 8)});
            return;
        }
        if (flag == 0) {
            handle(id, rest);
        } else {
            incoming = new ByteArrayOutputStream();
            incoming.write(rest, 2, rest[1] & 0xFF);
            incomingFrames = 1;
            send(new byte[]{2, (byte) id, (byte) (id >> 8), 0});
            if ((rest[0] & 0x7F) == 0) handle(id, incoming.toByteArray());
        }
    }

    /** A reply: one frame when it fits the MTU, else segments sent one per ack. */
    private void reply(int id, byte[] payload) {
        int room = mtu - 3 - 8 - 3;
        if (payload.length <= room) {
            ByteBuffer pdu = ByteBuffer.allocate(3 + payload.length);
            pdu.put((byte) 0).put((byte) id).put((byte) (id >> 8)).put(payload);
            send(pdu.array());
            return;
        }
        int per = room - 2;
        int count = (payload.length + per - 1) / per;
        outgoing.clear();
        for (int i = 0; i < count; i++) {
            byte[] chunk = Arrays.copyOfRange(payload, i * per, Math.min(payload.length, (i + 1) * per));
            ByteBuffer pdu = ByteBuffer.allocate(5 + chunk.length);
            pdu.put((byte) 1).put((byte) id).put((byte) (id >> 8));
            pdu.put((byte) ((i == 0 ? 0x80 : 0) | (count - 1 - i))).put((byte) chunk.length).put(chunk);
            outgoing.add(pdu.array());
        }
        sendNextSegment(id);
    }

    private void sendNextSegment(int id) {
        if (!outgoing.isEmpty()) send(outgoing.remove(0));
    }

    private void send(byte[] pdu) {
        byte[] frame = new byte[8 + pdu.length];
        frame[0] = 0x27;
        frame[1] = 0x42;
        frame[2] = FingerprintReader.ADDRESS;
        frame[3] = 0x40;
        System.arraycopy(pdu, 0, frame, 8, pdu.length);
        main.post(() -> {
            notify.setValue(frame);
            app.onCharacteristicChanged(gatt, notify);
        });
    }

    private static ByteBuffer le(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    private byte[] template() {
        byte[] t = new byte[200];
        for (int i = 0; i < t.length; i++) t[i] = (byte) (i * 7 + templates * 31 + (suprema ? 1 : 0));
        templates++;
        return t;
    }

    // ---- commands ----

    private void handle(int id, byte[] p) {
        if (suprema) {
            handleSuprema(id, p);
            return;
        }
        ByteBuffer in = ByteBuffer.wrap(p).order(ByteOrder.LITTLE_ENDIAN);
        short op = in.getShort(0);
        switch (op) {
            case 0x010E:
                reply(id, le(8).putShort(op).putShort((short) 2).putShort((short) 0).putShort(in.getShort(2)).array());
                break;
            case 0x0118:
                short[] steps = {-15, -12, -14, -12, -13, -12};
                for (short step : steps) {
                    if (step != -12 && badImageOnce) {
                        badImageOnce = false;
                        log.add("bad image");
                        reply(id, le(8).putShort(op).putShort((short) 2).putShort((short) 1).putShort((short) 0x21).array());
                    }
                    log.add(step == -12 ? "lift" : "place " + (step + 16));
                    reply(id, le(8).putShort(op).putShort((short) 2).putShort((short) 0).putShort(step).array());
                }
                buffer = template();
                log.add("enrolled");
                reply(id, le(8).putShort(op).putShort((short) 2).putShort((short) 0).putShort((short) 0).array());
                break;
            case 0x0119:
                reply(id, le(6 + buffer.length).putShort(op).putShort((short) (buffer.length + 2)).putShort((short) 0).put(buffer).array());
                break;
            case 0x010A: {
                byte[] t = stored.get((int) in.getShort(2));
                reply(id, t == null
                        ? le(8).putShort(op).putShort((short) 4).putShort((short) 1).putShort((short) 0x13).array()
                        : le(8 + t.length).putShort(op).putShort((short) (t.length + 4)).putInt(0).put(t).array());
                break;
            }
            case 0x011A:
                buffer = Arrays.copyOfRange(p, 4, p.length);
                log.add("data " + in.getShort(2));
                reply(id, le(6).putShort(op).putShort((short) 2).putShort((short) 0).array());
                break;
            case 0x0105:
                stored.put((int) in.getShort(2), buffer);
                log.add("stored " + in.getShort(2));
                reply(id, le(6).putShort(op).putShort((short) 2).putShort((short) 0).array());
                break;
            default:
                reply(id, le(8).putShort(op).putShort((short) 4).putShort((short) 1).putShort((short) 0x60).array());
        }
    }

    /** SUPREMA: request 01 01 01 01 <cmd> 01 00 ..., reply 02 01 01 01 <type> 01 00 00 <event> .... */
    private void handleSuprema(int id, byte[] p) {
        ByteBuffer in = ByteBuffer.wrap(p).order(ByteOrder.LITTLE_ENDIAN);
        switch (p[4]) {
            case (byte) 0x81: {
                log.add("scan 1");
                reply(id, supremaReply(3, 0x09, 0).array());
                log.add("scan 2");
                reply(id, supremaReply(3, 0x01, 0).array());
                int index = stored.isEmpty() ? 1 : stored.lastKey() + 1;
                stored.put(index, template());
                log.add("enrolled " + index);
                reply(id, supremaReply(3, 0x02, 7).putInt(10, index).put(14, (byte) 0).array());
                break;
            }
            case (byte) 0x83: {
                byte[] t = stored.get(in.getInt(7));
                reply(id, t == null ? supremaReply(5, 0x28, 0).array()
                        : supremaReply(5, 0x04, 4 + t.length).putShort(10, (short) t.length).put(12, t).array());
                break;
            }
            case (byte) 0x82:
                buffer = Arrays.copyOfRange(p, 13, 13 + in.getShort(11));
                log.add("data " + in.getInt(7));
                reply(id, supremaReply(4, 0x07, 1).array());
                break;
            case (byte) 0x84:
                stored.put(in.getInt(7), buffer);
                log.add("stored " + in.getInt(7));
                reply(id, supremaReply(6, 0x05, 0).array());
                break;
            default:
                reply(id, supremaReply(p[4] & 0x0F, 0x14, 0).array());
        }
    }

    private static ByteBuffer supremaReply(int type, int event, int extra) {
        ByteBuffer b = le(9 + extra);
        b.put(new byte[]{2, 1, 1, 1, (byte) type, 1, 0, 0, (byte) event});
        return b;
    }
}
