/*
 * Reads one block of template data from a Camabio or Suprema reader and hands it to a DataCallback
 * as a byte array, or reports a DeviceException or IllegalArgumentException. Instances come from
 * createCamabio, which requests the enroll data header, or createWithIndex, which requests the
 * entry at an index and, for Suprema, of a template type. start() registers the listener and sends
 * the request; onPacket picks the device parser, which unregisters on the first matching response,
 * bounds-checks the declared length with fitsIn and posts the result to the main looper.
 */
package fingerprint;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import device.errors.DeviceErrorMapper;
import device.errors.DeviceException;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class TemplateReadOperation implements PacketListener {
    private DeviceType deviceType;
    /**
     * Null selects the Camabio enroll-data request; only createWithIndex sets it, and Suprema
     * reads rely on it being set.
     */
    private Integer index;
    private final CommandSender transport;
    private final ListenerRegistry queue;
    private DataCallback callback;
    private final short dataCommand = 0x0119; // 281 decimal
    private final short ackCommand = 0x010A;  // 266 decimal
    /**
     * Sent only in the Suprema request; Camabio requests ignore it.
     */
    private byte templateType;

    private TemplateReadOperation(
        DeviceType deviceType,
        CommandSender transport,
        ListenerRegistry queue
    ) {
        this.deviceType = deviceType;
        this.transport = transport;
        this.queue = queue;

        // No-op default, so results are dropped when setCallback is never called.
        callback = new DataCallback() {
            public void onData(byte[] data) {}
            public void onError(Exception e) {}
        };
    }

    public TemplateReadOperation setCallback(DataCallback callback) {
        this.callback = callback;
        return this;
    }

    public void start() {
        Log.d(TAG, "startProcedure: ");

        // Registered before the request is enqueued so the reply reaches onPacket.
        this.queue.addListener(this);

        switch (deviceType) {
            case SUPREMA:
                sendSupremaReadRequest();
                break;
            case CAMABIO:
                if (index == null) {
                    sendGetEnrollDataRequest();
                } else {
                    sendIndexedReadRequest();
                }
                break;
        }
    }

    @Override
    public void onPacket(Packet packet) {
        switch (deviceType) {
            case SUPREMA:
                handleSupremaFrame(packet);
                break;
            case CAMABIO:
                handleCamabioFrame(packet);
                break;
        }
    }

    private void handleCamabioFrame(Packet packet) {
        ByteBuffer buf = ByteBuffer.wrap(packet.getData());
        buf.order(ByteOrder.LITTLE_ENDIAN);

        // Camabio replies are matched only by opcode: the enroll-data opcode selects the header
        // layout and the indexed-read opcode the data layout; any other opcode is ignored and the
        // listener stays registered.
        switch (buf.getShort(0)) {
            case dataCommand:
                queue.removeListener(this);
                handleCamabioHeader(packet);
                break;
            case ackCommand:
                queue.removeListener(this);
                handleCamabioData(packet);
                break;
        }
    }

    private static final String TAG = "TemplateReadOperation";

    private void handleSupremaFrame(Packet packet) {
        ByteBuffer buf = ByteBuffer.wrap(packet.getData());
        buf.order(ByteOrder.LITTLE_ENDIAN);

        // Suprema read replies start with a six-byte header that differs from the enrollment event
        // header only in its fifth byte; frames with a null payload or fewer than six bytes are
        // ignored.
        if (packet.getData() != null && packet.getData().length >= 6) {
            byte[] reqHeader = {0x02, 0x01, 0x01, 0x01, 0x05, 0x01};
            byte[] buff = new byte[6];
            System.arraycopy(packet.getData(), 0, buff, 0, 6);

            if (!Arrays.equals(reqHeader, buff)) return;

            // Unregistered once the header matches, so the first reply ends the operation whether
            // it carries data or an error.
            queue.removeListener(this);

            byte[] data;

            byte evt = buf.get(8);

            if (evt == 0x04) {
                // Event 0x04 carries a little-endian length at offset 10 and data from offset 12;
                // frames under 12 bytes get length -1, which fitsIn rejects.
                int length = packet.getData().length >= 12 ? buf.getShort(10) : -1;
                if (!fitsIn(buf, 12, length)) {
                    Exception e = new IllegalArgumentException("Template length exceeds packet size");
                    new Handler(Looper.getMainLooper()).post(() -> postException(e));
                    return;
                }
                data = new byte[length];
                buf.position(12);
                buf.get(data);

                new Handler(Looper.getMainLooper())
                        .post(() -> notifyTemplateBytes(data));
            } else {
                // Any other event byte is treated as an error code and mapped with the Suprema
                // table.
                DeviceException errCode = DeviceErrorMapper.toError(DeviceType.SUPREMA, evt);

                new Handler(Looper.getMainLooper())
                        .post(() -> notifyReadError(errCode));
            }
        }
    }

    private void notifyTemplateBytes(byte[] data) {
        callback.onData(data);
    }

    /**
     * True when length bytes starting at offset lie within the buffer limit; written as a
     * subtraction so a large length cannot overflow. Example: offset 6, length 8, limit 12 gives 8
     * > 6, so false.
     */
    private static boolean fitsIn(ByteBuffer buf, int offset, int length) {
        return length >= 0 && offset <= buf.limit() && length <= buf.limit() - offset;
    }

    private void notifyReadError(DeviceException errCode) {
        callback.onError(errCode);
    }

    private void handleCamabioData(Packet packet) {
        final byte[] data;
        ByteBuffer buf = ByteBuffer.wrap(packet.getData());
        buf.order(ByteOrder.LITTLE_ENDIAN);

        // Data reply: the length field at offset 2 includes 4 bytes that are not payload, and the
        // payload starts at offset 8. A field of 10 yields 6 bytes and needs a limit of at least
        // 14.
        short rLen = (short) (buf.getShort(2) - 4);

        short status = buf.getShort(4);

        // Status at offset 4 is zero on success; otherwise the code at offset 6 is mapped with the
        // Camabio table.
        if (status == 0) {
            // The short cast makes a field below 4, or one read as negative, produce a negative
            // length, which fitsIn rejects.
            if (!fitsIn(buf, 8, rLen)) {
                Exception e = new IllegalArgumentException("Template length exceeds packet size");
                new Handler(Looper.getMainLooper()).post(() -> postException(e));
            } else {
                data = new byte[rLen];
                buf.position(8);
                buf.get(data);

                new Handler(Looper.getMainLooper())
                        .post(() -> notifyData(data));
            }
        } else {
            DeviceException errCode = DeviceErrorMapper.
                    toError(DeviceType.CAMABIO, buf.getShort(6));

            new Handler(Looper.getMainLooper())
                    .post(() -> notifyCamabioError(errCode));
        }
    }

    private void notifyData(byte[] data) {
        callback.onData(data);
    }

    private void notifyCamabioError(DeviceException errCode) {
        callback.onError(errCode);
    }

    private void handleCamabioHeader(Packet packet) {
        final byte[] data;
        ByteBuffer buf = ByteBuffer.wrap(packet.getData());
        buf.order(ByteOrder.LITTLE_ENDIAN);

        // Header reply: the length field counts 2 bytes that are not payload, and the payload
        // starts at offset 6. A field of 10 yields 8 bytes from offset 6, so the limit must be at
        // least 14.
        short rLen = (short) (buf.getShort(2) - 2);

        short status = buf.getShort(4);

        if (status == 0) {

            if (!fitsIn(buf, 6, rLen)) {
                Exception e = new IllegalArgumentException("Template length exceeds packet size");
                new Handler(Looper.getMainLooper()).post(() -> postException(e));
            } else {
                data = new byte[rLen];
                buf.position(6);
                buf.get(data);

                new Handler(Looper.getMainLooper())
                        .post(() -> notifyHeaderData(data));
            }
        } else {
            DeviceException errCode = DeviceErrorMapper.
                    toError(DeviceType.CAMABIO, buf.getShort(6));

            new Handler(Looper.getMainLooper())
                    .post(() -> notifyHeaderError(errCode));
        }
        queue.removeListener(this);
    }

    private void notifyHeaderError(DeviceException errCode) {
        callback.onError(errCode);
    }

    private void notifyHeaderData(byte[] data) {
        callback.onData(data);
    }

    private void sendGetEnrollDataRequest() {
        Log.d(TAG, "sendGetEnrollData: ");
        // Two-byte request holding only the enroll-data opcode 0x0119.
        ByteBuffer req = ByteBuffer.allocate(2);
        req.order(ByteOrder.LITTLE_ENDIAN);
        req.putShort(dataCommand);

        Packet packet = new Packet(req.array());
        transport.enqueue(packet, (packet1, e)  -> {
            onGetDataSent(packet1, e);
        });
    }

    private void onGetDataSent(Packet packet, Exception e) {
        if (e != null) {
            Log.e(TAG, "sendGetEnrollData: ", e);
            new Handler(Looper.getMainLooper()).post(() -> postException(e));
            queue.removeListener(this);
        }
    }

    private void postException(Exception e) {
        callback.onError(e);
    }

    private void sendIndexedReadRequest() {
        // Four-byte request: the indexed-read opcode then the index as a little-endian short, so
        // 3000 is sent as 0xB8 0x0B.
        ByteBuffer req = ByteBuffer.allocate(4);
        req.order(ByteOrder.LITTLE_ENDIAN);
        req.putShort(ackCommand);
        // shortValue keeps only the low 16 bits of the index.
        req.putShort(index.shortValue());

        Packet packet = new Packet(req.array());
        transport.enqueue(packet, (packet1, e) -> {
            onReadRequestSent(packet1, e);
        });
    }

    private void onReadRequestSent(Packet packet, Exception e) {
        if (e != null) {
            Log.e(TAG, "sendReadData: ", e);
            new Handler(Looper.getMainLooper()).post(() -> postReadError(e));
            queue.removeListener(this);
        }
    }

    private void postReadError(Exception e) {
        callback.onError(e);
    }

    private void sendSupremaReadRequest() {
        // Twelve-byte Suprema request: seven fixed bytes, the four-byte little-endian index at
        // offset 7, and the template type at offset 11.
        ByteBuffer req = ByteBuffer.allocate(12);
        req.order(ByteOrder.LITTLE_ENDIAN);
        req.put((byte) 0x01);
        req.put((byte) 0x01);
        req.put((byte) 0x01);
        req.put((byte) 0x01);
        req.put((byte) -125);
        req.put((byte) 0x01);
        req.put((byte) 0x00);
        req.putInt(index);
        req.put(templateType);

        Packet packet = new Packet(req.array());
        transport.enqueue(packet, (packet1, e) -> {
            onIndexRequestSent(packet1, e);
        });
    }

    private void onIndexRequestSent(Packet packet, Exception e) {
        if (e != null) {
            Log.e(TAG, "sendReadData: ", e);
            new Handler(Looper.getMainLooper()).post(() -> postReadError(e));
            queue.removeListener(this);
        }
    }

    /**
     * Builds an indexed read; for Camabio templateType is stored but never sent.
     */
    static TemplateReadOperation createWithIndex(
        DeviceType deviceType,
        int index,
        byte templateType,
        CommandSender transport,
        ListenerRegistry queue
    ) {
        TemplateReadOperation operation = new TemplateReadOperation(deviceType, transport, queue);
        operation.index = index;
        operation.templateType = templateType;
        return operation;
    }

    /**
     * Builds a Camabio read with no index, which sends the enroll-data request.
     */
    static TemplateReadOperation createCamabio(
            CommandSender transport,
            ListenerRegistry queue
    ) {
        return new TemplateReadOperation(DeviceType.CAMABIO, transport, queue);
    }
}
