/*
 * Rebuilds one incoming segmented message from frames laid out as a sequence byte, a length byte,
 * then data. The constructor takes the first frame, which must carry the 0x80 bit, and reads the
 * frames still to come from its low seven bits to set expectedFrames. addFrame accepts only the
 * next frame in order and returns the index of the last accepted frame. assemble returns the
 * joined payload once every frame is in, and null before that.
 */
package fingerprint;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class SegmentAssembler {
    private short id;
    private int expectedFrames;
    private int frameCount = 0;
    private byte[] payload = new byte[0];
    private int wrongFrameCount = 0;

    SegmentAssembler(short id, byte[] pdu) {
        this.id = id;

        try {
            ByteBuffer receivedMessage = ByteBuffer.wrap(pdu);
            receivedMessage.order(ByteOrder.LITTLE_ENDIAN);

            byte sac;

            sac = receivedMessage.get(0);

            if ((sac & 0x80) == 0x00 ) throw new IllegalArgumentException("Not the first frame");

            // A first byte of 0x83 means three more frames follow, so four are expected; 0x80
            // alone makes a complete one-frame message.
            expectedFrames = (sac & 0x7F) + 1;

            appendFrame(pdu);
        } catch (IndexOutOfBoundsException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private void appendFrame(byte[] pdu) {
        byte sac;
        int pduLen;

        if (pdu == null || pdu.length < 2) throw new IllegalArgumentException("Frame too short");

        ByteBuffer receivedMessage = ByteBuffer.wrap(pdu);
        receivedMessage.order(ByteOrder.LITTLE_ENDIAN);

        sac = receivedMessage.get(1);

        pduLen = sac & 0xFF;

        // The length byte may be smaller than the data present; bytes after the stated length are
        // dropped.
        if (pduLen > pdu.length - 2) throw new IllegalArgumentException("Frame length exceeds data");

        byte[] frame;

        ((Buffer) receivedMessage).position(2);
        frame = new byte[pduLen];

        receivedMessage.get(frame);

        payload = ByteBuffer.allocate(payload.length + pduLen).put(payload).put(frame).array();

        frameCount++;
    }

    public Packet assemble() {
        if (expectedFrames == frameCount) return new Packet(payload);
        else return null;
    }

    public byte addFrame(byte[] pdu) {
        byte sac;

        if (pdu == null || pdu.length < 1) throw new IllegalArgumentException("Frame too short");

        ByteBuffer receivedMessage = ByteBuffer.wrap(pdu);
        receivedMessage.order(ByteOrder.LITTLE_ENDIAN);

        sac = receivedMessage.get(0);

        int frameNumber = sac & 0x7F;

        // Frame numbers count down. With 4 expected and 1 already held, the next frame must carry
        // 2, because 4 - 2 = 1 + 1. Repeated or skipped frames count as wrong, and the third wrong
        // frame throws.
        if (expectedFrames - frameNumber == (frameCount + 1)) {
            appendFrame(pdu);
        } else {
            if (++wrongFrameCount >= 3) {
                throw new RuntimeException("Too many wrong messages");
            }
        }

        return (byte) (frameCount - 1);
    }
}
