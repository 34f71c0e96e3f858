package com.renvinia.smartaccess.Activities;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.app.Dialog;
import android.util.Pair;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.material.tabs.TabLayout;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.pelnetro.smartaccess.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import app.access.ConfigStore;
import app.access.SmartAccessSession;
import app.model.MenuItem2;
import app.ui.CardManagementFragment;
import app.visitor.VisitorPermissionsFragment;
import access.settings.NfcCardFragment;
import com.tiper.MaterialSpinner;
import app.enrollment.AccessPointDevice;
import app.enrollment.DeviceManager;
import app.enrollment.DevicesCallback;
import app.enrollment.EnrollmentListener2;
import app.enrollment.EnrollmentRequest;
import app.enrollment.EnrollmentState;
import exceptions.AlreadyEnrolledException;
import mifare.reader.HexUtils;
import standin.CardWriterStandIn;
import standin.CardWriterStandIn.Card;

import static com.renvinia.smartaccess.Activities.AppRun.enterPhone;
import static com.renvinia.smartaccess.Activities.AppRun.shown;
import static com.renvinia.smartaccess.Activities.AppRun.tap;
import static com.renvinia.smartaccess.Activities.AppRun.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs D8, E5/E8 (their card part) and G1: the card writer, from the start, signed in as the super
 * admin (E5 as the front desk), through the screens that call the writer.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppRun.FreshApp.class)
public class CardWriterTest {
    private final AppRun run = new AppRun();
    private final CardWriterStandIn writer;
    private Main main;
    private DeviceManager manager;

