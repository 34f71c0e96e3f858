package com.renvinia.smartaccess.Activities;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.pelnetro.smartaccess.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.access.DeepLinkRouter;
import app.adapter.ExpandableMenuAdapter;
import app.model.Notification2;
import app.model.UserAccount;
import io.realm.Realm;
import standin.BackendStandIn;

import static com.renvinia.smartaccess.Activities.AppRun.enterPhone;
import static com.renvinia.smartaccess.Activities.AppRun.shown;
import static com.renvinia.smartaccess.Activities.AppRun.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs B3 (push messages) and B2 (the notifications list and its deep links). */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppRun.FreshApp.class)
public class PushMessagesTest {
    private static final String VISITOR = "doorapp://app.example/visitor?organisationId=1&userId=5&visitorId=7&meetingId=9";
    private final AppRun run = new AppRun();

    @After
    public void stop() {
        run.close();
    }

    private Main signIn() {
        Login login = run.launch(Login.class);
        enterPhone(login, "9876500002");
        run.until("the password step", () -> shown(login, R.id.input_layout_password));
        type(login, R.id.input_password, "Site@12345");
        login.loginButtonLayout.performClick();
        run.next(Splash.class);
        return run.next(Main.class);
    }

    /** Delivers a message as Firebase does: to the service the manifest names for MESSAGING_EVENT. */
    private FirebaseMessagingService service() throws Exception {
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(run.app.getPackageName());
        Class<?> service = Class.forName(run.app.getPackageManager().resolveService(event, 0).serviceInfo.name);
        return Robolectric.buildService(service.asSubclass(FirebaseMessagingService.class), event).create().get();
    }

