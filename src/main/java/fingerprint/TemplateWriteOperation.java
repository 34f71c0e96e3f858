/*
 * Sends a single command carrying a timeout in seconds and waits for the reply with the same
 * opcode, reporting its 16-bit result through ProgressCallback.onProgress or an error mapped with
 * the Camabio table through onError. The timeout is checked once in the constructor; start()
 * registers the listener and then enqueues the request, and the listener is removed on the first
 * matching reply or when sending fails.
 */
package fingerprint;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import device.errors.DeviceErrorMapper;
import device.errors.DeviceException;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class TemplateWriteOperation implements PacketListener {
    private static final String TAG = "y0";
    private final CommandSender transport;
    private final ListenerRegistry queue;
    private short timeoutSeconds;
    private ProgressCallback callback;

    TemplateWriteOperation(
        short seconds,
        CommandSender transport,
        ListenerRegistry queue
    ) {
        // Rejects timeouts outside 0 to 60 at construction, so start() never sends an out-of-range
        // value.
        if (seconds > 60 || seconds < 0) {
            throw new IllegalArgumentException("Timeout should be between 0-60 seconds");
        }
        this.transport = transport;
        this.queue = queue;
        timeoutSeconds = seconds;

        callback = new ProgressCallback() {
            @Override
            public void onProgress(short progress) {}
            @Override
            public void onError(Exception e) {}
        };
    }

    public TemplateWriteOperation setCallback(ProgressCallback callback) {
        this.callback = callback;
        return this;
    }

    public void start() {
        queue.addListener(this);
        sendWriteRequest(timeoutSeconds);
    }

    @Override
    public void onPacket(Packet packet) {
        handleWriteResponse(packet);
    }

    private void handleWriteResponse(Packet packet) {
        ByteBuffer buf = ByteBuffer.wrap(packet.getData());
        buf.order(ByteOrder.LITTLE_ENDIAN);

        // Replies to other commands are ignored and the listener stays registered.
        if (buf.getShort(0) != 0x010E) return;

        // Removed before parsing, so exactly one matching reply is handled.
        queue.removeListener(this);

        short status = buf.getShort(4);

        // Offset 6 carries the progress value on success and the device error code on failure.
        short code = buf.getShort(6);

        if (status == 0) {
            new Handler(Looper.getMainLooper()).post(() -> notifySuccess(code));
        } else {
            DeviceException errCode = DeviceErrorMapper.toError(DeviceType.CAMABIO, code);
            new Handler(Looper.getMainLooper()).post(() -> notifyWriteError(errCode));
        }
    }

    private void notifySuccess(short code) {
        callback.onProgress(code);
    }

    private void notifyWriteError(DeviceException errCode) {
        callback.onError(errCode);
    }

    private void sendWriteRequest(short s) {
        // Opcode then timeout, both little-endian shorts: a timeout of 19 gives bytes 0x0E 0x01
        // 0x13 0x00.
        ByteBuffer req = ByteBuffer.allocate(4);
        req.order(ByteOrder.LITTLE_ENDIAN);
        req.putShort((short) 0x010E); // 270 decimal
        req.putShort(s);

        Packet packet = new Packet(req.array());
        transport.enqueue(packet, (packet1, e) -> onWriteRequestSent(packet1, e));
    }

    private void onWriteRequestSent(Packet packet, Exception e) {
        // Only send failures are handled here; success waits for the reply in onPacket.
        if (e != null) {
            Log.e(TAG, "sendTemplateWriteMessage: ", e);
            new Handler(Looper.getMainLooper()).post(() -> postError(e));
            queue.removeListener(this);
        }
    }

    private void postError(Exception e) {
        callback.onError(e);
    }
}
