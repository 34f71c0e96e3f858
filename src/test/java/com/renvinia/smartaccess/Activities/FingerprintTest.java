package com.renvinia.smartaccess.Activities;

import android.Manifest;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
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
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import access.settings.FingerprintFragment;
import app.util.HexUtils;
import standin.FingerprintReaderStandIn;

import static com.renvinia.smartaccess.Activities.AppRun.enterPhone;
import static com.renvinia.smartaccess.Activities.AppRun.shown;
import static com.renvinia.smartaccess.Activities.AppRun.type;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs D9 and G2, run from the start: a user's fingerprints through the BLE reader, and reader sync. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppRun.FreshApp.class)
public class FingerprintTest {
    private final AppRun run = new AppRun();

    @After
    public void stop() {
        run.close();
    }

    /** Signed in as the super admin, Bluetooth on and allowed. */
    private Main signedIn() {
        Login login = run.launch(Login.class);
        enterPhone(login, "9876500001");
        run.until("the password step", () -> shown(login, R.id.input_layout_password));
        type(login, R.id.input_password, "Super@1234");
        login.loginButtonLayout.performClick();
        run.next(Splash.class);
        shadowOf(run.app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_ADVERTISE);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        return run.next(Main.class);
    }

    private static FingerprintFragment fingerprintTab(UserDetails details) {
        for (Fragment f : details.getSupportFragmentManager().getFragments()) {
            if (f instanceof FingerprintFragment) {
                return (FingerprintFragment) f;
            }
        }
        return null;
    }

