package com.renvinia.smartaccess.Activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.content.DialogInterface;
import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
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
import app.visitor.VisitorInformationFragment;
import app.visitor.VisitorPermissionsFragment;
import visitor.VisitorHistoryFragment;
import com.tiper.MaterialSpinner;

import static com.renvinia.smartaccess.Activities.AppRun.enterPhone;
import static com.renvinia.smartaccess.Activities.AppRun.shown;
import static com.renvinia.smartaccess.Activities.AppRun.tap;
import static com.renvinia.smartaccess.Activities.AppRun.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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
        shadowOf(Looper.getMainLooper()).idle();
        Fragment before = main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        ExpandableListView menu = main.findViewById(R.id.menuList);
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

    /** The row of the list whose text view shows the text (the list laid out in its window first), or null. */
    /** The row showing the text, scrolled to as a user scrolls down the list; null if none. */
    private static View row(RecyclerView list, int id, String text) {
        int count = list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
        for (int position = 0; position == 0 || position < count; position++) {
            if (position > 0) {
                list.scrollToPosition(position);
            }
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView view = list.getChildAt(i).findViewById(id);
                if (view != null && view.getText().toString().equals(text)) {
                    return list.getChildAt(i);
                }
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
        run.until("the day's visits", () -> list.getAdapter().getItemCount() == 4);
        View ravi = row(list, R.id.visitorName, "Ravi Kumar");
        assertEquals("checked-in", textOf(ravi, R.id.visitorStatus));
        assertEquals(View.GONE, row(list, R.id.visitorName, "Meera Shah").findViewById(R.id.checkOut).getVisibility());
        tap(ravi.findViewById(R.id.checkOut));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) dialog.findViewById(R.id.tvMessage)).getText().toString().contains("Ravi Kumar"));
        tap(dialog.findViewById(R.id.checkoutBtn));
        run.until("the list after the check-out", () -> {
            View row = row(list, R.id.visitorName, "Ravi Kumar"); // looked up once: the list may be rebuilt while it idles
            return list.getAdapter().getItemCount() == 4 && row != null && textOf(row, R.id.visitorStatus).equals("checked-out");
        });
        String checkedOutAt;
        synchronized (run.backend) {
            checkedOutAt = meeting(101).get("checkOutTime").getAsString();
        }
        assertTrue(checkedOutAt, checkedOutAt.startsWith(String.valueOf(java.time.Year.now().getValue())));
    }

    private long posts(String pathEnd) {
        return run.backend.requests().stream().filter(r -> r.method.equals("POST") && r.path.endsWith(pathEnd)).count();
    }

    private static void choose(Activity screen, int spinner, int position) {
        ((MaterialSpinner) screen.findViewById(spinner)).setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** E2: the host schedules a visitor (an empty name is refused first), who then shows in the host's list. */
    @Test
    public void scheduleVisitor() {
        Main main = signIn("9876500005", "User@12345");
        RecyclerView list = open(main, R.string.visitor_menu_visitors).getView().findViewById(R.id.visitorList);
        run.until("the host's visits", () -> list.getAdapter().getItemCount() == 4);
        tap(main.getSupportFragmentManager().findFragmentById(R.id.fragment_container).getView().findViewById(R.id.addVisitor));
        Intent request = shadowOf(main).peekNextStartedActivityForResult().intent;
        AddVisitor form = run.next(AddVisitor.class);
        run.until("the purposes", () -> ((MaterialSpinner) form.findViewById(R.id.spinnerPurpose)).getAdapter().getCount() == 3);
        assertEquals("no purpose shown before one is chosen", "", ((TextView) ((MaterialSpinner) form.findViewById(R.id.spinnerPurpose)).getSelectedView()).getText().toString());
        ((com.rilixtech.widget.countrycodepicker.CountryCodePicker) form.findViewById(R.id.ccp)).setCountryForNameCode("IN");
        type(form, R.id.input_phone, "9812300009");
        tap(form.findViewById(R.id.proceedBtn));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Name field is empty", AppRun.text(form, R.id.snackbar_text));

        type(form, R.id.input_name, "Nina Paul");
        choose(form, R.id.spinnerPurpose, 1);
        choose(form, R.id.spinnerDuration, 2);
        tap(form.findViewById(R.id.proceedBtn));
        tap(form.findViewById(R.id.scheduleButton));
        run.until("the schedule answer", form::isFinishing);
        assertEquals(1, posts("/users/5/visitors/schedule"));
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, new Intent());
        run.until("the new visitor in the list", () -> row(list, R.id.visitorName, "Nina Paul") != null);
        assertEquals("scheduled", textOf(row(list, R.id.visitorName, "Nina Paul"), R.id.visitorStatus));
    }

    private RecyclerView hostList() {
        Main main = signIn("9876500005", "User@12345");
        RecyclerView list = open(main, R.string.visitor_menu_visitors).getView().findViewById(R.id.visitorList);
        run.until("the host's visits", () -> list.getAdapter().getItemCount() == 4);
        return list;
    }

    private VisitorDetails details(RecyclerView list, String name) {
        tap(row(list, R.id.visitorName, name));
        return run.next(VisitorDetails.class);
    }

    /** Shows the visit's tab of the class, once the visit and its pass are loaded, and returns its view. */
    private View tab(VisitorDetails details, Class<? extends Fragment> tab) {
        run.until("the visit loaded", () -> details.pdfFile != null && !shown(details, R.id.progressSpinner));
        if (tab != VisitorInformationFragment.class) {
            run.until("the tabs", () -> ((ViewPager) details.findViewById(R.id.viewpager)).getAdapter() != null);
            com.google.android.material.tabs.TabLayout tabs = details.findViewById(R.id.tabs);
            tap(tabs.getTabAt(tab == VisitorHistoryFragment.class ? tabs.getTabCount() - 1 : 1).view);
        }
        Fragment[] found = new Fragment[1];
        run.until(tab.getSimpleName(), () -> (found[0] = details.getSupportFragmentManager().getFragments().stream()
                .filter(f -> tab.isInstance(f) && f.getView() != null).findFirst().orElse(null)) != null);
        return found[0].getView();
    }

    private View details(RecyclerView list, String name, Class<? extends Fragment> tab) {
        return tab(details(list, name), tab);
    }

    private String status(int meetingId) {
        synchronized (run.backend) {
            return meeting(meetingId).get("status").getAsString();
        }
    }

    /** E4: the host approves one visit, which then offers its pass for print, rejects another (not without a comment), edits and cancels a third. */
    @Test
    public void approveRejectEditCancel() {
        RecyclerView list = hostList();
        View meera = details(list, "Meera Shah", VisitorInformationFragment.class);
        tap(meera.findViewById(R.id.approveBtn));
        run.until("the approval", () -> status(102).equals("approved"));
        VisitorDetails approved = details(list, "Meera Shah");
        run.until("the approved visit", () -> AppRun.text(approved, R.id.visitorStatus).equals("Approved"));
        assertTrue("an approved visit offers print", approved.findViewById(R.id.printBtn).isShown());

        tap(details(list, "Omar Sheikh", VisitorInformationFragment.class).findViewById(R.id.rejectBtn));
        Dialog reject = ShadowDialog.getLatestDialog();
        tap(reject.findViewById(R.id.approveRejectBtn));
        assertEquals(View.VISIBLE, reject.findViewById(R.id.showError).getVisibility());
        assertEquals("waiting for approval", status(103));
        ((android.widget.EditText) reject.findViewById(R.id.comment)).getText().append("Not expected today"); // typed, as a keyboard does
        tap(reject.findViewById(R.id.approveRejectBtn));
        run.until("the rejection", () -> status(103).equals("rejected"));
        assertEquals("Not expected today", meeting(103).get("comment").getAsString());

        View lena = details(list, "Lena Roy", VisitorInformationFragment.class);
        tap(lena.findViewById(R.id.editVisitor));
        ((TextView) lena.findViewById(R.id.tvAdditionalInfo)).setText("Bring a photo ID");
        tap(lena.findViewById(R.id.saveVisitorBtn));
        run.until("the edit", () -> meeting(104).has("hostAdditionalInfo") && meeting(104).get("hostAdditionalInfo").getAsString().equals("Bring a photo ID"));
        tap(details(list, "Lena Roy", VisitorInformationFragment.class).findViewById(R.id.cancelVisitBtn));
        tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        run.until("the cancellation", () -> status(104).equals("cancelled"));
    }

    /** E4: the pass is fetched as a PDF made from the meeting and handed to the print service. */
    @Test
    public void printPass() throws Exception {
        VisitorDetails details = details(hostList(), "Ravi Kumar");
        run.until("the pass", () -> details.pdfFile != null && details.pdfFile.length() > 0);
        String pdf = new String(java.nio.file.Files.readAllBytes(details.pdfFile.toPath()), java.nio.charset.StandardCharsets.ISO_8859_1);
        assertTrue(pdf, pdf.startsWith("%PDF-") && pdf.contains("visitorName: Ravi Kumar") && pdf.contains("Host: Esha Khan"));
        tap(details.findViewById(R.id.printBtn));
    }

    /** E6: the history tab shows the visit's approval trail. */
    @Test
    public void historyTab() {
        View history = details(hostList(), "Ravi Kumar", VisitorHistoryFragment.class);
        LinearLayout entries = history.findViewById(R.id.historyList);
        assertEquals("Approved by Esha Khan (end_user)", ((TextView) entries.getChildAt(0)).getText().toString());
    }

    /** E5: the host gives the visitor card access and moves them from one access point to another. */
    @Test
    public void accessPointsAndModes() {
        View permissions = tab(details(hostList(), "Ravi Kumar"), VisitorPermissionsFragment.class);
        tap(permissions.findViewById(R.id.cbCard));
        RecyclerView barriers = permissions.findViewById(R.id.barrierList);
        tap(row(barriers, R.id.door, "South Lobby Gate").findViewById(R.id.checkBox));
        tap(row(barriers, R.id.door, "North Main Entrance").findViewById(R.id.checkBox));
        shadowOf(Looper.getMainLooper()).idle();
        tap(permissions.findViewById(R.id.saveButton));
        run.until("the new access", () -> meeting(101).getAsJsonArray("accessPoints").toString().equals("[201]"));
        assertTrue(meeting(101).getAsJsonObject("accessModes").get("card").getAsBoolean());
    }

    /** E7: the front desk's visitor access log, then only the exits through the filter. */
    @Test
    public void accessLogWithFilter() {
        Main main = signIn("9876500004", "Front@1234");
        View screen = open(main, R.string.visitor_menu_log).getView();
        RecyclerView list = screen.findViewById(R.id.historyList);
        run.until("the day's entries and exits", () -> list.getAdapter().getItemCount() == 3);
        tap(screen.findViewById(R.id.filterLl));
        Dialog filter = ShadowDialog.getLatestDialog();
        ((MaterialSpinner) filter.findViewById(R.id.spDirection)).setSelection(2);
        ((MaterialSpinner) filter.findViewById(R.id.spAccessPoint)).setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        tap(filter.findViewById(R.id.applyFilterBtn));
        run.until("the exits", () -> list.getAdapter().getItemCount() == 1);
        String sent = run.backend.requests().stream().filter(r -> r.path.endsWith("/visitors/accessHistory")).reduce((a, b) -> b).get().body;
        assertTrue(sent, sent.contains("\"accessPoints\":[101]"));
        View exit = row(list, R.id.userName, "Ravi Kumar");
        assertEquals("EXIT", textOf(exit, R.id.entryType));
        assertEquals("North Main Entrance", textOf(exit, R.id.barrierName));
    }

    /** E8: the front desk's visitor cards, and one deleted after the confirmation. */
    @Test
    public void cardsAndDelete() {
        Main main = signIn("9876500004", "Front@1234");
        RecyclerView list = open(main, R.string.visitor_menu_cards).getView().findViewById(R.id.cardList);
        run.until("the cards", () -> list.getAdapter().getItemCount() == 2);
        tap(row(list, R.id.cardNumber, "5001").findViewById(R.id.removeBtn));
        tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        run.until("the list without the card", () -> list.getAdapter().getItemCount() == 1 && row(list, R.id.cardNumber, "5002") != null);
        assertEquals(1, run.backend.data().getAsJsonObject("visitorManagement").getAsJsonArray("cards").size());
    }

    /** The camera, as the host answers it: a JPEG written where the app asked, then RESULT_OK. */
    private void takePhoto(Activity screen) throws Exception {
        Intent camera = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        android.net.Uri output = camera.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
        android.graphics.Bitmap photo = android.graphics.Bitmap.createBitmap(64, 64, android.graphics.Bitmap.Config.ARGB_8888);
        photo.eraseColor(android.graphics.Color.rgb(200, 120, 40));
        try (java.io.OutputStream out = screen.getContentResolver().openOutputStream(output)) {
            photo.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, null);
    }

    /** E3: a walk-in at the front desk: OTP, details, a photo, the declaration signed; the stand-in gets the form and the files. */
    @Test
    public void walkInCheckIn() throws Exception {
        Main main = signIn("9876500004", "Front@1234");
        View visitors = open(main, R.string.visitor_menu_visitors).getView();
        tap(visitors.findViewById(R.id.addVisitor));
        Intent request = shadowOf(main).peekNextStartedActivityForResult().intent;
        VisitorCheckIn desk = run.next(VisitorCheckIn.class);
        ((com.rilixtech.widget.countrycodepicker.CountryCodePicker) desk.findViewById(R.id.ccp)).setCountryForNameCode("IN");
        type(desk, R.id.input_phone, "9812300007");
        tap(desk.findViewById(R.id.visitorDetailProceedBtn));
        run.until("the OTP step", () -> desk.currentStep.equals("OTP Verification"));
        ((TextView) desk.findViewById(R.id.otpView)).setText(run.backend.visitorOtp("919812300007"));
        tap(desk.findViewById(R.id.visitorDetailProceedBtn));
        run.until("the details step", () -> desk.currentStep.equals("Visitor detail"));

        ((com.rilixtech.widget.countrycodepicker.CountryCodePicker) desk.findViewById(R.id.detailCcp)).setCountryForNameCode("IN");
        type(desk, R.id.input_phone2, "9812300007");
        type(desk, R.id.input_name, "Kabir Sen");
        choose(desk, R.id.spinnerPurpose, 0);
        choose(desk, R.id.spinnerPersonToMeet, 4);
        choose(desk, R.id.spinnerDuration, 1);
        tap(desk.findViewById(R.id.visitorDetailProceedBtn));
        run.until("the photo step", () -> desk.currentStep.equals("Upload Profile Picture"));
        tap(desk.findViewById(R.id.profileButton));
        assertTrue("no photo yet", shown(desk, R.id.errorText));
        tap(desk.findViewById(R.id.profileCameraButton));
        takePhoto(desk);
        tap(desk.findViewById(R.id.profileButton));
        tap(desk.findViewById(R.id.covidFormButton));
        assertTrue("not signed yet", shown(desk, R.id.signDocumentErrorText));
        tap(desk.findViewById(R.id.llSignature));
        Dialog pad = ShadowDialog.getLatestDialog();
        View signature = pad.findViewById(R.id.signature_view);
        signature.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 5, 5, 0));
        signature.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 10, android.view.MotionEvent.ACTION_MOVE, 40, 30, 0));
        tap(pad.findViewById(R.id.signDoneBtn));
        tap(desk.findViewById(R.id.covidFormButton));

        run.until("the upload", () -> run.backend.data().getAsJsonObject("visitorManagement").getAsJsonArray("uploads").size() == 1);
        JsonObject upload = run.backend.data().getAsJsonObject("visitorManagement").getAsJsonArray("uploads").get(0).getAsJsonObject();
        System.out.println("Upload received by the stand-in: " + upload);
        assertEquals("Kabir Sen", upload.getAsJsonObject("fields").get("visitorName").getAsString());
        assertEquals("5", upload.getAsJsonObject("fields").get("userId").getAsString());
        assertTrue(upload.getAsJsonArray("files").toString(), upload.getAsJsonArray("files").toString().contains("\"visitorPhoto\"")
                && upload.getAsJsonArray("files").toString().contains("\"signature\""));
        run.until("the check-in answer", () -> ShadowDialog.getLatestDialog() != pad && ShadowDialog.getLatestDialog().findViewById(R.id.tvMessage) != null);
        // the walk-in's details name the front desk user who checked them in
        ShadowDialog.getLatestDialog().findViewById(R.id.closeBtn).performClick();
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, new Intent());
        RecyclerView list = visitors.findViewById(R.id.visitorList);
        run.until("the walk-in in the list", () -> row(list, R.id.visitorName, "Kabir Sen") != null);
        View info = details(list, "Kabir Sen", VisitorInformationFragment.class);
        run.until("the approver", () -> ((TextView) info.findViewById(R.id.tvApprovedBy)).getText().toString().equals("Dev Menon (frontdesk)"));
    }

    /** Each visit row follows its own setting: with purposes on and the person to meet off, the purpose shows and the host row does not. */
    @Test
    public void rowsFollowTheirSettings() {
        synchronized (run.backend) {
            run.backend.data().getAsJsonArray("organisations").get(0).getAsJsonObject()
                    .getAsJsonObject("visitorSettings").addProperty("personToMeetEnabled", false);
        }
        View info = details(hostList(), "Meera Shah", VisitorInformationFragment.class);
        assertEquals(View.VISIBLE, info.findViewById(R.id.llPurpose).getVisibility());
        assertEquals("Interview", ((TextView) info.findViewById(R.id.tvPurpose)).getText().toString());
        assertEquals(View.GONE, info.findViewById(R.id.llToMeet).getVisibility());
    }
}
