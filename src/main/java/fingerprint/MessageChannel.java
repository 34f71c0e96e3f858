/*
 * Frames outgoing command packets for a Transport and parses the frames it returns, working as a
 * queue that sends one command at a time. enqueue assigns an id and queues a PendingCommand.
 * sendNext takes the lowest pending id, and sendSegment writes that command whole or as its first
 * segment; busy then stays set until handleAckFrame sees the last segment acknowledged. onRawData
 * checks the response header and routes each frame by its first byte to the busy, ack, single or
 * segment handler. Single replies and reassembled segmented replies reach every PacketListener
 * through posts on the Handler. Nothing is sent before setReady(true), and clear drops queued
 * work, assemblers, listeners and posted callbacks.
 */
package fingerprint;

import android.os.Handler;
import android.util.Log;
import android.util.SparseArray;

import device.errors.DeviceException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.HashSet;

public class MessageChannel implements CommandSender, ListenerRegistry, RawDataListener {
    private static final String TAG = "j2";

    private Handler handler;
    private Transport transport;

    private HashSet<PacketListener> listeners = new HashSet<>();
    private boolean ready = false;
    /**
     * Queued commands keyed by id. SparseArray keeps its keys sorted, so index 0 in sendNext is
     * the lowest pending id.
     */
    private SparseArray<PendingCommand> pendingCommands = new SparseArray<>();
    /**
     * One assembler per incoming segmented message id, removed once assemble returns a packet.
     */
    private SparseArray<SegmentAssembler> segmentAssemblers = new SparseArray<>();
    /**
     * The command written last, which is still owed an ack, a busy retry or its completion
     * callback.
     */
    private PendingCommand currentCommand = null;
    /**
     * True while a segmented command waits for acks; sendNext returns without sending while it is
     * set.
     */
    private boolean busy = false;
    /**
     * Pre-incremented by nextSequence, so the first command id is 1.
     */
    private short sequence = 0x00;

    /**
     * Values of the flag byte that follows the session token: 0 marks an unsegmented command and 1
     * a segment. sendSegmentAck writes 2 as a literal, and onRawData routes incoming frames whose
     * low two bits are 2 to handleAckFrame.
     */
    private final byte flagNone = 0, flagOne = 1, flagTwo = 2;

    /**
     * Written after the header in every outgoing frame and skipped in incoming ones; its content
     * is never compared.
     */
    private final byte[] sessionToken = new byte[4];

    MessageChannel(Transport transport) {
        // Created with no Looper argument, so it posts retries and listener deliveries to the
        // looper of the thread that builds the channel.
        handler = new Handler();
        this.transport = transport;
    }

    private short nextSequence() {
        return ++sequence;
    }

    /**
     * Outgoing frames start with these four bytes. onRawData accepts only frames that start with
     * buildResponseHeader, which is the same bytes with the first two swapped.
     */
    private byte[] buildRequestHeader() {
        return new byte[]{0x42, 0x27, transport.getAddress(), 0x40};
    }

    private byte[] buildResponseHeader() {
        return new byte[]{0x27, 0x42, transport.getAddress(), 0x40};
    }

    /**
     * A busy reply re-sends the current command from segment 0 after 2 s while decrementRemaining
     * stays positive. With the starting count of 3 from enqueue, the first two busy replies retry,
     * and the third fails the callback with a DeviceException and moves on. With no current
     * command the frame is ignored.
     */
    private void handleBusyFrame(byte[] data) {
        ByteBuffer receivedMessage = ByteBuffer.wrap(data);
        receivedMessage.order(ByteOrder.LITTLE_ENDIAN);

        if (currentCommand != null) {
            if (currentCommand.decrementRemaining() > 0) {
                handler.postDelayed(() -> retryCurrent(), 2000L);
            } else {
                currentCommand.getCallback().onComplete(
                        currentCommand.getData(),
                        new DeviceException(0x1010,0,"Fingerprint module reported busy")
                );
                busy = false;
                sendNext();
            }
        }
    }

    /**
     * Ack frames carry the command id in bytes 1-2, little-endian, and the acknowledged segment
     * number in byte 3. Acks for another id, or with no current command, are dropped.
     */
    private void handleAckFrame(byte[] data) {
        ByteBuffer receivedMessage = ByteBuffer.wrap(data);
        receivedMessage.order(ByteOrder.LITTLE_ENDIAN);

        if (data.length < 4) return;

        short id = receivedMessage.getShort(1);

        if (currentCommand == null || currentCommand.getId() != id) return;

        byte[] payload = currentCommand.getData().getData();

        // Same chunk size as in sendSegment: the PDU limit minus the 4 header bytes, the 4 token
        // bytes, the flag and 2 id bytes, and the segment prefix and length bytes.
        int maxFrameSize = currentCommand.getMaxPduLength() - (buildRequestHeader().length + sessionToken.length + 3 + 2);

        int sacGrupoActual = data[3] & 0xFF;
        // Bytes left after the acknowledged segment. With a 20-byte limit the chunk is 7 bytes.
        // For a 25-byte payload, an ack of segment 0 leaves 18, so segment 1 follows; an ack of
        // segment 3 gives 25 - 28 = -3 and completes the command.
        int restante = payload.length - (maxFrameSize * (sacGrupoActual + 1));

        if (restante > 0) {
            sendSegment(currentCommand, sacGrupoActual + 1);
        } else {
            // A segmented command reports success only here, after the last segment is
            // acknowledged.
            currentCommand.getCallback().onComplete(currentCommand.getData(), null);
            busy = false;
            sendNext();
        }
    }