    private void deliver(String... keysAndValues) throws Exception {
        Map<String, String> data = new HashMap<>();
        data.put("sentAt", "2026-12-16 10:00:00 +0000");
        for (int i = 0; i < keysAndValues.length; i += 2) {
            data.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        service().onMessageReceived(new RemoteMessage(data));
    }

    /** Delivers the message and waits until the backend gets requests to the paths, in this order. */
    private void requests(String[] message, String... paths) throws Exception {
        int from = run.backend.requests().size();
        deliver(message);
        run.until(String.join(", ", paths), () -> {
            List<BackendStandIn.Recorded> got = run.backend.requests();
            int found = 0;
            for (int i = from; i < got.size() && found < paths.length; i++) {
                found += got.get(i).path.equals(paths[found]) ? 1 : 0;
            }
            return found == paths.length;
        });
    }

    private void visitorRequest() throws Exception {
        deliver("type", "PROCESS_VISITOR_REQ_NOTIF", "organisationId", "1", "userId", "5", "visitorId", "7",
                "meetingId", "9", "visitorName", "Asha");
    }

    private List<Notification2> stored() {
        return Realm.getDefaultInstance().where(Notification2.class).findAll();
    }

    private List<Notification> posted() {
        return shadowOf((NotificationManager) run.app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? ((TextView) dialog.findViewById(android.R.id.message)).getText().toString() : "";
    }

    /** Opens the row's menu and picks an entry of the popup list that it shows. */
    private void menuItem(RecyclerView list, int row, int entry) {
        list.measure(0, 0);
        list.layout(0, 0, 800, 1200);
        list.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.button_menu).performClick();
        run.until("the popup", () -> true);
        List<View> windows = WindowManagerGlobal.getInstance().getWindowViews();
        listIn(windows.get(windows.size() - 1)).performItemClick(null, entry, 0);
    }

    private static ListView listIn(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView found = listIn(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** B3: each message type, signed in, does what the service says. */
    @Test
    public void messagesWhileSignedIn() throws Exception {
        signIn();
        run.until("the first endpoint", () -> run.calls("/v2/notificationManagement/registerARN") == 1);
        service().onNewToken("refreshed-token");
        run.until("the new token's endpoint", () -> run.calls("/v2/notificationManagement/registerARN") == 2);
        String organisations = "/organisationManagement/v3/organisations";
        requests(new String[] {"type", "ACCESS_CHANGE_NOTIF", "organisationId", "1"}, organisations, organisations + "/1/data");
        requests(new String[] {"type", "ORGANISATION_CHANGE_NOTIF", "organisationId", "1"}, organisations, organisations + "/1/data");
        requests(new String[] {"type", "DOOR_STATE_CHANGE", "organisationId", "1", "userId", "11"},
                "/organisationManagement/v1/organisations/1/accessPoints/getAccessPointList");

        visitorRequest();
        deliver("type", "DEVICE_CHANGE_NOTIF", "organisationId", "1", "orgUserId", "5", "homeSiteId", "11",
                "homeSiteName", "North", "name", "Ravi");
        assertEquals(2, stored().size());
        assertEquals(VISITOR, stored().get(0).getIntentUrl());
        assertEquals("doorapp://app.example/user/deviceLock?organisationId=1&userId=5&homeSiteId=11&homeSiteName=North",
                stored().get(1).getIntentUrl());
        assertEquals(2, posted().size());
        assertEquals("RENVINIA_GENERAL_NOTIFICATION", posted().get(0).getChannelId());

        deliver("type", "DOOR_BREAK_IN_NOTIF", "organisationId", "1", "header", "Break-in", "message", "Gate 1 forced");
        assertEquals("doorapp://app.example/main", stored().get(2).getIntentUrl());
        run.until("the alert", () -> dialogMessage().equals("Gate 1 forced"));
        ShadowDialog.getLatestDialog().dismiss();

        deliver("type", "USER_FORCE_SIGNOUT");
        run.until("the session dialog", () -> dialogMessage().startsWith("Your session on this device has been invalidated"));
        ShadowDialog.getLatestDialog().dismiss();
        run.next(Splash.class);
        run.until("the wipe", () -> Realm.getDefaultInstance().where(UserAccount.class).findAll().isEmpty());
    }

    /** B3: signed out, a message is dropped. */
    @Test
    public void messageWhileSignedOutIsDropped() throws Exception {
        run.launch(Login.class);
        visitorRequest();
        deliver("type", "ACCESS_CHANGE_NOTIF", "organisationId", "1");
        run.until("the looper", () -> true);
        assertTrue(stored().isEmpty());
        assertTrue(posted().isEmpty());
        assertEquals(0, run.calls("/organisationManagement"));
    }

    /** B3: a repeated request replaces the earlier record and its posted notification; door alerts stack, ids go on from the largest. */
    @Test
    public void repeatedRequestReplacesAlertsStack() throws Exception {
        signIn();
        visitorRequest();
        visitorRequest();
        deliver("type", "DOOR_OPEN_NOTIF", "organisationId", "1", "header", "Open", "message", "Gate 1");
        deliver("type", "DOOR_OPEN_NOTIF", "organisationId", "1", "header", "Open", "message", "Gate 1");
        assertEquals(3, stored().size());
        assertEquals(VISITOR, stored().get(0).getIntentUrl());
        assertEquals(3, stored().get(2).getNotificationId());
        assertEquals(3, posted().size());
    }

    /** B2: from Main to the list; mark read, delete, and a visitor request opens VisitorDetails on its meeting. */
    @Test
    public void notificationsList() throws Exception {
        Main main = signIn();
        visitorRequest();
        deliver("type", "DOOR_OPEN_NOTIF", "organisationId", "1", "header", "Open", "message", "Gate 1");
        ExpandableListView menu = main.findViewById(R.id.menuList);
        ExpandableMenuAdapter items = (ExpandableMenuAdapter) menu.getExpandableListAdapter();
        for (int i = 0; i < items.getGroupCount(); i++) {
            if (items.getGroup(i).label.equals("Notifications")) {
                menu.performItemClick(null, i, 0);
            }
        }
        NotificationsActivity screen = run.next(NotificationsActivity.class);
        RecyclerView list = screen.findViewById(R.id.notificationList);
        assertEquals(2, list.getAdapter().getItemCount());

        menuItem(list, 1, 0); // Mark as read
        assertTrue(stored().get(1).isRead());
        menuItem(list, 1, 1); // Delete
        assertEquals(1, stored().size());
        assertEquals(1, list.getAdapter().getItemCount());

        list.measure(0, 0);
        list.layout(0, 0, 800, 1200);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent opened = shadowOf(screen).getNextStartedActivity();
        assertEquals(VisitorDetails.class.getName(), opened.getComponent().getClassName());
        assertEquals("9", opened.getData().getQueryParameter("meetingId"));
        assertTrue(stored().get(0).isRead());
        Robolectric.buildActivity(VisitorDetails.class, opened).setup();
        run.until("the meeting's details", () -> run.backend.requests().stream()
                .anyMatch(r -> r.path.matches("/v2/visitorManagement/organisations/1/users/\\d+/visitors/7/meetings/9")));
    }

    /** B2: the posted device change request opens the list on its record, which opens UserDetails on its Mobile tab. */
    @Test
    public void postedNotificationOpensItsLink() throws Exception {
        signIn();
        deliver("type", "DEVICE_CHANGE_NOTIF", "organisationId", "1", "orgUserId", "5", "homeSiteId", "11",
                "homeSiteName", "North", "name", "Ravi");
        Intent tapped = shadowOf(posted().get(0).contentIntent).getSavedIntent();
        NotificationsActivity screen = Robolectric.buildActivity(NotificationsActivity.class, tapped).setup().get();
        Intent opened = shadowOf(screen).getNextStartedActivity();
        assertEquals(UserDetails.class.getName(), opened.getComponent().getClassName());
        TabLayout tabs = Robolectric.buildActivity(UserDetails.class, opened).setup().get().findViewById(R.id.tabs);
        run.until("the Mobile tab", () -> tabs.getSelectedTabPosition() == 3);
        assertEquals("Mobile", tabs.getTabAt(3).getText().toString());
    }

    /** The deep-link paths the messages build, and an unknown one; the manifest opens each link where the router does. */
    @Test
    public void deepLinkPaths() {
        for (String link : new String[] {"doorapp://app.example/main", VISITOR, "doorapp://app.example/user/deviceLock?userId=5"}) {
            Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).setPackage(run.app.getPackageName());
            assertEquals(DeepLinkRouter.getActivityClassForPath(link).getName(),
                    run.app.getPackageManager().resolveActivity(view, 0).activityInfo.name);
        }
        assertEquals(Main.class, DeepLinkRouter.getActivityClassForPath("doorapp://app.example/main"));
        assertEquals(UserDetails.class, DeepLinkRouter.getActivityClassForPath("doorapp://app.example/user/deviceLock?userId=5"));
        assertEquals(VisitorDetails.class, DeepLinkRouter.getActivityClassForPath(VISITOR));
        assertNull(DeepLinkRouter.getActivityClassForPath("doorapp://app.example/other"));
    }
}