    private static RecyclerView laidOut(RecyclerView list) {
        list.measure(0, 0);
        list.layout(0, 0, 800, 800);
        return list;
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** D9: UserDetails' Fingerprint tab enrols a finger through a CAMABIO reader, lists it, deletes it. */
    @Test
    public void enrolListDelete() {
        signedIn();
        // as the users list opens a user
        Intent intent = new Intent(run.app, UserDetails.class).putExtra("userId", 1).putExtra("siteId", 11).putExtra("siteName", "North Tower");
        UserDetails details = Robolectric.buildActivity(UserDetails.class, intent).setup().get();
        TabLayout tabs = details.findViewById(R.id.tabs);
        run.until("the Fingerprint tab", () -> tabs.getTabCount() == 6);
        tabs.getTabAt(5).select();
        assertEquals("Fingerprint", tabs.getTabAt(5).getText().toString());
        run.until("the tab's screen", () -> fingerprintTab(details) != null && fingerprintTab(details).getView() != null);
        View screen = fingerprintTab(details).getView();
        run.until("the reader feature", () -> screen.findViewById(R.id.fingerprintFeatureExistsLayout).getVisibility() == View.VISIBLE
                && screen.findViewById(R.id.noFingerprintText).getVisibility() == View.VISIBLE);

        FingerprintReaderStandIn reader = new FingerprintReaderStandIn("C0:00:00:00:0F:01", false, 23);
        screen.findViewById(R.id.addButton).performClick();
        Dialog setup = ShadowDialog.getLatestDialog();
        ListView fingers = setup.findViewById(R.id.fingerSelectList);
        fingers.performItemClick(null, 0, 0);
        setup.findViewById(R.id.step1).performClick();
        RecyclerView readers = setup.findViewById(R.id.step2);
        run.until("the scan", () -> reader.advertise(-80) > 0);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("a reader at -80 dBm is out of range", 0, readers.getAdapter().getItemCount());
        run.until("the reader in the list", () -> reader.advertise(-50) > 0 && readers.getAdapter().getItemCount() == 1);
        assertEquals("North Main Entrance-10150001", text(laidOut(readers).getChildAt(0), R.id.deviceName));
        readers.getChildAt(0).performClick();
        run.until("the enrolment", () -> setup.isShowing() && text(setup.getWindow().getDecorView(), R.id.process).equals("Process Completed"));
        System.out.println("D9 reader " + reader.log + "; shown: " + text(setup.getWindow().getDecorView(), R.id.errorText));
        assertEquals("Fingerprint enrolled successfully", text(setup.getWindow().getDecorView(), R.id.errorText));
        byte[] enrolled = HexUtils.fromHex(run.backend.data().getAsJsonArray("fingerTemplates").get(0).getAsJsonObject().get("templateData").getAsString());
        assertArrayEquals(enrolled, reader.stored.get(1));
        assertEquals(1, run.calls("/fingerprintManagement/v2/sync/devices/10150001"));
        setup.findViewById(R.id.cancelBtn).performClick();

        RecyclerView list = screen.findViewById(R.id.fingerprintList);
        run.until("the finger in the list", () -> list.getAdapter().getItemCount() == 1);
        assertEquals("Left Thumb", text(laidOut(list).getChildAt(0), R.id.name));
        list.getChildAt(0).findViewById(R.id.delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run.until("the finger deleted", () -> list.getAdapter().getItemCount() == 0 && screen.findViewById(R.id.noFingerprintText).getVisibility() == View.VISIBLE);
        assertEquals(0, run.backend.data().getAsJsonArray("fingerTemplates").size());
    }

    /** G2: Main's device sync lists the reader with pending templates; out of range (-71 dBm) it searches; in range the templates go to the SUPREMA reader, each acknowledged. */
    @Test
    public void deviceSync() {
        synchronized (run.backend) {
            JsonArray pending = new JsonArray();
            for (int n = 1; n <= 2; n++) {
                JsonObject t = new JsonObject();
                t.addProperty("templateNo", n);
                t.addProperty("templateDataId", 40 + n);
                t.addProperty("templateData", "A1B2C3D4E5F60718293A4B5C6D7E8F90112233445566778899" + n);
                pending.add(t);
            }
            run.backend.data().getAsJsonObject("fingerprintSyncPending").add("10230001", pending);
        }
        Main main = signedIn();
        ExpandableListView menu = main.findViewById(R.id.menuList);
        for (int i = 0; i < menu.getExpandableListAdapter().getGroupCount(); i++) {
            if (main.getString(R.string.device_sync).equals(((app.model.MenuItem2) menu.getExpandableListAdapter().getGroup(i)).label)) {
                menu.performItemClick(null, i, 0);
            }
        }
        run.until("the pending reader", () -> main.findViewById(R.id.deviceList) != null
                && ((RecyclerView) main.findViewById(R.id.deviceList)).getAdapter().getItemCount() == 1);
        RecyclerView list = laidOut(main.findViewById(R.id.deviceList));
        assertEquals("South Lobby Gate-10230001", text(list.getChildAt(0), R.id.deviceName));
        list.getChildAt(0).performClick();
        AlertDialog sync = (AlertDialog) ShadowDialog.getLatestDialog();
        run.until("the search", () -> message(sync).equals("Searching..."));
        FingerprintReaderStandIn reader = new FingerprintReaderStandIn("C0:00:00:00:0F:02", true, 23);
        reader.advertise(-71);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5));
        assertEquals("Searching...", message(sync));

        run.until("the sync", () -> reader.advertise(-50) >= 0 && message(sync).startsWith("Successfully"));
        System.out.println("G2 reader " + reader.log + "; acks " + run.backend.data().getAsJsonArray("fingerprintSync"));
        assertArrayEquals(HexUtils.fromHex("A1B2C3D4E5F60718293A4B5C6D7E8F901122334455667788992"), reader.stored.get(2));
        assertEquals(0, run.backend.data().getAsJsonObject("fingerprintSyncPending").getAsJsonArray("10230001").size());
        assertEquals(2, run.backend.data().getAsJsonArray("fingerprintSync").size());
        assertTrue(run.calls("/fingerprintManagement/v1/sync/1023/devices/10230001") >= 3);
    }
}
