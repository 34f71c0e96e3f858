package com.renvinia.smartaccess.Activities;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.util.Pair;

import com.google.gson.JsonArray;
import com.pelnetro.smartaccess.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import app.access.ConfigStore;
import app.access.SmartAccessSession;
import app.enrollment.AccessPointDevice;
import app.enrollment.DeviceManager;
import app.enrollment.DevicesCallback;
import app.enrollment.EnrollmentListener;
import app.enrollment.EnrollmentListener2;
import app.enrollment.EnrollmentRequest;
import app.enrollment.EnrollmentState;
import exceptions.AlreadyEnrolledException;
import mifare.reader.HexUtils;
import standin.CardWriterStandIn;
import standin.CardWriterStandIn.Card;

import static com.renvinia.smartaccess.Activities.AppRun.enterPhone;
import static com.renvinia.smartaccess.Activities.AppRun.shown;
import static com.renvinia.smartaccess.Activities.AppRun.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs D8, E5/E8 (their card part) and G1: the card writer, from the start, signed in as the super
 * admin, through DeviceManager as the card screens call it (the screens are not in the build yet).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppRun.FreshApp.class)
public class CardWriterTest {
    private final AppRun run = new AppRun();
    private final CardWriterStandIn writer;
    private final DeviceManager manager;