    /**
     * Bytes 1-2 hold the message id, and everything from byte 3 is one segment in the layout
     * SegmentAssembler reads. The first segment for an id creates an assembler, whose constructor
     * rejects a segment without the 0x80 start bit; that exception is logged and no ack is sent.
     * Later segments go through addFrame. The RuntimeException addFrame throws on its third wrong
     * segment is not caught here.
     */
    private void handleSegmentFrame(byte[] data) {
        ByteBuffer receivedMessage = ByteBuffer.wrap(data);
        receivedMessage.order(ByteOrder.LITTLE_ENDIAN);

        if (data.length < 3) return;

        short id = receivedMessage.getShort(1);
        SegmentAssembler segmentedMessage = segmentAssemblers.get(id);
        byte[] pdu;

        ((Buffer) receivedMessage).position(3);
        pdu = new byte[data.length - 3];

        receivedMessage.get(pdu);

        byte status = 0;

        try{
            if (segmentedMessage == null) {
                segmentedMessage = new SegmentAssembler(id, pdu);
                segmentAssemblers.append(id, segmentedMessage);
            } else {
                status = segmentedMessage.addFrame(pdu);
            }

            // The ack goes out even when addFrame rejected the segment, carrying the unchanged
            // status, which is the index of the last accepted segment.
            sendSegmentAck(id, status );

            Packet packet = segmentedMessage.assemble();

            if (packet != null) {
                segmentAssemblers.remove(id);
                dispatch(packet);
            }
        } catch(IllegalArgumentException e){
            Log.e(TAG, "handleSegmentedMessage: ",e );
        }
    }

    /**
     * Unsegmented replies skip the flag byte and the two id bytes; the rest becomes the packet.
     */
    private void handleSingleFrame(byte[] data) {
        if (data.length < 3) return;
        byte[] pdu = Arrays.copyOfRange(data, 3, data.length);
        dispatch(new Packet(pdu));
    }

    /**
     * Busy retries restart the whole command at segment 0.
     */
    private void retryCurrent() {
        if (currentCommand != null) {
            sendSegment(currentCommand, 0);
        }
    }

    private static void deliver(PacketListener listener, Packet packet) {
        listener.onPacket(packet);
    }

    /**
     * Starts the next command only when no command is waiting for acks. If the transport isn't
     * ready, it asks for a connection and leaves the queue untouched, so a later setReady(true)
     * resumes sending.
     */
    private void sendNext() {
        if (busy) return;
        if (pendingCommands.size() == 0) return;
        if (!ready) {
            transport.connect();
            return;
        }

        currentCommand = pendingCommands.valueAt(0);
        // Takes the transport's current PDU limit rather than the one read in enqueue; every size
        // calculation for this command uses this value.
        currentCommand.setMaxPduLength(transport.getMaxPduLength());
        pendingCommands.removeAt(0);

        sendSegment(currentCommand, 0);
    }

    /**
     * Each listener gets its own post to the handler, so listeners run after onRawData returns
     * rather than inside it.
     */
    private void dispatch(Packet packet) {
        for (PacketListener listener : listeners) {
            handler.post(() -> deliver(listener, packet));
        }
    }

