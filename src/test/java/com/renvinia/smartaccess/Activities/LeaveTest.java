package com.renvinia.smartaccess.Activities;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.pelnetro.smartaccess.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import app.leave.ui.LeaveOverviewFragment;
import app.leave.ui.LeaveStatusFragment;
import app.model.MenuItem2;

import static com.renvinia.smartaccess.Activities.AppRun.enterPhone;
import static com.renvinia.smartaccess.Activities.AppRun.shown;
import static com.renvinia.smartaccess.Activities.AppRun.text;
import static com.renvinia.smartaccess.Activities.AppRun.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs F1 to F4: leave and holidays, from the start, as an end user and as a manager. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppRun.FreshApp.class)
public class LeaveTest {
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
    private Fragment open(Main main, int label) {
        ExpandableListView menu = main.findViewById(R.id.menuList);
        Fragment before = main.getSupportFragmentManager().findFragmentById(R.id.fragment_container); // the home
        for (int i = 0; i < menu.getExpandableListAdapter().getGroupCount(); i++) {
            if (((MenuItem2) menu.getExpandableListAdapter().getGroup(i)).label.equals(main.getString(label))) {
                menu.performItemClick(null, i, i);
            }
        }
        main.getSupportFragmentManager().executePendingTransactions();
        Fragment[] shown = new Fragment[1];
        run.until("the screen", () -> (shown[0] = main.getSupportFragmentManager().findFragmentById(R.id.fragment_container)) != null
                && shown[0] != before && shown[0].getView() != null);
        return shown[0];
    }

