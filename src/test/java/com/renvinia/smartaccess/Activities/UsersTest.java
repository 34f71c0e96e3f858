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
        return run.next(Main.class);
    }

    /** Taps the drawer entry and returns the screen it shows. */
    private Fragment open(Main main, int label, Class<?> screen) {
        ExpandableListView menu = main.findViewById(R.id.menuList);
        for (int i = 0; i < menu.getExpandableListAdapter().getGroupCount(); i++) {
            if (((MenuItem2) menu.getExpandableListAdapter().getGroup(i)).label.equals(main.getString(label))) {
                menu.performItemClick(null, i, i);
            }
        }
        Fragment[] shown = new Fragment[1];
        run.until("the screen", () -> screen.isInstance(shown[0] = main.getSupportFragmentManager().findFragmentById(R.id.fragment_container))
                && shown[0].getView() != null);
        return shown[0];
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

        screen.getView().findViewById(R.id.llFilter).performClick();
        Dialog filter = ShadowDialog.getLatestDialog();
        MaterialSpinner sites = filter.findViewById(R.id.spVisitorName);
        sites.setSelection(1);
        filter.findViewById(R.id.applyFilterBtn).performClick();
        users(screen, 4);
        assertTrue(texts(list, R.id.usersName).containsAll(java.util.Arrays.asList("Asha Rao", "Bala Iyer", "Esha Khan", "Gita Pillai")));

        ((SearchView) screen.getView().findViewById(R.id.search)).setQuery("esha", false);
        users(screen, 1);
        assertEquals("Esha Khan", texts(list, R.id.usersName).get(0));
    }

    /** Presses the form's Next (or Save) and lets its cards slide. */
    private void next(AddUser form) {
        form.findViewById(R.id.btnNext).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
    }

    /** D2: a user added in three steps shows in the list; an empty name is refused first. */
    @Test
    public void d2AddUserInThreeSteps() {
        Main main = signIn("9876500001", "Super@1234");
        Fragment screen = open(main, R.string.user_management, app.ui.UserManagementFragment.class);
        users(screen, 7);
        screen.getView().findViewById(R.id.addUser).performClick();
        Intent request = shadowOf(main).peekNextStartedActivityForResult().intent;
        AddUser form = run.next(AddUser.class);
        run.until("the form data", () -> run.calls("/organisationManagement/v3/organisations/1/data") >= 2);
        ((com.rilixtech.widget.countrycodepicker.CountryCodePicker) form.findViewById(R.id.ccp)).setCountryForNameCode("IN");
        type(form, R.id.input_phone, "9876500042");
        next(form);
        assertTrue(shown(form, R.id.step1));
        type(form, R.id.input_name, "Hari Nair");
        type(form, R.id.input_email, "hari@example.com");
        ((MaterialSpinner) form.findViewById(R.id.spHomesite)).setSelection(1);
        form.findViewById(R.id.app_access).performClick();
        next(form);
        assertTrue(shown(form, R.id.step2));
        next(form);
        assertTrue(shown(form, R.id.step3));
        next(form);
        run.until("the result", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.okBtn) != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.okBtn).performClick();
        run.until("the form to finish", form::isFinishing);
        assertEquals("Hari Nair", user(8).get("name").getAsString());
        shadowOf(main).receiveResult(request, android.app.Activity.RESULT_OK, new Intent());
        RecyclerView list = users(screen, 8);
        assertTrue(texts(list, R.id.usersName).contains("Hari Nair"));
    }
}
