/*
 * Sends one command carrying templateIndex, plus userSlot for SUPREMA, through a CommandSender,
 * and waits as a PacketListener for the matching reply. start registers the listener and then
 * enqueues the command built for the device type. A send failure or a recognised reply unregisters
 * the listener and posts the outcome to the CompletionCallback on the main looper. Replies that
 * don't match are ignored and leave the listener registered. The default callback does nothing, so
 * setCallback has to be called before start for results to be seen.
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

public class TemplateWriter implements PacketListener {
    public static final String TAG = "i1";
    private DeviceType type;
    private final CommandSender sender;
    private final ListenerRegistry registry;
    private int templateIndex;
    private byte userSlot;
    private CompletionCallback callback;

    TemplateWriter(DeviceType type, CommandSender sender, ListenerRegistry registry, int templateIndex, byte userSlot) {
        this.type = type;
        this.sender = sender;
        this.registry = registry;
        this.templateIndex = templateIndex;
        this.userSlot = userSlot;
        this.callback = new CompletionCallback() {
            @Override
            public void onSuccess() {

            }

            @Override
            public void onError(Exception exception) {

            }
        };
    }

    /**
     * Reply layout, all little-endian: bytes 0-1 hold the command code, bytes 4-5 the result (0 is
     * success), and bytes 6-7 the error code when the result is nonzero.
     */
    private void handleCamabioResponse(Packet packet) {
        if (packet.getData() == null || packet.getData().length < 2) return;

        ByteBuffer receivedMessage = ByteBuffer.wrap(packet.getData());
        receivedMessage.order(ByteOrder.LITTLE_ENDIAN);
        short commandCode = receivedMessage.getShort(0);
        Log.d(TAG, "handleMessage: commandCode:" + commandCode);
        switch (commandCode) {
            case 0x0105:
                // A reply that is too short is ignored and the listener stays registered. Reading
                // the result needs 6 bytes, and 8 when an error code must be read too.
                if (receivedMessage.limit() < 6
                        || (receivedMessage.getShort(4) != 0 && receivedMessage.limit() < 8)) break;

                registry.removeListener(this);

                if (receivedMessage.getShort(4) == 0) {
                    // The Handler is bound to the main looper, so the callback runs on the main
                    // thread whatever thread delivered the packet.
                    new Handler(Looper.getMainLooper()).post(() -> notifyCamabioSuccess());
                } else {
                    short errorCode = receivedMessage.getShort(6);
                    DeviceException error = DeviceErrorMapper.toError(DeviceType.CAMABIO, errorCode);
                    new Handler(Looper.getMainLooper()).post(() -> notifyCamabioError(error));
                }
                break;
        }
    }

    private void handleSupremaResponse(Packet packet) {
        // Needs 9 bytes: a six-byte prefix that must match exactly, then a status at byte 8. A
        // status of 0x05 means success; any other status is mapped by DeviceErrorMapper.
        if (packet.getData() == null || packet.getData().length < 9) return;

        ByteBuffer receivedMessage = ByteBuffer.wrap(packet.getData());
        receivedMessage.order(ByteOrder.LITTLE_ENDIAN);

        final byte[] expectedPrefix = new byte[]{0x02, 0x01, 0x01, 0x01, 0x06, 0x01};
        final byte[] prefixReceived = new byte[6];
        System.arraycopy(packet.getData(), 0, prefixReceived, 0, 6);

        if (!Arrays.equals(expectedPrefix, prefixReceived)) return;

        registry.removeListener(this);

        byte status = receivedMessage.get(8);

        if (status == 0x05) {
            new Handler(Looper.getMainLooper()).post(() -> notifySupremaSuccess());
        } else {
            DeviceException error = DeviceErrorMapper.toError(DeviceType.SUPREMA, status);
            new Handler(Looper.getMainLooper()).post(() -> notifySupremaError(error));
        }
    }

    private void notifyCamabioSuccess() {
        callback.onSuccess();
    }

    private void notifyCamabioError(DeviceException error) {
        callback.onError(error);
    }

    private void notifySupremaSuccess() {
        callback.onSuccess();
    }

    private void notifySupremaError(DeviceException error) {
        callback.onError(error);
    }

    private void notifyWriteException(Exception e) {
        callback.onError(e);
    }

    /**
     * Only failures are handled here. A successful send means the command was written, and the
     * result still arrives later as a reply through onPacket.
     */
    private void onCamabioWriteFailed(Packet packet, Exception exception) {
        if (exception != null) {
            Log.e(TAG, "sendTemplateWriteMessage: ", exception);
            new Handler(Looper.getMainLooper()).post(() -> notifyWriteException(exception));
            registry.removeListener(this);
        }
    }

    private void notifyWriteError(Exception e) {
        callback.onError(e);
    }

    private void onSupremaWriteFailed(Packet packet, Exception exception) {
        if (exception != null) {
            Log.e(TAG, "sendTemplateWriteMessage: ", exception);
            new Handler(Looper.getMainLooper()).post(() -> notifyWriteError(exception));
            registry.removeListener(this);
        }
    }

    private void sendCamabioTemplate() {
        // Four bytes: command code 0x0105, then templateIndex cast to short, both little-endian.
        // handleCamabioResponse waits for a reply with the same code.
        ByteBuffer packet = ByteBuffer.allocate(4);
        packet.order(ByteOrder.LITTLE_ENDIAN);
        packet.putShort((short) 0x0105);
        packet.putShort((short) templateIndex);

        sender.enqueue(
                new Packet(packet.array()),
                (packet1, exception) -> onCamabioWriteFailed(packet1, exception)
        );
    }

    private void sendSupremaTemplate() {
        // Twelve bytes: seven single-byte header fields, templateIndex as a little-endian int,
        // then userSlot.
        ByteBuffer packet = ByteBuffer.allocate(12);
        packet.order(ByteOrder.LITTLE_ENDIAN);
        byte transactionId = 0x01;
        byte module = 0x01;
        byte messageType = 0x01;
        byte messageCode = 0x01;
        byte commandId = (byte) 0x84;
        byte userIndexLength = 0x01;
        byte dataLen = 0x00;
        packet.put(transactionId);
        packet.put(module);
        packet.put(messageType);
        packet.put(messageCode);
        packet.put(commandId);
        packet.put(userIndexLength);
        packet.put(dataLen);
        packet.putInt(templateIndex);
        packet.put(userSlot);

        sender.enqueue(
                new Packet(packet.array()),
                (packet1, exception) -> onSupremaWriteFailed(packet1, exception)
        );
    }

    @Override
    public void onPacket(Packet packet) {
        switch (type) {
            case CAMABIO:
                handleCamabioResponse(packet);
                break;
            case SUPREMA:
                handleSupremaResponse(packet);
                break;
        }
    }

    /**
     * Returns this so the call can be chained before start.
     */
    public TemplateWriter setCallback(CompletionCallback callback) {
        this.callback = callback;
        return this;
    }

    public void start() {
        // The listener is added before the command is enqueued, so the writer is already listening
        // when a reply arrives.
        registry.addListener(this);

        switch (type) {
            case CAMABIO:
                sendCamabioTemplate();
                break;
            case SUPREMA:
                sendSupremaTemplate();
                break;
        }
    }
}
