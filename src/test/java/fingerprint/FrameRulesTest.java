package fingerprint;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import device.errors.DeviceException;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The reader's frame rules: segmenting both ways, the busy retry, device error codes. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class FrameRulesTest {

    /** A transport of 20-byte frames that keeps what is written. */
    static class Wire implements Transport {
        final List<byte[]> written = new ArrayList<>();

        public int getMaxPduLength() { return 20; }
        public void write(byte[] data) { written.add(data); }
        public void connect() { }
        public byte getAddress() { return 1; }
    }

    /** A reply frame from the reader: header, token, then the pdu. */
    static byte[] reply(int... pdu) {
        byte[] frame = new byte[8 + pdu.length];
        frame[0] = 0x27;
        frame[1] = 0x42;
        frame[2] = 1;
        frame[3] = 0x40;
        for (int i = 0; i < pdu.length; i++) frame[8 + i] = (byte) pdu[i];
        return frame;
    }

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void segmentsGoOutPerAckAndRepliesAreRebuilt() {
        Wire wire = new Wire();
        MessageChannel channel = new MessageChannel(wire);
        channel.setReady(true);
        List<Exception> done = new ArrayList<>();
        channel.enqueue(new Packet(new byte[14]), (p, e) -> done.add(e));
        // 14 bytes at 7 a segment: two frames, the first announcing one more
        assertEquals(1, wire.written.size());
        assertEquals(1, wire.written.get(0)[8]);
        assertEquals((byte) 0x81, wire.written.get(0)[11]);
        channel.onRawData(reply(2, 1, 0, 0));
        assertEquals(0, wire.written.get(1)[11]);
        channel.onRawData(reply(2, 1, 0, 1));
        assertEquals(1, done.size());
        assertNull(done.get(0));
        // the queue moves on to the next command
        channel.enqueue(new Packet(new byte[]{5, 1}), (p, e) -> { });
        assertEquals(3, wire.written.size());
        assertArrayEquals(new byte[]{5, 1}, java.util.Arrays.copyOfRange(wire.written.get(2), 11, 13));

        List<byte[]> got = new ArrayList<>();
        channel.addListener(p -> got.add(p.getData()));
        channel.onRawData(reply(1, 9, 0, 0x81, 2, 10, 11));
        channel.onRawData(reply(1, 9, 0, 0x00, 1, 12));
        idle(10);
        assertArrayEquals(new byte[]{10, 11, 12}, got.get(0));
        // each segment acked with its index
        assertEquals(0, wire.written.get(3)[11]);
        assertEquals(1, wire.written.get(4)[11]);
    }

    /** A command queued behind a segmented one goes out only after the last segment's ack completes the first. */
    @Test
    public void queuedCommandWaitsForTheLastSegmentsAck() {
        Wire wire = new Wire();
        MessageChannel channel = new MessageChannel(wire);
        channel.setReady(true);
        List<Exception> done = new ArrayList<>();
        channel.enqueue(new Packet(new byte[14]), (p, e) -> done.add(e));
        channel.enqueue(new Packet(new byte[]{5, 1}), (p, e) -> { });
        channel.onRawData(reply(2, 1, 0, 0));
        assertEquals(2, wire.written.size());
        channel.onRawData(reply(2, 1, 0, 1));
        assertEquals(1, done.size());
        assertEquals(3, wire.written.size());
        assertArrayEquals(new byte[]{5, 1}, java.util.Arrays.copyOfRange(wire.written.get(2), 11, 13));
    }

    @Test
    public void busyRetriesTwiceAfterTwoSecondsThenFails() {
        Wire wire = new Wire();
        MessageChannel channel = new MessageChannel(wire);
        channel.setReady(true);
        List<Exception> outcomes = new ArrayList<>();
        channel.enqueue(new Packet(new byte[]{0x0E, 1, 19, 0}), (p, e) -> outcomes.add(e));
        for (int i = 1; i <= 2; i++) {
            channel.onRawData(reply(4, 1, 0));
            idle(1900);
            assertEquals(i, wire.written.size());
            idle(200);
            assertEquals(i + 1, wire.written.size());
        }
        channel.onRawData(reply(4, 1, 0));
        idle(3000);
        assertEquals(3, wire.written.size());
        assertEquals(0x1010, ((DeviceException) outcomes.get(outcomes.size() - 1)).getErrorCode());
    }

    /** Sends nothing anywhere; keeps the packets and the listeners. */
    static class Bench implements CommandSender, ListenerRegistry {
        final List<byte[]> sent = new ArrayList<>();
        final Set<PacketListener> listeners = new HashSet<>();

        public void clear() { listeners.clear(); }
        public void enqueue(Packet data, CommandCallback callback) { sent.add(data.getData()); }
        public void setReady(boolean ready) { }
        public void removeListener(PacketListener listener) { listeners.remove(listener); }
        public void addListener(PacketListener listener) { listeners.add(listener); }

        void answer(int... bytes) {
            byte[] data = new byte[bytes.length];
            for (int i = 0; i < bytes.length; i++) data[i] = (byte) bytes[i];
            for (PacketListener l : new ArrayList<>(listeners)) l.onPacket(new Packet(data));
            idle(10);
        }
    }

    @Test
    public void deviceErrorCodes() {
        // CAMABIO: an empty slot (0x13) on an indexed read
        Bench bench = new Bench();
        List<Exception> errors = new ArrayList<>();
        TemplateReadOperation.createWithIndex(DeviceType.CAMABIO, 3000, (byte) 0, bench, bench).setCallback(new DataCallback() {
            public void onData(byte[] data) { }
            public void onError(Exception e) { errors.add(e); }
        }).start();
        bench.answer(0x0A, 0x01, 4, 0, 1, 0, 0x13, 0);
        assertEquals(0x1028, ((DeviceException) errors.get(0)).getErrorCode());

        // SUPREMA: bad quality (0x22) retries the enrolment three times, the fourth stops it
        Bench suprema = new Bench();
        List<Integer> codes = new ArrayList<>();
        new EnrollmentOperation(DeviceType.SUPREMA, suprema, suprema).setCallback(new EnrollmentCallback() {
            public void onState(app.fingerprint.sync.ScanState state) { }
            public void onComplete() { }
            public void onTemplate(byte[] template) { }
            public void onError(Exception e) { codes.add(((DeviceException) e).getErrorCode()); }
        }).start();
        for (int i = 0; i < 4; i++) {
            suprema.answer(2, 1, 1, 1, 3, 1, 0, 0, 0x22);
        }
        assertEquals(List.of(0x1022, 0x1022, 0x1022, 4144), codes);
        assertEquals(4, suprema.sent.size());
        assertNull(suprema.listeners.isEmpty() ? null : "still listening");
    }
}
