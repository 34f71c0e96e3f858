package com.renvinia.smartaccess.Activities;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.pelnetro.smartaccess.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.ArrayList;
import java.util.List;

import app.ui.HelpSupportFragment;
import app.ui.SiteFilterFragment;
import app.ui.UserSettingsFragment;

import static com.renvinia.smartaccess.Activities.AppRun.enterPhone;
import static com.renvinia.smartaccess.Activities.AppRun.shown;
import static com.renvinia.smartaccess.Activities.AppRun.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs C1 to C10: the home (sites, doors, dashboard), Settings and Help, run from the start. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppRun.FreshApp.class)
public class HomeTest {
    static final String ADMIN = "9876500001", ADMIN_PASSWORD = "Super@1234";
    static final String END_USER = "9876500005", END_USER_PASSWORD = "User@12345";

    private final AppRun run = new AppRun();

    @After
    public void stop() {
        run.close();
    }

    Main signIn(String nationalNumber, String password) {
        Login login = run.launch(Login.class);
        enterPhone(login, nationalNumber);
        run.until("the password step", () -> shown(login, R.id.input_layout_password));
        type(login, R.id.input_password, password);
        login.loginButtonLayout.performClick();
        run.next(Splash.class);
        return run.next(Main.class);
    }

    static Fragment home(Main main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    static List<String> tabs(Main main) {
        TabLayout tabs = home(main).getView().findViewById(R.id.tabs);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            titles.add(String.valueOf(tabs.getTabAt(i).getText()));
        }
        return titles;
    }

