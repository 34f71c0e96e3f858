package com.renvinia.smartaccess.Activities;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.util.Pair;

import com.google.gson.JsonArray;
import com.pelnetro.smartaccess.R;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import app.access.ApiClient;
import app.access.ConfigStore;
import app.access.SmartAccessSession;
import app.fingerprint.sync.EnrollmentResult;
import app.fingerprint.sync.FingerprintDevice;
import app.fingerprint.sync.FingerprintDevice2;
import app.fingerprint.sync.FingerprintRecord;
import app.fingerprint.sync.IdentifyCallback;
import app.fingerprint.sync.ResultCallback;
import app.fingerprint.sync.ScanState;
import app.fingerprint.sync.SyncCallback;
import app.util.HexUtils;
import standin.FingerprintReaderStandIn;

import static com.renvinia.smartaccess.Activities.AppRun.enterPhone;
import static com.renvinia.smartaccess.Activities.AppRun.shown;
import static com.renvinia.smartaccess.Activities.AppRun.type;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs D9 and G2: a user's fingerprints through the BLE reader, and reader sync. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppRun.FreshApp.class)
public class FingerprintTest {
    private final AppRun run = new AppRun();

    @After
    public void stop() {
        run.close();
    }

    /** Signs in as the super admin and builds the reader manager as UserDetails does. */
    private FingerprintDevice2 signedIn() {
        Login login = run.launch(Login.class);
        enterPhone(login, "9876500001");
        run.until("the password step", () -> shown(login, R.id.input_layout_password));
        type(login, R.id.input_password, "Super@1234");
        login.loginButtonLayout.performClick();
        run.next(Splash.class);
        run.next(Main.class);
        AtomicReference<Pair<String, Exception>> token = new AtomicReference<>();
        SmartAccessSession.getInstance(run.app).fetchAccessToken(token::set);
        run.until("the access token", () -> token.get() != null);
        shadowOf(run.app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        return new FingerprintDevice2(run.app, token.get().first, ConfigStore.getInstance(run.app).getSdkEnvironment(),
                ConfigStore.getInstance(run.app).getRegion(), 1);
    }

    private static <V> ResultCallback<V> into(AtomicReference<Object> ref) {
        return new ResultCallback<V>() {
            @Override
            public void onSuccess(V result) {
                ref.set(result == null ? "ok" : result);
            }

            @Override
            public void onError(Throwable t) {
                ref.set(t);
            }
        };
    }

    /** Scans until the reader with the serial is seen (the reader advertising) and selects it. */
    private void find(FingerprintDevice2 fp, FingerprintReaderStandIn reader, String serial) {
        AtomicReference<Set<FingerprintDevice>> seen = new AtomicReference<>();
        fp.startScanning(seen::set);
        run.until("the reader in the scan", () -> reader.advertise(-50) > 0 && seen.get() != null);
        FingerprintDevice device = seen.get().iterator().next();
        assertEquals(serial, device.getSerialNumber());
        fp.stopScanning();
        fp.selectDevice(device);
    }

    /** D9: enrol a finger through a CAMABIO reader, list the user's fingers, delete one. */
    @Test
    public void enrolListDelete() {
        FingerprintDevice2 fp = signedIn();
        FingerprintReaderStandIn reader = new FingerprintReaderStandIn("C0:00:00:00:0F:01", false, 23);
        AtomicReference<Object> synced = new AtomicReference<>();
        fp.syncDeviceList(into(synced));
        run.until("the readers", () -> synced.get() != null);
        assertTrue(fp.hasScannedDevices());
        find(fp, reader, "10150001");

        List<ScanState> states = new ArrayList<>();
        AtomicReference<Object> outcome = new AtomicReference<>();
        fp.enroll(1, "Left Thumb", new SyncCallback() {
            @Override
            public void onStateChanged(ScanState state) {
                states.add(state);
            }

            @Override
            public void onResult(EnrollmentResult result) {
                outcome.set(result);
            }

            @Override
            public void onFailure(Exception e) {
                outcome.set(e);
            }
        });
        run.until("the enrolment", () -> outcome.get() != null);
        System.out.println("D9 states " + states + "; reader " + reader.log + "; outcome " + outcome.get());
        assertTrue(outcome.get() instanceof EnrollmentResult && ((EnrollmentResult) outcome.get()).success);
        assertEquals(List.of(ScanState.CONNECTING, ScanState.CONNECTED, ScanState.WAITING_INPUT_FIRST_TIME, ScanState.WAITING_LIFT_FINGER,
                ScanState.WAITING_INPUT_SECOND_TIME, ScanState.WAITING_LIFT_FINGER, ScanState.WAITING_INPUT_THIRD_TIME,
                ScanState.WAITING_LIFT_FINGER, ScanState.READING_IMAGE, ScanState.WRITING_IMAGE), states);
        JsonObject template = run.backend.data().getAsJsonArray("fingerTemplates").get(0).getAsJsonObject();
        byte[] enrolled = HexUtils.fromHex(template.get("templateData").getAsString());
        assertArrayEquals(reader.stored.get(3000), enrolled);
        assertArrayEquals(enrolled, reader.stored.get(1));
        assertEquals(1, run.calls("/fingerprintManagement/v2/sync/devices/10150001"));

        AtomicReference<Object> list = new AtomicReference<>();
        fp.getTemplates(1, into(list));
        run.until("the list", () -> list.get() != null);
        assertEquals("Left Thumb", ((List<FingerprintRecord>) list.get()).get(0).getFingerName());

        AtomicReference<Object> deleted = new AtomicReference<>();
        ApiClient.getInstance(run.app).deleteUrl(ConfigStore.getInstance(run.app).getBaseApiUrl()
                + "/v2/organisationManagement/organisations/1/users/1/templateData/" + ((List<FingerprintRecord>) list.get()).get(0).getId(),
                r -> deleted.set(r.isSuccess()));
        run.until("the delete", () -> deleted.get() != null);
        list.set(null);
        fp.getTemplates(1, into(list));
        run.until("the list", () -> list.get() != null);
        System.out.println("D9 deleted " + deleted.get() + ", list now " + ((List<?>) list.get()).size());
        assertTrue(((List<?>) list.get()).isEmpty());
    }

    /** G2: no reader in range finds nothing; then sync pushes the pending templates to a SUPREMA reader, acked one by one. */
    @Test
    public void deviceSync() {
        FingerprintDevice2 fp = signedIn();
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
        AtomicReference<Object> devices = new AtomicReference<>();
        fp.refreshDevices(into(devices));
        run.until("the pending readers", () -> devices.get() != null);
        FingerprintDevice target = ((List<FingerprintDevice>) devices.get()).get(0);
        assertEquals("10230001", target.getSerialNumber());

        // no reader in range: the scan finds nothing and the reader can't be chosen
        AtomicReference<Set<FingerprintDevice>> seen = new AtomicReference<>();
        fp.startScanning(seen::set);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5));
        assertEquals(null, seen.get());
        fp.stopScanning();
        try {
            fp.selectDevice(target);
            throw new AssertionError("selected a reader out of range");
        } catch (IllegalArgumentException expected) {
            System.out.println("G2 out of range: " + expected.getMessage());
        }

        FingerprintReaderStandIn reader = new FingerprintReaderStandIn("C0:00:00:00:0F:02", true, 23);
        find(fp, reader, "10230001");
        List<String> progress = new ArrayList<>();
        AtomicReference<Object> outcome = new AtomicReference<>();
        fp.identify(new IdentifyCallback() {
            @Override
            public void onEmpty() {
                outcome.set("done");
            }

            @Override
            public void onIdentified(int id, int result) {
                progress.add(id + "/" + result);
            }

            @Override
            public void onError(Throwable err) {
                outcome.set(err);
            }
        });
        run.until("the sync", () -> outcome.get() != null);
        System.out.println("G2 progress " + progress + ", outcome " + outcome.get() + "; reader " + reader.log);
        assertEquals("done", outcome.get());
        assertEquals(List.of("1/2", "2/2"), progress);
        assertArrayEquals(HexUtils.fromHex("A1B2C3D4E5F60718293A4B5C6D7E8F901122334455667788992"), reader.stored.get(2));
        assertEquals(0, run.backend.data().getAsJsonObject("fingerprintSyncPending").getAsJsonArray("10230001").size());
        assertEquals(2, run.backend.data().getAsJsonArray("fingerprintSync").size());
    }
}
