package fingerprint;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import device.errors.DeviceErrorMapper;
import device.errors.DeviceException;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * Downloads template data into the reader's buffer for an index, ahead of a TemplateWriter store.
 * CAMABIO: request 0x011A, index (LE16), data; the reply carries the opcode at 0, status at 4 and
 * the error code at 6. SUPREMA: request 01 01 01 01 82 01 00, index (LE32), length (LE16), data;
 * the reply starts 02 01 01 01 04 01, event 0x07 at 8 is success with the sub index at 9, any other
 * event is an error code. The result goes to the main looper as (index, templateDataId, subIndex).
 */
public class TemplateDataOperation implements PacketListener {
    private static final String TAG = "TemplateDataOperation";
    private final short dataCommand = 0x011A;
    private final DeviceType deviceType;
    private final int index;
    private final int templateDataId;
    private final CommandSender transport;
    private final ListenerRegistry queue;
    private final byte[] data;
    private ReadStepCallback callback;

    TemplateDataOperation(DeviceType deviceType, int index, int templateDataId, CommandSender transport,
                          ListenerRegistry queue, byte[] data) {
        this.deviceType = deviceType;
        this.index = index;
        this.templateDataId = templateDataId;
        this.transport = transport;
        this.queue = queue;
        this.data = data;
        callback = new ReadStepCallback() {
            @Override public void onResult(int actualLength, int recvBytes, byte userId) {}
            @Override public void onError(Exception e) {}
        };
    }

    public TemplateDataOperation setCallback(ReadStepCallback callback) {
        this.callback = callback;
        return this;
    }

    public void start() {
        queue.addListener(this);
        ByteBuffer req;
        if (deviceType == DeviceType.CAMABIO) {
            req = ByteBuffer.allocate(4 + data.length).order(ByteOrder.LITTLE_ENDIAN);
            req.putShort(dataCommand);
            req.putShort((short) index);
        } else {
            req = ByteBuffer.allocate(13 + data.length).order(ByteOrder.LITTLE_ENDIAN);
            req.put(new byte[]{0x01, 0x01, 0x01, 0x01, (byte) 0x82, 0x01, 0x00});
            req.putInt(index);
            req.putShort((short) data.length);
        }
        req.put(data);
        transport.enqueue(new Packet(req.array()), (packet, e) -> {
            if (e != null) {
                Log.e(TAG, "sendTemplateData: ", e);
                queue.removeListener(this);
                post(() -> callback.onError(e));
            }
        });
    }

    @Override
    public void onPacket(Packet packet) {
        byte[] bytes = packet.getData();
        ByteBuffer buf = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        if (deviceType == DeviceType.CAMABIO) {
            if (bytes.length < 6 || buf.getShort(0) != dataCommand) return;
            queue.removeListener(this);
            if (buf.getShort(4) == 0) {
                post(() -> callback.onResult(index, templateDataId, (byte) 0));
            } else {
                DeviceException error = DeviceErrorMapper.toError(DeviceType.CAMABIO, bytes.length >= 8 ? buf.getShort(6) : 0);
                post(() -> callback.onError(error));
            }
        } else {
            if (bytes.length < 10 || !Arrays.equals(Arrays.copyOf(bytes, 6), new byte[]{0x02, 0x01, 0x01, 0x01, 0x04, 0x01})) return;
            queue.removeListener(this);
            if (bytes[8] == 0x07) {
                post(() -> callback.onResult(index, templateDataId, bytes[9]));
            } else {
                DeviceException error = DeviceErrorMapper.toError(DeviceType.SUPREMA, bytes[8]);
                post(() -> callback.onError(error));
            }
        }
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
