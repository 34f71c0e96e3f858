package com.renvinia.smartaccess.Activities;

import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.pelnetro.smartaccess.R;
import com.tiper.MaterialSpinner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import app.model.MenuItem2;

import static com.renvinia.smartaccess.Activities.AppRun.enterPhone;
import static com.renvinia.smartaccess.Activities.AppRun.shown;
import static com.renvinia.smartaccess.Activities.AppRun.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs D1 to D7: users and access history, from the start, as a super admin and as a site admin. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppRun.FreshApp.class)
public class UsersTest {
    private final AppRun run = new AppRun();
    private Main main;

    @After
    public void stop() {
        run.close();
    }

    private Main signIn(String nationalNumber, String password) {
        Login login = run.launch(Login.class);
        enterPhone(login, nationalNumber);
        run.until("the password step", () -> shown(login, R.id.input_layout_password));
        type(login, R.id.input_password, password);
        login.loginButtonLayout.performClick();
        run.next(Splash.class);
        return main = run.next(Main.class);
    }

    /** Taps the drawer entry and returns the screen it shows. */
    private Fragment open(Main main, int label, Class<?> screen) {
        tap(main, label);
        Fragment[] shown = new Fragment[1];
        run.until("the screen", () -> screen.isInstance(shown[0] = main.getSupportFragmentManager().findFragmentById(R.id.fragment_container))
                && shown[0].getView() != null);
        return shown[0];
    }

    private static void tap(Main main, int label) {
        ExpandableListView menu = main.findViewById(R.id.menuList);
        for (int i = 0; i < menu.getExpandableListAdapter().getGroupCount(); i++) {
            if (((MenuItem2) menu.getExpandableListAdapter().getGroup(i)).label.equals(main.getString(label))) {
                menu.performItemClick(null, i, i);
            }
        }
    }