    public CardWriterTest() {
        Login login = run.launch(Login.class);
        enterPhone(login, "9876500001");
        run.until("the password step", () -> shown(login, R.id.input_layout_password));
        type(login, R.id.input_password, "Super@1234");
        login.loginButtonLayout.performClick();
        run.next(Splash.class);
        run.next(Main.class);
        // as the card screens do: the SDK access token, then a DeviceManager for the organisation
        AtomicReference<Pair<String, Exception>> token = new AtomicReference<>();
        SmartAccessSession.getInstance(run.app).fetchAccessToken(token::set);
        run.until("the access token", () -> token.get() != null);
        ConfigStore config = ConfigStore.getInstance(run.app);
        manager = new DeviceManager(run.app, new EnrollmentRequest(config.getSdkEnvironment(), config.getRegion(), token.get().first, 1));
        shadowOf(run.app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        writer = new CardWriterStandIn("C0:00:00:00:03:01");
    }

    @After
    public void stop() {
        manager.stop();
        run.close();
    }

    /** Scans while the writer advertises at the RSSI; the writers found (null if none). */
    private Set<AccessPointDevice> scan(int rssi) {
        AtomicReference<Set<AccessPointDevice>> found = new AtomicReference<>();
        manager.startScan(new DevicesCallback() {
            @Override
            public void onDevicesFound(Set<AccessPointDevice> devices) {
                found.set(new HashSet<>(devices));
            }

            @Override
            public void onFailure(Exception e) {
                throw new AssertionError(e);
            }
        });
        int[] adverts = {0};
        run.until("the writer's adverts", () -> found.get() != null || writer.advertise(rssi) > 0 && ++adverts[0] > 8);
        return found.get();
    }

    private void selectWriter() {
        Set<AccessPointDevice> found = scan(-50);
        assertEquals("North Reception - card_writer", found.iterator().next().getName());
        manager.selectDevice(found.iterator().next());
        manager.stopScan();
    }

    /** startRegistration as the card screens call it; the card is placed once the writer is connected. */
    private Object register(boolean readAllowed, Card card) {
        AtomicReference<Object> outcome = new AtomicReference<>();
        List<EnrollmentState> states = new ArrayList<>();
        manager.startRegistration(readAllowed, new EnrollmentListener2() {
            @Override
            public void onStateChanged(EnrollmentState state) {
                states.add(state);
            }

            @Override
            public void onComplete(int credentialId) {
                outcome.set(credentialId);
            }

            @Override
            public void onFailure(Exception e) {
                outcome.set(e);
            }
        });
        run.until("the writer to connect", () -> states.contains(EnrollmentState.CONNECTED));
        writer.present(card);
        run.until("the card's outcome", () -> outcome.get() != null);
        return outcome.get();
    }

    private JsonArray cloud(String list) {
        synchronized (run.backend) {
            return run.backend.data().getAsJsonObject("cards").getAsJsonArray(list).deepCopy();
        }
    }

    /** D8 (and the card part of E5, E8): a new card gets the id the cards cloud issues; then the same card again. */
    @Test
    public void newCardGetsTheIssuedCredentialIdThenIsKnownAsEnrolled() {
        selectWriter();
        Card card = new Card(HexUtils.fromHex("04A1B2C3D4E5F6"), 0);
        Object first = register(true, card);
        System.out.println("D8 new card: credential " + first + ", issued " + cloud("issued") + ", enrolled " + cloud("enrolled"));
        // 256 = 00 01 00 00 on the card: the leading zero byte is kept
        assertEquals(256, first);
        assertEquals(256, card.credentialId());
        assertEquals(2, card.status);
        assertEquals("card_assignment", cloud("enrolled").get(0).getAsJsonObject().get("mode").getAsString());
        assertEquals("[16, 33, 34, 35]", commands());

        writer.written.clear();
        Object again = register(true, card);
        System.out.println("D8 enrolled card: credential " + again + ", issued " + cloud("issued"));
        assertEquals(256, again);
        assertEquals(1, cloud("issued").size());
        assertEquals("[16, 33]", commands());
    }

    /** D8 with a card type other than the writer's own: the card's UID is the credential, no cloud call. */
    @Test
    public void otherCardTypeGivesTheUid() {
        selectWriter();
        assertEquals(0x04030201, register(false, new Card(HexUtils.fromHex("01020304"), 0)));
        assertEquals("[16]", commands());
        assertTrue(run.calls("/cardManagement") == 0);
    }

    /** G1: bulk enrolment, two cards on one connection; a card already active is refused. */
    @Test
    public void bulkEnrolmentOfTwoCards() {
        selectWriter();
        List<Object> outcomes = new ArrayList<>();
        manager.startEnrollment(new EnrollmentListener() {
            @Override
            public void onStateChanged(EnrollmentState state) {
            }

            @Override
            public void onError(Exception exception, boolean connected) {
                outcomes.add(exception);
            }

            @Override
            public void onCredentialId(int credentialId) {
                outcomes.add(credentialId);
            }
        });
        Card first = new Card(HexUtils.fromHex("04111111111111"), 5001);
        writer.present(first);
        run.until("the first card", () -> outcomes.size() == 1);
        writer.present(new Card(HexUtils.fromHex("04222222222222"), 5002));
        run.until("the second card", () -> outcomes.size() == 2);
        writer.present(first);
        run.until("the first card again", () -> outcomes.size() == 3);
        System.out.println("G1 outcomes " + outcomes + ", enrolled " + cloud("enrolled"));
        assertEquals(5001, outcomes.get(0));
        assertEquals(5002, outcomes.get(1));
        assertEquals("Card is already enrolled", ((Exception) outcomes.get(2)).getMessage());
        assertEquals("bulk_card_enrollment", cloud("enrolled").get(1).getAsJsonObject().get("mode").getAsString());
        assertEquals(2, cloud("enrolled").size());
    }

    /** No writer in range: one farther than -60 dBm is not offered, and nothing can be registered. */
    @Test
    public void noWriterInRange() {
        assertNull(scan(-75));
        AtomicReference<Exception> failure = new AtomicReference<>();
        manager.startRegistration(true, new EnrollmentListener2() {
            @Override
            public void onStateChanged(EnrollmentState state) {
            }

            @Override
            public void onComplete(int credentialId) {
            }

            @Override
            public void onFailure(Exception e) {
                failure.set(e);
            }
        });
        System.out.println("no writer: " + failure.get());
        assertEquals("No device selected", failure.get().getMessage());
    }

    /** The writer's error reply ends the session with the card's error. */
    @Test
    public void writerErrorReplyFailsTheCard() {
        selectWriter();
        Card card = new Card(HexUtils.fromHex("04A1B2C3D4E5F6"), 0);
        card.error = 0x21;
        Object outcome = register(true, card);
        assertTrue(String.valueOf(outcome), outcome instanceof AlreadyEnrolledException);
    }

    /** The command bytes of the frames the writer got. */
    private String commands() {
        List<Integer> commands = new ArrayList<>();
        for (byte[] frame : writer.written) {
            commands.add((int) frame[2]);
        }
        return commands.toString();
    }
}