    /** The row of the list whose text view shows the text (the list is laid out first). */
    private static View row(RecyclerView list, int id, String text) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 4000);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView view = list.getChildAt(i).findViewById(id);
            if (view != null && view.getText().toString().equals(text)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    private static String message() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Picks the date the picker offers (today) in the form's date field. */
    private static void pickToday(Dialog form, int field) {
        form.findViewById(field).performClick();
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private JsonObject item(String list, int id) {
        for (JsonElement e : run.backend.data().getAsJsonObject("leave").getAsJsonArray(list)) {
            if (e.getAsJsonObject().get("id").getAsInt() == id) {
                return e.getAsJsonObject();
            }
        }
        throw new AssertionError(list + " " + id);
    }

    private View overview(Main main) {
        open(main, R.string.leave_menu_my_leaves);
        run.until("the balances", () -> LeaveOverviewFragment.getInstance() != null && LeaveOverviewFragment.getInstance().getActivity() == main
                && LeaveOverviewFragment.getInstance().getView() != null
                && ((ExpandableListView) LeaveOverviewFragment.getInstance().getView().findViewById(R.id.leaveExpandableListView)).getExpandableListAdapter().getGroupCount() == 3);
        return LeaveOverviewFragment.getInstance().getView();
    }

    private RecyclerView statusList() {
        return LeaveStatusFragment.getInstance().getView().findViewById(R.id.appliedLeaveStatusList);
    }

    /** F1: the overview's balances; a leave with no dates is refused, one for today is applied and then shows. */
    @Test
    public void overviewAndApplyLeave() {
        Main main = signIn("9876500005", "User@12345");
        overview(main).findViewById(R.id.applyLeave).performClick();
        Dialog form = ShadowDialog.getLatestDialog();
        ((Spinner) form.findViewById(R.id.leaveSelector)).setSelection(1);
        fill(form, R.id.reason, "Trip home");
        form.findViewById(R.id.saveChanges).performClick();
        assertEquals("Please select start date", message());
        assertEquals(0, run.backend.requests().stream().filter(r -> r.method.equals("POST") && r.path.endsWith("/users/5/leaves")).count());

        pickToday(form, R.id.input_start_date);
        pickToday(form, R.id.input_end_date);
        form.findViewById(R.id.saveChanges).performClick();
        run.until("the applied leave in the status list", () -> LeaveStatusFragment.getInstance().getView() != null
                && row(statusList(), R.id.leaveName, "Casual Leave") != null && statusList().getAdapter().getItemCount() == 2);
        assertFalse(form.isShowing());
        assertEquals("Trip home", item("requests", 3).get("userRemark").getAsString());
    }

    private static void fill(Dialog dialog, int id, String text) {
        ((TextView) dialog.findViewById(id)).setText(text);
    }

    /** F2: the status list and the detail of a request (the applicant may only withdraw it). */
    @Test
    public void statusAndDetail() {
        Main main = signIn("9876500005", "User@12345");
        overview(main);
        run.until("the status list", () -> LeaveStatusFragment.getInstance().getView() != null && statusList().getAdapter().getItemCount() == 1);
        View card = row(statusList(), R.id.leaveName, "Casual Leave");
        assertEquals("Pending", ((TextView) card.findViewById(R.id.status)).getText().toString());
        card.performClick();
        LeaveRequestActivity detail = run.next(LeaveRequestActivity.class);
        assertEquals("Esha Khan", text(detail, R.id.userName));
        assertEquals("Family function", text(detail, R.id.purpose));
        assertEquals("Chitra Das", text(detail, R.id.reportingTo));
        assertEquals("Full Day", text(detail, R.id.duration));
        assertTrue(shown(detail, R.id.withdrawButton));
        assertFalse(shown(detail, R.id.approvedButton));
    }

    /** F3: apply for a discretionary holiday, then withdraw it. */
    @Test
    public void applyAndWithdrawHoliday() {
        Main main = signIn("9876500005", "User@12345");
        RecyclerView list = open(main, R.string.leave_menu_my_holidays).getView().findViewById(R.id.holidayList);
        run.until("the holidays", () -> row(list, R.id.holidayName, "Harvest Festival") != null);
        assertFalse(row(list, R.id.holidayName, "Founders' Day").findViewById(R.id.applyButton).isShown());
        row(list, R.id.holidayName, "Harvest Festival").findViewById(R.id.applyButton).performClick();
        confirm();
        run.until("the pending holiday", () -> row(list, R.id.holidayStatus, "Pending") != null);
        row(list, R.id.holidayStatus, "Pending").findViewById(R.id.withdrawButton).performClick();
        confirm();
        run.until("the holiday offered again", () -> row(list, R.id.holidayName, "Harvest Festival") != null
                && row(list, R.id.holidayName, "Harvest Festival").findViewById(R.id.applyButton).isShown());
        assertEquals("cancelled", item("holidayRequests", 2).get("status").getAsString());
    }

    /** F4: the manager filters the requests to leaves, approves one and rejects another with a remark. */
    @Test
    public void managerFiltersApprovesAndRejects() {
        Main main = signIn("9876500003", "Manage@123");
        View screen = open(main, R.string.leave_menu_approvals).getView();
        RecyclerView list = screen.findViewById(R.id.appliedLeaveList);
        run.until("the requests", () -> list.getAdapter().getItemCount() == 3);
        screen.findViewById(R.id.leaveFilterLL).performClick();
        Dialog filter = ShadowDialog.getLatestDialog();
        ((Spinner) filter.findViewById(R.id.categorySpinner)).setSelection(1);
        filter.findViewById(R.id.apply).performClick();
        run.until("the leaves only", () -> list.getAdapter().getItemCount() == 2);

        row(list, R.id.userName, "Esha Khan").performClick();
        LeaveRequestActivity first = run.next(LeaveRequestActivity.class);
        first.findViewById(R.id.approvedButton).performClick();
        run.until("the approval", () -> item("requests", 1).get("status").getAsString().equals("approved") && first.isFinishing());

        row(list, R.id.userName, "Farid Shah").performClick();
        LeaveRequestActivity second = run.next(LeaveRequestActivity.class);
        second.findViewById(R.id.rejectedButton).performClick();
        assertEquals("Please enter reason for rejection", message());
        type(second, R.id.commentInput, "Short of staff that day");
        second.findViewById(R.id.rejectedButton).performClick();
        run.until("the rejection", () -> item("requests", 2).get("status").getAsString().equals("rejected"));
        assertEquals("Short of staff that day", item("requests", 2).get("approverRemark").getAsString());
        assertEquals("Chitra Das", item("requests", 2).get("approvedBy").getAsString());
    }

    /** A leave the backend refuses shows its reason; a cycle whose year is not set shows no leaves. */
    @Test
    public void refusedLeaveAndCycleWithoutYear() {
        synchronized (run.backend) {
            run.backend.data().getAsJsonObject("leave").getAsJsonArray("types").get(0).getAsJsonObject().addProperty("assigned", 2);
        }
        Main main = signIn("9876500005", "User@12345");
        View overview = overview(main);
        overview.findViewById(R.id.applyLeave).performClick();
        Dialog form = ShadowDialog.getLatestDialog();
        ((Spinner) form.findViewById(R.id.leaveSelector)).setSelection(1);
        fill(form, R.id.reason, "One more day");
        pickToday(form, R.id.input_start_date);
        pickToday(form, R.id.input_end_date);
        form.findViewById(R.id.saveChanges).performClick();
        run.until("the refusal", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertEquals("Not enough Casual Leave left", message());
        assertTrue(form.isShowing());
        form.dismiss();

        Fragment leaves = main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        ((Spinner) leaves.getView().findViewById(R.id.leaveCycleSpinner)).setSelection(1);
        run.until("the notice", () -> leaves.getView().findViewById(R.id.applicableYearNotSetTextView).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, overview.findViewById(R.id.applyLeave).getVisibility());
        assertTrue(((ViewGroup) overview.findViewById(R.id.empty)).isShown());
    }

    /** F1 turned sideways: the restored overview page (and the reply that comes after it left) crash nothing, and the overview opens again. */
    @Test
    public void overviewAfterRotation() {
        Main main = signIn("9876500005", "User@12345");
        overview(main);
        main.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        overview((Main) app.main.ActivityTracker.getInstance().getCurrentActivity());
    }
}