    /** The names on the access point list now shown. */
    static List<String> doors(Main main) {
        RecyclerView list = main.findViewById(R.id.barrierList);
        List<String> names = new ArrayList<>();
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.barrierName)).getText().toString());
        }
        return names;
    }

    /** C1: the site picker changes the access points shown; the Dashboard tab is there for an admin. */
    @Test
    public void sitePickerAndDashboardTab() {
        Main main = signIn(ADMIN, ADMIN_PASSWORD);
        run.until("the home", () -> home(main) instanceof SiteFilterFragment && home(main).getView() != null);
        run.until("the site picker", () -> shown(main, R.id.llSiteSection) && doors(main).size() == 2);
        assertEquals(List.of("Access Points", "Dashboard"), tabs(main));
        assertEquals(List.of("North Main Entrance", "North Server Room"), doors(main));
        Spinner sites = main.findViewById(R.id.spSite);
        assertEquals("North Tower (Homesite)", sites.getSelectedItem().toString());
        run.until("the other site offered", () -> sites.getAdapter().getCount() == 2);
        sites.setSelection(1);
        run.until("the other site's doors", () -> doors(main).equals(List.of("South Lobby Gate")));
    }

    /** Signs in and waits for the home's access point list, with the SDK logged in and polled. */
    Main home(String nationalNumber, String password, int doors) {
        Main main = signIn(nationalNumber, password);
        run.until("the doors", () -> doors(main).size() == doors);
        return main;
    }

    /** Runs what is due on the main looper without moving its clock (no delayed page rebuild). */
    static void settle(java.util.function.BooleanSupplier condition) {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            org.robolectric.shadows.ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        assertTrue(condition.getAsBoolean());
    }

    static View row(Main main, String door) {
        RecyclerView list = main.findViewById(R.id.barrierList);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (((TextView) list.getChildAt(i).findViewById(R.id.barrierName)).getText().toString().equals(door)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError(door);
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The title of the dialog showing now, or null. */
    static String title() {
        Dialog d = ShadowDialog.getLatestDialog();
        TextView title = d == null || !d.isShowing() ? null : d.findViewById(R.id.alertTitle);
        return title == null ? null : title.getText().toString();
    }

    /** The home's sheet message, or null while the home's page is being rebuilt. */
    static String sheet(Main main) {
        TextView message = main.findViewById(R.id.sheetMessage);
        return message == null ? null : message.getText().toString();
    }

    /** Opens a drawer entry (its group in the menu list) and waits for the fragment. */
    <T extends Fragment> T open(Main main, int group, Class<T> cls) {
        ExpandableListView menu = main.findViewById(R.id.menuList);
        menu.performItemClick(null, group, 0);
        run.until(cls.getSimpleName(), () -> cls.isInstance(home(main)) && home(main).getView() != null);
        return cls.cast(home(main));
    }

    /** C1: an end user's home has no Dashboard tab (one page, no tab strip). */
    @Test
    public void endUserHasNoDashboardTab() {
        Main main = home(END_USER, END_USER_PASSWORD, 1);
        assertEquals(List.of("Access Points"), tabs(main));
        assertFalse(shown(main, R.id.tabs));
    }

    /** C2: the list shows each door's state from the backend; the door-state menu is there for an admin only. */
    @Test
    public void doorStates() {
        Main main = home(ADMIN, ADMIN_PASSWORD, 2);
        assertTrue(run.calls("/organisationManagement/v1/organisations/1/accessPoints/getAccessPointList") > 0);
        run.until("the door states", () -> ((TextView) row(main, "North Main Entrance").findViewById(R.id.doorState)).length() > 0);
        View door = row(main, "North Main Entrance");
        assertEquals("Access Control", ((TextView) door.findViewById(R.id.doorState)).getText().toString());
        assertEquals(View.VISIBLE, door.findViewById(R.id.menuButton).getVisibility());
        // a poll (the SDK's job) brings a door's new name: the home shows it when opened again
        synchronized (run.backend) {
            run.backend.data().getAsJsonArray("accessPoints").get(0).getAsJsonObject().addProperty("name", "North Gate");
        }
        com.pelnetro.smartaccesssdk.broadcast.PollingJobService poll = org.robolectric.Robolectric.buildService(com.pelnetro.smartaccesssdk.broadcast.PollingJobService.class).create().get();
        poll.onStartJob(null);
        run.until("the poll", () -> shadowOf(poll).getIsJobFinished());
        Fragment before = home(main);
        ((ExpandableListView) main.findViewById(R.id.menuList)).performItemClick(null, 0, 0);
        run.until("the home again", () -> home(main) != before && home(main).getView() != null && doors(main).size() == 2);
        assertEquals(List.of("North Gate", "North Server Room"), doors(main));
    }

    /**
     * C3, C4, C6: with Bluetooth on and allowed, Main starts the SDK's scan; the proximity door's frames reach it and
     * calibration is offered; a tap's BLE path ends at the blank IV, the remote unlock is offered and opens the door.
     */
    @Test
    public void tapToOpenThenRemoteUnlock() {
        shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(run.app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADVERTISE);
        Main main = home(END_USER, END_USER_PASSWORD, 1);
        run.until("the SDK's access point", () -> app.access.SmartAccessSession.smartAccessSdk.getSettingsStore().getAccessPointState("101") != null);
        standin.AccessPointStandIn door = new standin.AccessPointStandIn("C0:00:00:00:01:01", app.util.HexUtils.fromHex("00112233445566778899aabbccddeeff"),
                new byte[16], app.access.SmartAccessSession.smartAccessSdk.getSessionManager().getMobileId());
        run.until("the calibration offer", () -> door.advertise(standin.AccessPointStandIn.BEACON, -50) == 1 && main.findViewById(R.id.calReqButton).isShown());
        row(main, "North Main Entrance").findViewById(R.id.barrier).performClick();
        run.until("the remote unlock offer", () -> "Remote Unlock".equals(title()));
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(() -> "Door opened".equals(sheet(main)));
        assertEquals(1, run.backend.data().getAsJsonArray("remoteOpens").size());
    }

    /** C5: an admin changes a door's state from its row menu; without Bluetooth permissions it goes by the cloud. */
    @Test
    public void doorStateChange() {
        Main main = home(ADMIN, ADMIN_PASSWORD, 2);
        row(main, "North Main Entrance").findViewById(R.id.menuButton).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.door));
        Dialog change = ShadowDialog.getLatestDialog();
        Spinner state = change.findViewById(R.id.doorStateSpinnner);
        state.setSelection(1);
        run.until("the choice laid out", () -> !state.isLayoutRequested());
        change.findViewById(R.id.saveBtn).performClick();
        run.until("the done dialog", () -> ShadowDialog.getLatestDialog() != change && ShadowDialog.getLatestDialog().findViewById(R.id.doorStateChangedDone) != null);
        assertEquals("Door state changed to Unlocked", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.doorStateChangedDone)).getText().toString());
        assertEquals("unlocked", run.backend.data().getAsJsonArray("accessPoints").get(0).getAsJsonObject().get("doorState").getAsString());
    }

    /** C6: Settings shows the stored calibration and clears it; C2: after a sign-out there, another user's home shows the door states. */
    @Test
    public void settingsClearCalibration() {
        Main main = home(ADMIN, ADMIN_PASSWORD, 2);
        run.app.getSharedPreferences("com.pelnetro.smartaccesssdk.bleDataStorage", Context.MODE_PRIVATE).edit().putString("CALIBRATION_RESULT", "{}").commit();
        UserSettingsFragment settings = open(main, 1, UserSettingsFragment.class);
        assertTrue(shown(main, R.id.calibrationDoneText));
        assertEquals("Work email: asha.rao@harbourpoint.example", AppRun.text(main, R.id.userWorkEmail));
        main.findViewById(R.id.clearCalibrationBtn).performClick();
        run.until("the confirmation", () -> "Clear calibration settings?".equals(title()));
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run.until("cleared", () -> shown(main, R.id.calibrationNotDoneText));
        assertFalse(run.app.getSharedPreferences("com.pelnetro.smartaccesssdk.bleDataStorage", Context.MODE_PRIVATE).contains("CALIBRATION_RESULT"));

        ExpandableListView menu = main.findViewById(R.id.menuList);
        menu.performItemClick(null, menu.getExpandableListAdapter().getGroupCount() - 1, 0); // Logout
        run.next(Splash.class);
        Login login = run.next(Login.class);
        run.until("the wipe", () -> io.realm.Realm.getDefaultInstance().where(app.model.UserAccount.class).findAll().isEmpty());
        enterPhone(login, END_USER);
        run.until("the password step", () -> shown(login, R.id.input_layout_password));
        type(login, R.id.input_password, END_USER_PASSWORD);
        login.loginButtonLayout.performClick();
        run.next(Splash.class);
        Main next = run.next(Main.class);
        run.until("the door state", () -> doors(next).size() == 1 && ((TextView) row(next, "North Main Entrance").findViewById(R.id.doorState)).length() > 0);
    }

    /** C7: GPS check-in with the location the host sets, then check-out; the fixes reach the backend. */
    @Test
    public void gpsCheckInAndOut() {
        shadowOf(run.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Main main = home(END_USER, END_USER_PASSWORD, 1);
        // the location SDK gets its token from the sign-in chain, as on a device before the first tap
        run.until("the location SDK's token", () -> run.app.getSharedPreferences("com.pelnetro.locationsdk.tokenStorage", Context.MODE_PRIVATE).contains("token"));
        for (String action : new String[]{"CHECK-IN", "CHECK-OUT"}) {
            run.until("the GPS card", () -> shown(main, R.id.gpsCard) && action.equals(AppRun.text(main, R.id.gps_button_status)));
            Location location = new Location(LocationManager.GPS_PROVIDER);
            location.setLatitude(18.5204);
            location.setLongitude(73.8567);
            location.setTime(System.currentTimeMillis());
            location.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
            shadowOf((LocationManager) run.app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
            main.findViewById(R.id.gps_button_status).performClick();
            run.until("the location search", () -> "GPS Attendance".equals(title()));
            // the host keeps reporting the fix, as a device does, until the app has taken one
            run.until("the captured location for " + action, () -> {
                location.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
                shadowOf((LocationManager) run.app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
                return dialog().getButton(DialogInterface.BUTTON_POSITIVE) != null
                        && action.equals(dialog().getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
            });
            dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            run.until("the sheet", () -> (action.equals("CHECK-IN") ? "Checked In" : "Checked Out").equals(sheet(main)));
        }
        run.until("the uploads", () -> run.backend.data().getAsJsonArray("gpsHistory").size() == 2);
        assertEquals(2, run.backend.data().getAsJsonArray("errorLogs").size());
    }

    /** C8: the manager's device lock holds another phone: the notice shows, and a phone change request reaches the backend. */
    @Test
    public void deviceLockRequest() {
        Main main = home("9876500003", "Manage@123", 1);
        run.until("the device lock notice", () -> main.findViewById(R.id.mobileLockRequestButton).isShown());
        main.findViewById(R.id.mobileLockRequestButton).performClick();
        run.until("the request dialog", () -> "Send phone change request".equals(title()));
        org.robolectric.shadows.ShadowLooper.idleMainLooper(); // its show listener binds the button
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run.until("sent", () -> run.backend.data().getAsJsonArray("deviceLockRequests").size() == 1);
        assertEquals(3, run.backend.data().getAsJsonArray("deviceLockRequests").get(0).getAsJsonObject().get("userId").getAsInt());
    }

    /** C9: the Dashboard opened by its tab, its figures, then a shift's late list for today. */
    @Test
    public void dashboardAndAttendance() throws Exception {
        Main main = home(ADMIN, ADMIN_PASSWORD, 2);
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(1).view.performClick();
        run.until("the Dashboard page", () -> ((androidx.viewpager.widget.ViewPager) main.findViewById(R.id.viewpager)).getCurrentItem() == 1);
        settle(() -> main.findViewById(R.id.tvTotalUsersCount) != null && !AppRun.text(main, R.id.tvTotalUsersCount).isEmpty()
                && ((RecyclerView) main.findViewById(R.id.shiftsList)).getAdapter().getItemCount() == 2);
        assertEquals("2", AppRun.text(main, R.id.tvTotalBarriersCount));
        RecyclerView shifts = main.findViewById(R.id.shiftsList);
        shifts.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        shifts.layout(0, 0, 480, 800); // the Dashboard page sits beside the shown one
        assertEquals("Morning", ((TextView) shifts.getChildAt(1).findViewById(R.id.tvShiftName)).getText().toString());
        assertEquals("1", ((TextView) shifts.getChildAt(1).findViewById(R.id.tvLate)).getText().toString());
        shifts.getChildAt(1).findViewById(R.id.llLate).performClick();
        DashboardShiftData late = run.next(DashboardShiftData.class);
        run.until("the list", () -> ((RecyclerView) late.findViewById(R.id.userList)).getChildCount() == 1);
        assertEquals("Morning - Late entry", AppRun.text(late, R.id.toolTitle));
        assertEquals("Bala Iyer", ((TextView) ((RecyclerView) late.findViewById(R.id.userList)).getChildAt(0).findViewById(R.id.tvName)).getText().toString());
        // the organisation chosen in the drawer (CURRENT_ORG_ID), and today's date as yyyy-MM-dd
        assertTrue(run.calls("/attendanceManagement/v2/organisations/1/dashboard-data/forAdmin") > 0);
        assertEquals(0, run.calls("/attendanceManagement/v2/organisations/0/"));
        String fetch = run.backend.requests().stream().filter(r -> r.path.endsWith("/attendance-data/fetch")).findFirst().get().body;
        assertEquals(java.time.LocalDate.now().toString(), new org.json.JSONObject(fetch).optString("forDate"));
    }

    /** C9: with the attendance module off, the Dashboard's totals replace its loading view. */
    @Test
    public void dashboardWithoutAttendance() {
        for (com.google.gson.JsonElement organisation : run.backend.data().getAsJsonArray("organisations")) {
            organisation.getAsJsonObject().getAsJsonObject("features").getAsJsonObject("attendanceModule").addProperty("isEnabled", false);
        }
        Main main = home(ADMIN, ADMIN_PASSWORD, 2);
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(1).view.performClick();
        settle(() -> main.findViewById(R.id.tvTotalUsersCount) != null && !AppRun.text(main, R.id.tvTotalUsersCount).isEmpty());
        View page = main.findViewById(R.id.tvTotalUsersCount);
        while (page.findViewById(R.id.loading) == null) page = (View) page.getParent();
        assertEquals(View.GONE, page.findViewById(R.id.loading).getVisibility());
        assertEquals(View.VISIBLE, page.findViewById(R.id.main).getVisibility());
    }

    /** C10: the Help form refuses an empty field, then sends; OK returns to the home. */
    @Test
    public void helpForm() {
        Main main = home(END_USER, END_USER_PASSWORD, 1);
        open(main, 2, HelpSupportFragment.class);
        type(main, R.id.input_subject, "Door");
        main.findViewById(R.id.submitButton).performClick();
        run.until("the warning", () -> main.findViewById(com.google.android.material.R.id.snackbar_text) != null);
        assertEquals("Please enter message", AppRun.text(main, com.google.android.material.R.id.snackbar_text));
        type(main, R.id.input_message, "The north door sticks");
        main.findViewById(R.id.submitButton).performClick();
        run.until("the answer", () -> "Your feedback is reported".equals(title()));
        assertEquals("The north door sticks", run.backend.data().getAsJsonArray("helpRequests").get(0).getAsJsonObject().get("message").getAsString());
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run.until("the home", () -> home(main) instanceof SiteFilterFragment);
        assertFalse(main.isFinishing());
    }

    /** Role gating: a manager gets the Dashboard tab without the site totals. */
    @Test
    public void managerDashboardHidesTotals() {
        Main main = home("9876500003", "Manage@123", 1);
        assertEquals(List.of("Access Points", "Dashboard"), tabs(main));
        run.until("the dashboard", () -> main.findViewById(R.id.totalLayout) != null);
        assertFalse(shown(main, R.id.totalLayout));
    }
}