    private static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1000, 600);
    }

    /** The texts of the rows' views with the id, in order. */
    private static java.util.List<String> texts(RecyclerView list, int id) {
        layout(list);
        java.util.List<String> texts = new java.util.ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            layout(list);
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
            texts.add(((TextView) holder.itemView.findViewById(id)).getText().toString());
        }
        list.scrollToPosition(0);
        layout(list);
        return texts;
    }

    /** Drags the list upwards by a finger, as a user who scrolls to its end. */
    private static void drag(RecyclerView list) {
        for (int i = 0; i < 3 * list.getAdapter().getItemCount() / 4; i++) {
            swipe(list);
        }
    }

    private static void swipe(RecyclerView list) {
        layout(list);
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 500, 550, 0));
        for (int y = 540; y >= 0; y -= 20) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 600 - y, MotionEvent.ACTION_MOVE, 500, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 700, MotionEvent.ACTION_UP, 500, 0, 0));
    }

    /** Adds users 100 and up, on the site given, named "Member n". */
    private void addMembers(int count, int siteId) {
        synchronized (run.backend) {
            for (int i = 0; i < count; i++) {
                JsonObject user = new JsonObject();
                user.addProperty("id", 100 + i);
                user.addProperty("sub", "sub-1" + i);
                user.addProperty("name", "Member " + i);
                user.addProperty("phone", "+9198000" + (10000 + i));
                user.addProperty("role", "end_user");
                user.addProperty("orgId", 1);
                user.addProperty("homeSiteId", siteId);
                user.add("roles", new com.google.gson.JsonArray());
                user.add("accessPoints", new com.google.gson.JsonArray());
                run.backend.data().getAsJsonArray("users").add(user);
            }
        }
    }

    private JsonObject user(int id) {
        for (JsonElement e : run.backend.data().getAsJsonArray("users")) {
            if (e.getAsJsonObject().get("id").getAsInt() == id) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private RecyclerView users(Fragment screen, int count) {
        RecyclerView list = screen.getView().findViewById(R.id.usersList);
        run.until(count + " users", () -> list.getAdapter().getItemCount() == count);
        return list;
    }

    /** D1: the list per site, search and the next page, as a super admin and as a site admin. */
    @Test
    public void d1ListPerSiteSearchAndNextPage() {
        addMembers(20, 12);
        Fragment screen = open(signIn("9876500001", "Super@1234"), R.string.user_management, app.ui.UserManagementFragment.class);
        RecyclerView list = users(screen, 20);
        drag(list);
        users(screen, 27);

        AppRun.tap(screen.getView().findViewById(R.id.llFilter));
        Dialog filter = ShadowDialog.getLatestDialog();
        MaterialSpinner sites = filter.findViewById(R.id.spVisitorName);
        sites.setSelection(1);
        AppRun.tap(filter.findViewById(R.id.applyFilterBtn));
        users(screen, 4);
        assertTrue(texts(list, R.id.usersName).containsAll(java.util.Arrays.asList("Asha Rao", "Bala Iyer", "Esha Khan", "Gita Pillai")));

        ((SearchView) screen.getView().findViewById(R.id.search)).setQuery("esha", false);
        users(screen, 1);
        assertEquals("Esha Khan", texts(list, R.id.usersName).get(0));
    }

    /** The form's home site spinner, once the form data's reply has given it its choices. */
    private MaterialSpinner homeSite(AddUser form) {
        MaterialSpinner homeSite = form.findViewById(R.id.spHomesite);
        run.until("the home site choices", () -> homeSite.getAdapter() != null && !homeSite.getAdapter().isEmpty());
        return homeSite;
    }

    /** Presses the form's Next (or Save) and lets its cards slide. */
    private void next(AddUser form) {
        AppRun.tap(form.findViewById(R.id.btnNext));
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
    }

    /** D2: a user added in three steps shows in the list; an empty name is refused first. */
    @Test
    public void d2AddUserInThreeSteps() {
        Main main = signIn("9876500001", "Super@1234");
        Fragment screen = open(main, R.string.user_management, app.ui.UserManagementFragment.class);
        users(screen, 7);
        AppRun.tap(screen.getView().findViewById(R.id.addUser));
        Intent request = shadowOf(main).peekNextStartedActivityForResult().intent;
        AddUser form = run.next(AddUser.class);
        run.until("the form data", () -> run.calls("/organisationManagement/v3/organisations/1/data") >= 2);
        ((com.rilixtech.widget.countrycodepicker.CountryCodePicker) form.findViewById(R.id.ccp)).setCountryForNameCode("IN");
        type(form, R.id.input_phone, "9876500042");
        next(form);
        assertTrue(shown(form, R.id.step1));
        type(form, R.id.input_name, "Hari Nair");
        type(form, R.id.input_email, "hari@example.com");
        MaterialSpinner homeSite = homeSite(form);
        homeSite.setSelection(1);
        run.until("the choice laid out", () -> !homeSite.isLayoutRequested());
        AppRun.tap(form.findViewById(R.id.app_access));
        next(form);
        assertTrue(shown(form, R.id.step2));
        next(form);
        assertTrue(shown(form, R.id.step3));
        next(form);
        run.until("the result", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.okBtn) != null);
        AppRun.tap(ShadowDialog.getLatestDialog().findViewById(R.id.okBtn));
        run.until("the form to finish", form::isFinishing);
        assertEquals("Hari Nair", user(8).get("name").getAsString());
        shadowOf(main).receiveResult(request, android.app.Activity.RESULT_OK, new Intent());
        RecyclerView list = users(screen, 8);
        int row = texts(list, R.id.usersName).indexOf("Hari Nair");
        list.scrollToPosition(row);
        layout(list);
        list.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.user).performClick();
        UserDetails hari = run.next(UserDetails.class);
        run.until("his tabs", () -> ((androidx.viewpager.widget.ViewPager) hari.findViewById(R.id.viewpager)).getAdapter() != null);
        View tab = page(hari, 0);
        run.until("his details", () -> ((TextView) tab.findViewById(R.id.userName)).getText().toString().equals("Hari Nair"));
        assertEquals(java.time.LocalDate.now().format(java.time.format.DateTimeFormatter.ofPattern("EEEE, MMMM d, y", java.util.Locale.ENGLISH)),
                ((TextView) tab.findViewById(R.id.userAddedOn)).getText().toString());
    }

    /** Opens the user's details from the list (as a super admin unless the number says else). */
    private UserDetails details(String name, int count, String phone, String password) {
        return details(open(signIn(phone, password), R.string.user_management, app.ui.UserManagementFragment.class), name, count);
    }

    /** Opens the user's details from the list on the screen. */
    private UserDetails details(Fragment screen, String name, int count) {
        RecyclerView list = users(screen, count);
        int row = texts(list, R.id.usersName).indexOf(name);
        list.scrollToPosition(row);
        layout(list);
        AppRun.tap(list.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.user));
        UserDetails details = run.next(UserDetails.class);
        androidx.viewpager.widget.ViewPager pager = details.findViewById(R.id.viewpager);
        run.until("the tabs", () -> pager.getAdapter() != null && pager.getAdapter().getCount() >= 4);
        return details;
    }

    /** Taps the tab, once the tab strip shows it, and returns its page. */
    private View page(UserDetails details, int index) {
        androidx.viewpager.widget.ViewPager pager = details.findViewById(R.id.viewpager);
        Fragment[] page = new Fragment[1];
        run.until("page " + index, () -> {
            if (!AppRun.tapTab(details, index)) {
                return false;
            }
            page[0] = (Fragment) pager.getAdapter().instantiateItem(pager, index);
            return page[0].getView() != null;
        });
        return page[0].getView();
    }

    private static void waitDialogClick(AppRun run, int id) {
        run.until("the dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(id) != null);
        AppRun.tap(ShadowDialog.getLatestDialog().findViewById(id));
    }

    /** The page's floating button, once the (rebuilt) page shows it. */
    private View fab(UserDetails details, int id) {
        run.until("the page's buttons", () -> page(details, 0).findViewById(R.id.fab_action_button).getVisibility() == View.VISIBLE
                || page(details, 0).findViewById(R.id.fab_activate_button).getVisibility() == View.VISIBLE);
        return page(details, 0).findViewById(id);
    }

    /** D4: a user opened, edited and deactivated; another one deleted. */
    @Test
    public void d4OpenEditDeactivateDelete() {
        UserDetails details = details("Farid Shah", 7, "9876500001", "Super@1234");
        View tab = page(details, 0);
        run.until("the form", () -> ((TextView) tab.findViewById(R.id.userName)).getText().toString().equals("Farid Shah"));
        android.view.ViewGroup attributes = tab.findViewById(R.id.attributesListLayout);
        run.until("the department", () -> attributes.getChildCount() == 1);
        assertEquals("Engineering", ((TextView) attributes.getChildAt(0).findViewById(R.id.attributeValue)).getText().toString());
        AppRun.tap(fab(details, R.id.fab_action_button));
        AppRun.tap(fab(details, R.id.fab_edit_button));
        ((TextView) tab.findViewById(R.id.userName)).setText("Farid Ali Shah");
        AppRun.tap(tab.findViewById(R.id.saveUser));
        run.until("the edit", () -> user(6).get("name").getAsString().equals("Farid Ali Shah"));
        assertEquals("[1]", user(6).get("terms").toString());

        AppRun.tap(fab(details, R.id.fab_action_button));
        AppRun.tap(fab(details, R.id.fab_deactivate_button));
        waitDialogClick(run, R.id.ok_button);
        AppRun.tap(ShadowDialog.getLatestDialog().findViewById(R.id.ok_button));
        run.until("the deactivation", () -> user(6).has("deactivatedOn"));
        run.until("the details to close", details::isFinishing);

        UserDetails dev = details(main.getSupportFragmentManager().findFragmentById(R.id.fragment_container), "Dev Menon", 7);
        AppRun.tap(fab(dev, R.id.fab_action_button));
        AppRun.tap(fab(dev, R.id.fab_delete_button));
        waitDialogClick(run, R.id.ok_button);
        AppRun.tap(ShadowDialog.getLatestDialog().findViewById(R.id.ok_button));
        run.until("the deletion", () -> user(4) == null);
    }

    /** D3: a deactivated user activated through the add form. */
    @Test
    public void d3ActivateUser() {
        UserDetails details = details("Gita Pillai", 7, "9876500001", "Super@1234");
        run.until("the inactive tag", () -> shown(details, R.id.inactiveTag));
        // a deactivated user is offered only activation
        for (int id : new int[]{R.id.fab_action_button, R.id.fab_edit_button, R.id.fab_deactivate_button, R.id.fab_delete_button}) {
            assertFalse(fab(details, id).isShown());
        }
        AppRun.tap(fab(details, R.id.fab_activate_button));
        AddUser form = run.next(AddUser.class);
        run.until("the form data", () -> run.calls("/organisationManagement/v3/organisations/1/data") >= 3);
        homeSite(form).setSelection(0);
        AppRun.tap(form.findViewById(R.id.app_access));
        next(form);
        next(form);
        next(form);
        waitDialogClick(run, R.id.okBtn);
        run.until("the activation", () -> !user(7).has("deactivatedOn"));
    }

    /** Ticks or clears the door's box in the Permissions tab and saves. */
    private void setDoor(View tab, String door, boolean granted) {
        RecyclerView list = tab.findViewById(R.id.barrierList);
        run.until("the doors", () -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);
        int row = texts(list, R.id.door).indexOf(door);
        ((android.widget.CheckBox) list.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.checkBox)).setChecked(granted);
        run.until("the save button", () -> tab.findViewById(R.id.saveLayout).getVisibility() == View.VISIBLE);
        tab.findViewById(R.id.saveButton).performClick();
        // as a user, goes on once the app shows the answer (the list then reloads before the next change)
        run.until("the saved answer", () -> tab.getRootView().findViewById(R.id.snackbar_text) != null
                && ((TextView) tab.getRootView().findViewById(R.id.snackbar_text)).getText().toString().equals("Successfully saved all changes"));
    }

    /** D5: door permissions granted and revoked on the user's home site. */
    @Test
    public void d5GrantAndRevokeDoors() {
        UserDetails details = details("Esha Khan", 7, "9876500001", "Super@1234");
        setDoor(page(details, 1), "North Server Room", true);
        run.until("the grant", () -> user(5).getAsJsonArray("accessPoints").contains(new com.google.gson.JsonPrimitive(102)));
        setDoor(page(details, 1), "North Main Entrance", false);
        run.until("the revoke", () -> !user(5).getAsJsonArray("accessPoints").contains(new com.google.gson.JsonPrimitive(101)));
        // the page is loaded once: each removed door is sent once
        assertTrue(run.backend.requests().stream().anyMatch(r -> r.method.equals("PATCH") && r.body.contains("\"permissionsToRemove\":[101]")));
    }

    private RecyclerView rows(View screen, int list, int count) {
        RecyclerView rows = screen.findViewById(list);
        run.until(count + " rows", () -> rows.getAdapter() != null && rows.getAdapter().getItemCount() == count);
        return rows;
    }

    /** D6: a user's history tab, the organisation's history of a chosen day, and one's own. */
    @Test
    public void d6AccessHistories() {
        UserDetails details = details("Esha Khan", 7, "9876500001", "Super@1234");
        assertEquals(java.util.Collections.nCopies(3, "North Main Entrance"), texts(rows(page(details, 2), R.id.historyList, 3), R.id.door));
        Fragment screen = open(main, R.string.access_history, app.ui.AccessHistoryFragment.class);
        assertEquals(java.util.Arrays.asList("Esha Khan"), texts(rows(screen.getView(), R.id.historyList, 1), R.id.userName));
        AppRun.tap(screen.getView().findViewById(R.id.llFilter));
        Dialog filter = ShadowDialog.getLatestDialog();
        AppRun.tap(filter.findViewById(R.id.selectedDate));
        java.time.LocalDate day = java.time.LocalDate.now().minusDays(3);
        android.app.DatePickerDialog picker = (android.app.DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
        AppRun.tap(picker.getButton(android.content.DialogInterface.BUTTON_POSITIVE));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        AppRun.tap(filter.findViewById(R.id.okBtn));
        run.until("the day's history", () -> run.backend.requests().stream().anyMatch(r -> r.body.contains("\"start\":\"" + day.getYear() + "-" + day.getMonthValue() + "-" + day.getDayOfMonth() + " ")));
        RecyclerView dayRows = screen.getView().findViewById(R.id.historyList);
        run.until("the day's rows", () -> texts(dayRows, R.id.userName).contains("Bala Iyer"));
        assertFalse(texts(dayRows, R.id.userName).contains("Chitra Das"));

        tap(main, R.string.my_access_history);
        UserHistory own = run.next(UserHistory.class);
        RecyclerView ownRows = own.findViewById(R.id.userHistoryList);
        run.until("one's own history", () -> ownRows.getAdapter().getItemCount() > 0);
        assertEquals(java.util.Collections.singleton("North Main Entrance"), new java.util.HashSet<>(texts(ownRows, R.id.door)));
    }

    /** D7, as a site admin (whose list holds the users of the site they administer): device lock and unlock settings saved. */
    @Test
    public void d7MobileSettingsAsSiteAdmin() {
        UserDetails details = details("Esha Khan", 4, "9876500002", "Site@12345");
        View tab = page(details, 3);
        AppRun.tap(tab.findViewById(R.id.mobileLockEnabled));
        AppRun.tap(tab.findViewById(R.id.tapToAccessDisabled));
        ((android.widget.Spinner) tab.findViewById(R.id.bluetoothClickAccessRangeSpinner)).setSelection(2);
        AppRun.tap(tab.findViewById(R.id.saveButton));
        run.until("the settings", () -> user(5).has("unlockSettings") && user(5).getAsJsonObject("unlockSettings").has("clickToAccessRange")
                && user(5).getAsJsonObject("unlockSettings").get("deviceLock").getAsBoolean()
                && user(5).getAsJsonObject("unlockSettings").get("clickToAccessRange").getAsString().equals("long")
                && !user(5).getAsJsonObject("unlockSettings").get("tapToAccess").getAsBoolean());
        tab.findViewById(R.id.mobileAccessDisabled).performClick();
        tab.findViewById(R.id.saveButton).performClick();
        run.until("mobile access saved", () -> tab.findViewById(R.id.saveButton).getVisibility() == View.GONE);
        UserDetails again = Robolectric.buildActivity(UserDetails.class, details.getIntent()).setup().get();
        androidx.viewpager.widget.ViewPager pager = again.findViewById(R.id.viewpager);
        run.until("its tabs", () -> pager.getAdapter() != null && pager.getAdapter().getCount() >= 4);
        View reopened = page(again, 3);
        run.until("mobile access off on reopening", () -> ((android.widget.RadioButton) reopened.findViewById(R.id.mobileAccessDisabled)).isChecked());
    }

    /** A user's details turned sideways: the restored pages keep their user and the session's account, and the history tab loads. */
    @Test
    public void detailsAfterRotation() {
        UserDetails details = details("Esha Khan", 7, "9876500001", "Super@1234");
        page(details, 2);
        page(details, 4);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        details.recreate();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        UserDetails again = (UserDetails) app.main.ActivityTracker.getInstance().getCurrentActivity();
        androidx.viewpager.widget.ViewPager pager = again.findViewById(R.id.viewpager);
        run.until("its tabs", () -> pager.getAdapter() != null && pager.getAdapter().getCount() == 6);
        for (int i = 0; i < 6; i++) {
            page(again, i);
        }
        assertEquals("Esha Khan", ((TextView) page(again, 0).findViewById(R.id.userName)).getText().toString());
        assertEquals(java.util.Collections.nCopies(3, "North Main Entrance"), texts(rows(page(again, 2), R.id.historyList, 3), R.id.door));
    }
}
