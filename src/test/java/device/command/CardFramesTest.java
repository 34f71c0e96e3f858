package device.command;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import app.enrollment.DataListener;
import device.errors.MessageParseException;
import exceptions.CardLockedException;
import exceptions.CardReadException;
import exceptions.ModuleBusyException;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The card writer's frame rules that the card jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class CardFramesTest {
    private final List<byte[]> sent = new ArrayList<>();
    private final DataListener link = sent::add;
    private final List<Object> outcomes = new ArrayList<>();

    /** A 10-byte UID: its length is one byte, right before it, in ReadData, WriteKey and SetKey. */
    @Test
    public void lengthIsOneByte() {
        byte[] uid = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10};
        new ReadDataCommand(link, null, uid).start();
        new WriteKeyCommand(link, null, uid, true).start();
        new SetKeyCommand(link, null, uid, new byte[] {0, 1, 0, 0}, new byte[16], (byte) 0).start();
        int[] lengthAt = {6, 6, 23};
        for (int i = 0; i < 3; i++) {
            assertEquals(10, sent.get(i)[lengthAt[i]]);
            assertEquals(lengthAt[i] + 11, sent.get(i).length);
        }
        assertArrayEquals(new byte[] {0, 1, 0, 0}, java.util.Arrays.copyOfRange(sent.get(2), 14, 18));
    }

    private GetInfoCommand.GetInfoCallback info() {
        return new GetInfoCommand.GetInfoCallback() {
            @Override
            public void onData(byte[] devId, byte[] firmwareVersion, byte status) {
                outcomes.add(devId);
            }

            @Override
            public void onFailure(Exception e) {
                outcomes.add(e);
            }
        };
    }

    /** Byte 2 = 0x10: the code at byte 5 names the error; a reply too short or of another kind can't be parsed. */
    @Test
    public void errorReplies() {
        GetInfoCommand getInfo = new GetInfoCommand(link, info());
        getInfo.onResponse(new byte[] {(byte) 0x95, 0x19, 0x10, 0x10, 1, 0x14});
        getInfo.onResponse(new byte[] {(byte) 0x95, 0x19, 0x10, 0x10});
        getInfo.onResponse(new byte[] {(byte) 0x95, 0x19, 0x30, 0x10, 0});
        ReadStatusCommand.ReadStatusCallback status = new ReadStatusCommand.ReadStatusCallback() {
            @Override
            public void onData(byte[] cardSerial, byte[] data, byte[] devSerial, byte cardStatus, byte[] info, boolean error) {
                outcomes.add(data);
            }

            @Override
            public void onError(Exception e, boolean success) {
                outcomes.add(e.getClass().getSimpleName() + " " + success);
            }
        };
        new ReadStatusCommand(link, status).onResponse(new byte[] {(byte) 0x95, 0x19, 0x10, 0x26, 1, 0x11});
        new ReadStatusCommand(link, status).onResponse(new byte[] {(byte) 0x95, 0x19, 0x10, 0x26, 1, 0x25});
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(outcomes.get(0) instanceof CardLockedException);
        assertTrue(outcomes.get(1) instanceof MessageParseException);
        assertTrue(outcomes.get(2) instanceof MessageParseException);
        assertEquals(CardReadException.class.getSimpleName() + " false", outcomes.get(3));
        assertEquals(ModuleBusyException.class.getSimpleName() + " true", outcomes.get(4));
    }
}