    /** Bluetooth on and allowed, the writer C0:00:00:00:03:01 nearby. */
    public CardWriterTest() {
        shadowOf(run.app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADVERTISE,
                Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        writer = new CardWriterStandIn("C0:00:00:00:03:01");
    }

    private void signIn(String nationalNumber, String password) {
        Login login = run.launch(Login.class);
        enterPhone(login, nationalNumber);
        run.until("the password step", () -> shown(login, R.id.input_layout_password));
        type(login, R.id.input_password, password);
        login.loginButtonLayout.performClick();
        run.next(Splash.class);
        main = run.next(Main.class);
    }

    private void signInAsAdmin() {
        signIn("9876500001", "Super@1234");
    }

    /** As the card screens do: the SDK access token, then a DeviceManager for the organisation. */
    private DeviceManager manager() {
        signInAsAdmin();
        AtomicReference<Pair<String, Exception>> token = new AtomicReference<>();
        SmartAccessSession.getInstance(run.app).fetchAccessToken(token::set);
        run.until("the access token", () -> token.get() != null);
        ConfigStore config = ConfigStore.getInstance(run.app);
        return manager = new DeviceManager(run.app, new EnrollmentRequest(config.getSdkEnvironment(), config.getRegion(), token.get().first, 1));
    }

    @After
    public void stop() {
        if (manager != null) {
            manager.stop();
        }
        run.close();
    }

    /** Scans while the writer advertises at the RSSI; the writers found (null if none). */
    private Set<AccessPointDevice> scan(int rssi) {
        AtomicReference<Set<AccessPointDevice>> found = new AtomicReference<>();
        manager().startScan(new DevicesCallback() {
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

    /** UserDetails of the user, opened from User Management. */
    private UserDetails userDetails(String name) {
        RecyclerView users = open(R.string.user_management, app.ui.UserManagementFragment.class, "organisationId").getView().findViewById(R.id.usersList);
        View[] row = new View[1];
        run.until("the user", () -> (row[0] = row(users, R.id.usersName, name)) != null);
        tap(row[0].findViewById(R.id.user));
        return run.next(UserDetails.class);
    }

    /** Its NFC tab (the Fingerprint tab may come after it), once the tab's writer manager and card types are in and the condition holds. */
    private Fragment nfcTab(UserDetails details, java.util.function.Predicate<Fragment> condition) {
        Fragment[] tab = new Fragment[1];
        run.until("the NFC tab", () -> {
            TabLayout tabs = details.findViewById(R.id.tabs);
            for (int i = 0; i < tabs.getTabCount(); i++) {
                if (main.getString(R.string.nfc).equals(String.valueOf(tabs.getTabAt(i).getText()))) {
                    AppRun.tapTab(details, i);
                }
            }
            return (tab[0] = details.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof NfcCardFragment && f.isAdded() && f.getView() != null && ReflectionHelpers.getField(f, "nfcManager") != null
                        && ReflectionHelpers.getField(f, "cardTypes") != null && condition.test(f)).findFirst().orElse(null)) != null;
        });
        manager = ReflectionHelpers.getField(tab[0], "nfcManager");
        return tab[0];
    }

    /** NFC tab: Add card, the writer's card type, the writer picked, the card placed; the dialog's outcome. */
    private String assignThroughWriter(Fragment tab, Card card) {
        run.until("the add card view", () -> tab.getView().findViewById(R.id.addCard).getVisibility() == View.VISIBLE);
        tap(tab.getView().findViewById(R.id.addCard));
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((MaterialSpinner) dialog.findViewById(R.id.card_type_spinner)).setSelection(0);
        run.until("the writer step", () -> dialog.findViewById(R.id.step1).getVisibility() == View.VISIBLE);
        tap(dialog.findViewById(R.id.step1));
        pickWriter(dialog);
        run.until("the writer to connect", () -> text(dialog.findViewById(R.id.process)).equals("Place Credential on writer"));
        writer.present(card);
        run.until("the outcome", () -> !text(dialog.findViewById(R.id.errorText)).isEmpty());
        String outcome = text(dialog.findViewById(R.id.errorText));
        tap(dialog.findViewById(R.id.cancelBtn));
        return outcome;
    }

    private JsonObject esha() {
        synchronized (run.backend) {
            for (com.google.gson.JsonElement user : run.backend.data().getAsJsonArray("users")) {
                if (user.getAsJsonObject().get("id").getAsInt() == 5) {
                    return user.getAsJsonObject().deepCopy();
                }
            }
            throw new AssertionError("user 5");
        }
    }

    /**
     * D8: the super admin assigns a new card to Esha Khan on her NFC tab through the writer (the
     * credential id the cards cloud issued is written to the card and assigned), then removes it.
     */
    @Test
    public void assignNewCardToUserThenUnassign() {
        synchronized (run.backend) {
            run.backend.data().getAsJsonArray("users").get(4).getAsJsonObject().add("attributes", new JsonArray());
            // without the visitors module: the pages rebuilt after the assignment would otherwise
            // restore PermissionsFragment's visitor privilege radio before its value is loaded (NPE)
            run.backend.data().getAsJsonArray("organisations").get(0).getAsJsonObject().getAsJsonObject("features")
                    .getAsJsonObject("visitorsModule").addProperty("isEnabled", false);
        }
        signInAsAdmin();
        UserDetails details = userDetails("Esha Khan");
        Card card = new Card(HexUtils.fromHex("04A1B2C3D4E5F6"), 0);
        Fragment first = nfcTab(details, f -> true);
        String outcome = assignThroughWriter(first, card);
        System.out.println("D8 new card: " + outcome + ", user's card " + esha().get("cardDetails") + ", issued " + cloud("issued")
                + ", frames " + commands());
        assertEquals("Card assigned successfully", outcome);
        // 256 = 00 01 00 00 on the card: the leading zero byte is kept
        assertEquals(256, esha().getAsJsonObject("cardDetails").get("cardId").getAsInt());
        assertEquals(256, card.credentialId());
        assertEquals("[16, 33, 34, 35]", commands());

        // the pages are rebuilt after the assignment: the new NFC tab shows the card
        Fragment shown = nfcTab(details, f -> f != first && text(f.getView().findViewById(R.id.credentialIdTv)).equals("256"));
        tap(shown.getView().findViewById(R.id.remove));
        tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE));
        run.until("the card removed", () -> !esha().has("cardDetails"));
        System.out.println("D8 unassigned: user's card " + esha().get("cardDetails"));
    }

    /** D8 with a card type other than the writer's own: the card's UID is the credential, no cloud call. */
    @Test
    public void otherCardTypeGivesTheUid() {
        selectWriter();
        assertEquals(0x04030201, register(false, new Card(HexUtils.fromHex("01020304"), 0)));
        assertEquals("[16]", commands());
        assertTrue(run.calls("/cardManagement") == 0);
    }

    /** Taps the drawer entry; once the screen's field (its DeviceManager) is set, returns the screen. */
    private Fragment open(int label, Class<?> screen, String managerField) {
        if (main == null) {
            signInAsAdmin();
        }
        ExpandableListView menu = main.findViewById(R.id.menuList);
        for (int i = 0; i < menu.getExpandableListAdapter().getGroupCount(); i++) {
            if (((MenuItem2) menu.getExpandableListAdapter().getGroup(i)).label.equals(main.getString(label))) {
                menu.performItemClick(null, i, i);
            }
        }
        Fragment[] shown = new Fragment[1];
        run.until("the screen and its writer manager", () -> screen.isInstance(shown[0] = main.getSupportFragmentManager().findFragmentById(R.id.fragment_container))
                && shown[0].getView() != null && ReflectionHelpers.getField(shown[0], managerField) != null);
        Object writerManager = ReflectionHelpers.getField(shown[0], managerField);
        manager = writerManager instanceof DeviceManager ? (DeviceManager) writerManager : null;
        return shown[0];
    }

    /** Card Enrolment from the drawer: Start enrolment, then the scan step of its dialog. */
    private Dialog openCardEnrolment() {
        tap(open(R.string.card_menu_enrolment, CardManagementFragment.class, "enrollmentManager").getView().findViewById(R.id.start_enrollment));
        Dialog dialog = ShadowDialog.getLatestDialog();
        tap(dialog.findViewById(R.id.step1));
        return dialog;
    }

    /** Waits for the writer in the dialog's list (it advertises meanwhile) and picks it. */
    private void pickWriter(Dialog dialog) {
        run.until("the writer in the list", () -> writers(dialog).getChildCount() == 1 || writer.advertise(-50) < 0);
        assertEquals("North Reception - card_writer", text(writers(dialog).getChildAt(0).findViewById(R.id.deviceName)));
        tap(writers(dialog).getChildAt(0).findViewById(R.id.cardView));
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /** The writers listed in the dialog, the list laid out in its window first. */
    private static RecyclerView writers(Dialog dialog) {
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
        return dialog.findViewById(R.id.step2);
    }

    /** G1 from Main's drawer: Card Enrolment, the writer picked, two cards enrolled; a card already active is refused. */
    @Test
    public void bulkEnrolmentOfTwoCards() {
        Dialog dialog = openCardEnrolment();
        TextView process = dialog.findViewById(R.id.process);
        TextView count = dialog.findViewById(R.id.cardCount);
        pickWriter(dialog);
        run.until("the writer to connect", () -> process.getText().toString().equals("Place Card on writer"));
        Card first = new Card(HexUtils.fromHex("04111111111111"), 5001);
        writer.present(first);
        run.until("the first card", () -> count.getText().toString().equals("Count: 1 card successfully enrolled"));
        writer.present(new Card(HexUtils.fromHex("04222222222222"), 5002));
        run.until("the second card", () -> count.getText().toString().equals("Count: 2 cards successfully enrolled"));
        System.out.println("G1 " + count.getText() + ", enrolled " + cloud("enrolled"));
        assertEquals("bulk_card_enrollment", cloud("enrolled").get(1).getAsJsonObject().get("mode").getAsString());
        assertEquals(5002, cloud("enrolled").get(1).getAsJsonObject().get("credentialId").getAsInt());

        writer.present(first);
        run.until("the refusal", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        System.out.println("G1 the first card again: " + text(ShadowDialog.getLatestDialog().findViewById(android.R.id.message)));
        assertEquals("Card is already enrolled", text(ShadowDialog.getLatestDialog().findViewById(android.R.id.message)));
        assertEquals(2, cloud("enrolled").size());
    }

    /** No writer in range: Card Enrolment's scan shows "no writer" while the only writer is farther than -60 dBm. */
    @Test
    public void noWriterInRange() {
        Dialog dialog = openCardEnrolment();
        int[] adverts = {0};
        run.until("the writer's adverts", () -> writer.advertise(-75) > 0 && ++adverts[0] > 8);
        System.out.println("no writer: \"" + text(dialog.findViewById(R.id.process)) + "\", no-writer view shown "
                + (dialog.findViewById(R.id.noNfcWriter).getVisibility() == View.VISIBLE));
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.noNfcWriter).getVisibility());
        assertEquals(0, writers(dialog).getChildCount());
    }

    /** E8 from Main's Visitor Cards: a new card, written through the writer, is added with the id the cards cloud issued. */
    @Test
    public void addVisitorCard() {
        tap(open(R.string.visitor_menu_cards, app.ui.VisitorCardsFragment.class, "writerController").getView().findViewById(R.id.addCard));
        Dialog dialog = ShadowDialog.getLatestDialog();
        tap(dialog.findViewById(R.id.step1));
        pickWriter(dialog);
        run.until("the writer to connect", () -> text(dialog.findViewById(R.id.process)).equals("Place Credential on writer"));
        writer.present(new Card(HexUtils.fromHex("04333333333333"), 0));
        run.until("the card added", () -> text(dialog.findViewById(R.id.errorText)).equals("Card assigned successfully"));
        JsonArray cards;
        synchronized (run.backend) {
            cards = run.backend.data().getAsJsonObject("visitorManagement").getAsJsonArray("cards").deepCopy();
        }
        System.out.println("E8 visitor cards " + cards + ", issued " + cloud("issued"));
        assertEquals("256", cards.get(cards.size() - 1).getAsJsonObject().get("credentialId").getAsString());
        assertEquals(256, cloud("enrolled").get(0).getAsJsonObject().get("credentialId").getAsInt());
    }

    /**
     * E5 in the front desk's view: a checked-in visitor with card access gets the visitor card 5001
     * (enrolled earlier) read through the writer.
     */
    @Test
    public void assignCardToVisitor() {
        synchronized (run.backend) {
            JsonObject visit = run.backend.data().getAsJsonObject("visitorManagement").getAsJsonArray("meetings").get(0).getAsJsonObject();
            visit.getAsJsonObject("accessModes").addProperty("card", true);
            JsonObject enrolled = new JsonObject();
            enrolled.addProperty("orgId", "1");
            enrolled.addProperty("credentialId", 5001);
            enrolled.addProperty("uuid", "04555555555555");
            run.backend.data().getAsJsonObject("cards").getAsJsonArray("enrolled").add(enrolled);
        }
        signIn("9876500004", "Front@1234");
        RecyclerView visits = open(R.string.visitor_menu_visitors, app.ui.VisitorManagementFragment.class, "currentView").getView().findViewById(R.id.visitorList);
        View[] ravi = new View[1];
        run.until("the visit", () -> (ravi[0] = row(visits, R.id.visitorName, "Ravi Kumar")) != null);
        tap(ravi[0]);
        VisitorDetails details = run.next(VisitorDetails.class);
        Fragment[] tab = new Fragment[1];
        run.until("the permissions tab and its writer manager", () -> (tab[0] = details.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof VisitorPermissionsFragment && f.getView() != null).findFirst().orElse(null)) != null
                && ReflectionHelpers.getField(tab[0], "nfcWriter") != null);
        manager = ReflectionHelpers.getField(tab[0], "nfcWriter");
        tap(((TabLayout) details.findViewById(R.id.tabs)).getTabAt(1).view);
        tap(tab[0].getView().findViewById(R.id.assignCardButton));
        Dialog choice = ShadowDialog.getLatestDialog();
        tap(choice.findViewById(R.id.assignUsingScanning));
        tap(choice.findViewById(R.id.continueButton));
        Dialog dialog = ShadowDialog.getLatestDialog();
        tap(dialog.findViewById(R.id.step1));
        pickWriter(dialog);
        run.until("the writer to connect", () -> text(dialog.findViewById(R.id.process)).equals("Place Credential on writer"));
        Card card = new Card(HexUtils.fromHex("04555555555555"), 5001);
        card.status = 2;
        writer.present(card);
        run.until("the outcome", () -> !text(dialog.findViewById(R.id.errorText)).isEmpty());
        assertEquals("Card assigned successfully", text(dialog.findViewById(R.id.errorText)));
        JsonObject[] assigned = new JsonObject[1];
        synchronized (run.backend) {
            assigned[0] = run.backend.data().getAsJsonObject("visitorManagement").getAsJsonArray("cards").get(0).getAsJsonObject().deepCopy();
        }
        System.out.println("E5 visitor card " + assigned[0] + ", dialog: " + text(dialog.findViewById(R.id.errorText)));
        assertEquals(101, assigned[0].get("meetingId").getAsInt());
        assertEquals(1, cloud("enrolled").size());
    }

    /** The row of the list whose text view shows the text (the list is laid out first), or null. */
    private static View row(RecyclerView list, int id, String value) {
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
        for (int i = 0; i < list.getChildCount(); i++) {
            View view = list.getChildAt(i).findViewById(id);
            if (view != null && text(view).equals(value)) {
                return list.getChildAt(i);
            }
        }
        return null;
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
