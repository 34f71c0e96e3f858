package com.renvinia.smartaccess.Activities;

import android.app.Dialog;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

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

import app.model.MenuItem2;

import static com.renvinia.smartaccess.Activities.AppRun.enterPhone;
import static com.renvinia.smartaccess.Activities.AppRun.shown;
import static com.renvinia.smartaccess.Activities.AppRun.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Jobs E1 to E8: visitors, from the start, as the front desk and as a host. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppRun.FreshApp.class)
public class VisitorTest {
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
        for (int i = 0; i < menu.getExpandableListAdapter().getGroupCount(); i++) {
            if (((MenuItem2) menu.getExpandableListAdapter().getGroup(i)).label.equals(main.getString(label))) {
                menu.performItemClick(null, i, i);
            }
        }
        Fragment[] shown = new Fragment[1];
        run.until("the screen", () -> (shown[0] = main.getSupportFragmentManager().findFragmentById(R.id.fragment_container)) != null
                && shown[0].getView() != null);
        return shown[0];
    }

    /** The row of the list whose text view shows the text (the list is laid out first), or null. */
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

    private static String textOf(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private JsonObject meeting(int id) {
        for (JsonElement e : run.backend.data().getAsJsonObject("visitorManagement").getAsJsonArray("meetings")) {
            if (e.getAsJsonObject().get("meetingId").getAsInt() == id) {
                return e.getAsJsonObject();
            }
        }
        throw new AssertionError("meeting " + id);
    }

    /** E1: the front desk sees the day's visits and checks the visitor who is in out, at the present time. */
    @Test
    public void listAndCheckOut() {
        Main main = signIn("9876500004", "Front@1234");
        RecyclerView list = open(main, R.string.visitor_menu_visitors).getView().findViewById(R.id.visitorList);
        run.until("the day's visits", () -> list.getAdapter().getItemCount() == 3);
        View ravi = row(list, R.id.visitorName, "Ravi Kumar");
        assertEquals("checked-in", textOf(ravi, R.id.visitorStatus));
        assertEquals(View.GONE, row(list, R.id.visitorName, "Meera Shah").findViewById(R.id.checkOut).getVisibility());
        ravi.findViewById(R.id.checkOut).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) dialog.findViewById(R.id.tvMessage)).getText().toString().contains("Ravi Kumar"));
        dialog.findViewById(R.id.checkoutBtn).performClick();
        run.until("the list after the check-out", () -> list.getAdapter().getItemCount() == 3
                && row(list, R.id.visitorName, "Ravi Kumar") != null
                && textOf(row(list, R.id.visitorName, "Ravi Kumar"), R.id.visitorStatus).equals("checked-out"));
        String checkedOutAt;
        synchronized (run.backend) {
            checkedOutAt = meeting(101).get("checkOutTime").getAsString();
        }
        assertTrue(checkedOutAt, checkedOutAt.startsWith(String.valueOf(java.time.Year.now().getValue())));
    }
}