    /**
     * Writes either the whole command or its segment number segmentNumber. A frame is the request
     * header, the session token, the flag byte and the command id low byte first, followed by the
     * payload; for a segment, the payload is a prefix byte, a length byte and the chunk.
     */
    private void sendSegment(PendingCommand command, int segmentNumber) {
        Log.d(TAG, "sendSegment: ");
        int segmentationFlag;
        byte sacPrefix;

        // Sent unsegmented only when it is the first segment and payload + 4-byte header + token +
        // 3 bytes fit within the PDU limit.
        if (segmentNumber == 0 && command.getData().getData().length + buildRequestHeader().length + sessionToken.length + 3 <= command.getMaxPduLength()) {
            segmentationFlag = flagNone;
        } else {
            segmentationFlag = flagOne;
        }

        byte[] commandIdBytes = new byte[]{
                (byte) (command.getId() >>> 0 & 0xFF),
                (byte) (command.getId() >>> 8 & 0xFF)};

        byte[] pdu = command.getData().getData();

        boolean completed = true;
        if (segmentationFlag == flagOne) {
            int maxFrameSize = command.getMaxPduLength()
                    - buildRequestHeader().length
                    - sessionToken.length
                    - 3
                    - 2;

            Log.d(TAG, "sendSegment: " +
                    "{ \t" +
                    "maxPduLength:" + command.getMaxPduLength() +
                    "\t" +
                    "maxFrameSize:" + maxFrameSize +
                    "\t" +
                    "totalFrameSize:" + pdu.length +
                    "\t" +
                    "}");

            // A chunk of at most maxFrameSize bytes. With 25 bytes and a chunk size of 7, segment
            // 3 copies bytes 21 to 25.
            pdu = Arrays.copyOfRange(
                    pdu,
                    segmentNumber * maxFrameSize,
                    Math.min((segmentNumber + 1) * maxFrameSize, pdu.length)
            );

            // Segments still to come after this one. For example, 25 bytes with 7 per segment:
            // 24/7 = 3 for segment 0, and segment 3 gets 0, marking the last segment; 14 bytes
            // give 1, then 0.
            int segmentsLeft = ((command.getData().getData().length - 1) / maxFrameSize) - segmentNumber;
            Log.d(TAG, "sendSegment: segmentLeft : " + segmentsLeft);

            // The 0x80 bit marks the first segment, and the low bits count the segments still to
            // come. SegmentAssembler decodes incoming segments with this same layout.
            if (segmentNumber == 0) {
                sacPrefix = (byte) (0x80 | (byte) segmentsLeft);
            } else {
                sacPrefix = (byte) segmentsLeft;
            }

            completed = false;

            ByteArrayOutputStream frameStream = new ByteArrayOutputStream();
            try {
                frameStream.write(sacPrefix);
                // Length of this chunk as a single byte.
                frameStream.write(pdu.length & 0xFF);
                frameStream.write(pdu);
                pdu = frameStream.toByteArray();
            } catch (IOException e) {
                Log.e(TAG, "sendSegment: ",e );
            }
        }

        try {
            ByteArrayOutputStream messageStream = new ByteArrayOutputStream(); // Create frame

            messageStream.write(buildRequestHeader());
            messageStream.write(sessionToken);
            messageStream.write(segmentationFlag);
            messageStream.write(commandIdBytes);
            messageStream.write(pdu);

            transport.write(messageStream.toByteArray()); // Send message
        } catch (IOException e) {
            e.printStackTrace();
        }

        // An unsegmented command counts as done once it is written; no ack is awaited.
        if(segmentationFlag == flagNone){
            // notify success
            currentCommand.getCallback().onComplete(currentCommand.getData(), null);
        }

        // Send next message
        if (completed) {
            busy = false;
            sendNext();
        } else {
            // A segmented command holds the queue until handleAckFrame or handleBusyFrame releases
            // it.
            busy = true;
        }
    }

    /**
     * Acks one incoming segment using the same header and token as commands, flag 2, the message
     * id low byte first, and the status returned by addFrame.
     */
    private void sendSegmentAck(short id, byte sacSeq) {
        try {
            byte[] idBytes = new byte[]{
                    (byte) (id >>> 0 & 0xFF),
                    (byte) (id >>> 8 & 0xFF)
            };

            ByteArrayOutputStream messageStream = new ByteArrayOutputStream();

            messageStream.write(buildRequestHeader());
            messageStream.write(sessionToken);
            messageStream.write(2);
            messageStream.write(idBytes);
            messageStream.write(sacSeq);

            transport.write(messageStream.toByteArray());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRawData(byte[] data) {
        // Requires at least one byte past the header and token, so pdu[0] below always exists.
        if (data == null || data.length <= buildResponseHeader().length + sessionToken.length) return;

        byte[] controlField = Arrays.copyOf(data, buildResponseHeader().length);
        if (!Arrays.equals(controlField, buildResponseHeader())) return;

        byte[] pdu = Arrays.copyOfRange(data, buildResponseHeader().length + sessionToken.length, data.length);

        // The 0x04 busy bit is tested first. Otherwise the low two bits select single (0), segment
        // (1) or ack (2), and a value of 3 is ignored.
        if ((pdu[0] & 0x04) != 0x00) {
            handleBusyFrame(pdu);
        } else{
            switch (pdu[0] & 0x03) {
                case 0x00:
                    handleSingleFrame(pdu);
                    break;
                case 0x01:
                    handleSegmentFrame(pdu);
                    break;
                case 0x02:
                    handleAckFrame(pdu);
                    break;
            }
        }
    }

    @Override
    public void removeListener(PacketListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void addListener(PacketListener listener) {
        listeners.add(listener);
    }

    @Override
    public void clear() {
        // Drops all in-flight state, including queued commands whose callbacks are never called,
        // and removes pending retries and listener deliveries from the handler. ready keeps its
        // value.
        busy = false;
        currentCommand = null;

        // Clear listeners, commands, segmented message collectors, msgHandler
        pendingCommands.clear();
        segmentAssemblers.clear();
        listeners.clear();
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void enqueue(Packet data, CommandCallback callback) {
        // Queues the command with the transport's current PDU limit and 3 busy attempts, then
        // tries to send at once.
        short id = nextSequence();
        PendingCommand command = new PendingCommand(id, data, callback, transport.getMaxPduLength(), 3);
        pendingCommands.append(id, command);
        sendNext();
    }

    @Override
    public void setReady(boolean ready) {
        // Setting false only stops new sends; a command already waiting for acks stays current.
        this.ready = ready;
        if (ready) {
            this.sendNext();
        }
    }
}
