/*
 * Receives Firebase push messages and, only while the app holds a cached id token, dispatches each
 * by its "type" data field. Access and organisation changes trigger an organisation sync followed
 * by a site sync, force-logout types mark the session invalidated, and door state changes refetch
 * access points. Visitor, device-change and door alerts go through handleNotification, which
 * builds a deep-link URL, title and HTML message, then saves a Notification2 row in Realm and
 * posts a system notification inside one transaction. The system notification id is always a fixed
 * offset plus the stored id, both when posting and when cancelling. Without a cached token the
 * messaging token is deleted instead, and each new token is handed to an endpoint registrar on a
 * background thread.
 */
package com.renvinia.smartaccess.Services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.pelnetro.smartaccess.R;
import com.renvinia.smartaccess.Activities.NotificationsActivity;
import com.renvinia.smartaccess.Shared.CognitoConfig;

import androidx.core.text.HtmlCompat;

import app.access.ConfigStore;
import app.access.PushEndpointRegistrar;
import app.main.AppUtils;
import app.main.SessionStateManager;
import app.main.SiteSyncHelper;

import app.model.Notification2;
import app.model.UserAccount;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.Date;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import androidx.core.app.NotificationCompat;

import androidx.core.content.ContextCompat;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = MyFirebaseMessagingService.class.getSimpleName();
    private SharedPreferences preferences;
    private SharedPreferences.Editor preferencesEditor;

    /**
     * Turns the data map into a JSONObject and reads "userId"; the values are strings, but getInt
     * parses numeric text, so "42" gives 42. A missing or non-numeric value throws JSONException,
     * which is caught, and the method returns 0.
     */
    private int getUserIdFromMessage(RemoteMessage message) {
        int userId = 0;
        try {
            if (message.getData() != null) {
                JSONObject obj = new JSONObject(message.getData());
                userId = obj.getInt("userId");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return userId;
    }

    /**
     * Runs after syncOrganisations completes and then syncs the sites of the given organisation
     * with the flag set to true; the Void argument only matches the shape of that callback.
     */
    private void refreshAccessForUser(int organisationId, Void aVoid) {
        SiteSyncHelper.syncSitesIfNeeded(getApplicationContext(), organisationId, true);
    }

    /**
     * Same follow-up as refreshAccessForUser: once organisations are synced, the sites of this
     * organisation are synced with the flag set to true.
     */
    private void refreshOrganisation(int organisationId, Void aVoid) {
        SiteSyncHelper.syncSitesIfNeeded(getApplicationContext(), organisationId, true);
    }

    /**
     * Runs inside the transaction opened by handleNotification, so the delete, the id lookup and
     * the insert commit together or not at all.
     */
    private void saveNotification(boolean tryClearExisting, Realm currentRealm, String intentUrl, int organisationId, Date sentAt, String header, String message, String notificationType, Map<String, String> data, Realm realm) {
        // With tryClearExisting set, every stored row with the same intentUrl is removed from the
        // status bar and from Realm, so a repeated visitor or device request replaces the earlier
        // entry instead of stacking.
        if (tryClearExisting) {
            RealmResults<Notification2> existing = currentRealm.where(Notification2.class).equalTo("intentUrl", intentUrl).findAll();
            for (Notification2 item : existing) {
                NotificationManager nm = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
                // The offset must match the one used by notify in showNotification, or the cancel
                // would miss the posted notification.
                nm.cancel(-1848479262 + item.getNotificationId());
            }
            existing.deleteAllFromRealm();
        }

        // New ids continue from the largest stored notificationId, and an empty store starts at 1. For
        // example, a highest stored id of 7 gives 8.
        Number max = currentRealm.where(Notification2.class).max("notificationId");
        // The max is read before the new row is copied in, so the new row never counts toward its
        // own id.
        Notification2 notification2 = new Notification2();
        if (max == null) {
            notification2.setNotificationId(1);
        } else {
            notification2.setNotificationId(max.intValue() + 1);
        }

        notification2.setOrganisationId(organisationId);
        notification2.setIntentUrl(intentUrl);
        notification2.setSentAt(sentAt);

        notification2.setTitle(header);
        notification2.setMessage(message);
        notification2.setNotificationType(notificationType);
        notification2.setPopupDisplayed(false);

        // copyToRealm stores a managed copy while notification2 stays an unmanaged object, so the
        // getters below still read the values set above.
        currentRealm.copyToRealm(notification2);

        UserAccount account = currentRealm.where(UserAccount.class).equalTo("orgId", organisationId).findFirst();
        // The group key is a fixed prefix plus organisationId, so notifications of one
        // organisation are grouped together; the last argument passes the message type through.
        showNotification(
                notification2.getNotificationId(),
                "com.pelnetro.smartaccess.ORGANISATION_NOTIFICATION." + organisationId,
                notification2.getTitle(),
                notification2.getMessage(),
                sentAt,
                data.get("type")
        );
    }

    /**
     * Opens its own default Realm instance, which has to be closed on every exit path; that is why
     * both catch blocks close it before returning.
     */
    private void handleNotification(int organisationId, Map<String, String> data) {
        Realm currentRealm = Realm.getDefaultInstance();
        // The pattern includes a zone offset, so the sent time is read with its original offset.
        Date sentAt = AppUtils.parseDate(data.get("sentAt"), "yyyy-MM-dd HH:mm:ss ZZZZZ");

        String notificationType = data.get("type");

        String intentUrl = null;
        String header = null;
        String message = null;
        boolean autoClear = false;

        // onMessageReceived calls this method only for the five types handled below, so every call
        // sets intentUrl in one of the cases.
        switch (data.get("type")) {
            case "PROCESS_VISITOR_REQ_NOTIF":
                try {
                    JSONObject json = new JSONObject(data);
                    // Missing or non-numeric userId, visitorId or meetingId throws JSONException,
                    // and the message is then dropped without storing or showing anything.
                    intentUrl = "doorapp://app.example/visitor?organisationId="
                            + organisationId
                            + "&userId=" + json.getInt("userId")
                            + "&visitorId=" + json.getInt("visitorId")
                            + "&meetingId=" + json.getInt("meetingId");
                    // Marks visitor requests for replacement: a later message with the same URL
                    // clears this one first.
                    autoClear = true;
                    header = data.get("title");
                    // A server-sent title or message wins; the fallbacks apply only when the key
                    // is absent.
                    if (header == null) {
                        header = "Visitor request";
                    }
                    message = data.get("message");
                    if (message == null) {
                        // The fallback wraps visitorName in bold tags, which HtmlCompat renders as
                        // styled text in showNotification.
                        message = "Your expected visitor <b>" + json.getString("visitorName") + "</b> has arrived in the premises. Click here to Approve it.";
                    }
                } catch (JSONException e) {
                    Log.i(TAG, "onMessageReceived:::: CATCH");
                    e.printStackTrace();
                    currentRealm.close();
                    return;
                }
                break;
            case "DEVICE_CHANGE_NOTIF":
                try {
                    JSONObject json = new JSONObject(data);
                    // The user id in this link comes from the "orgUserId" key, not "userId",
                    // together with the home site's id and name.
                    intentUrl = "doorapp://app.example/user/deviceLock?organisationId="
                            + organisationId
                            + "&userId=" + json.getInt("orgUserId")
                            + "&homeSiteId=" + json.getInt("homeSiteId")
                            + "&homeSiteName=" + json.getString("homeSiteName")
                    ;
                    autoClear = true;
                    header = data.get("title");
                    if (header == null) {
                        header = "Phone change request";
                    }
                    message = data.get("message");
                    if (message == null) {
                        // The fallback message puts the requester's name in bold, rendered the
                        // same way as the visitor text.
                        message = "<b>" + json.getString("name") + "</b> has requested to switch to a different device. Click here to Approve it.";
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    currentRealm.close();
                    return;
                }
                break;
            case "DOOR_OPEN_NOTIF":
            case "DOOR_BREAK_IN_NOTIF":
            case "DOOR_OPEN_TOO_LONG_NOTIF":
                // Door alerts read "header" rather than "title", link to the main screen, and keep
                // autoClear false, so each alert is stored as a new row.
                header = data.get("header");
                message = data.get("message");
                intentUrl = "doorapp://app.example/main";
                break;
        }

        // The lambda below can capture only effectively final locals, and these values are
        // reassigned inside the switch, so they are copied first.
        boolean tryClearExisting = autoClear;
        String finalIntentUrl = intentUrl;
        String finalNotificationHeader = header;
        String finalMessage = message;
        // executeTransaction runs synchronously and commits at the end, cancelling the writes if
        // saveNotification throws.
        currentRealm.executeTransaction(realm -> saveNotification(tryClearExisting, currentRealm, finalIntentUrl, organisationId, sentAt, finalNotificationHeader, finalMessage, notificationType, data, realm));

        currentRealm.close();
    }

    /**
     * Parses header and message as HTML, then builds a tap intent to NotificationsActivity
     * carrying the stored id.
     */
    private void showNotification(int notificationReferenceId, String group, String notificationHeader, String message, Date madeAt, String category) {
        Spanned notificationSpannedHeader = HtmlCompat.fromHtml(notificationHeader, 0);
        Spanned notificationSpannedMessage = HtmlCompat.fromHtml(message, 0);

        Intent intent = new Intent(this, NotificationsActivity.class);
        intent.putExtra("notificationId", notificationReferenceId);

        // FLAG_UPDATE_CURRENT refreshes extras on a matching PendingIntent, and FLAG_IMMUTABLE is
        // added from API 23, where it exists; Android 12 and later require a mutability flag.
        int flag = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flag |= PendingIntent.FLAG_IMMUTABLE;
        }
        // The request code is the notification's own id, so each notification keeps a distinct
        // PendingIntent rather than overwriting another one's extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, notificationReferenceId,
                intent, flag);

        // The channel id here has to equal the one passed to createNotificationChannel2 below; on
        // API 26+ the channel's importance applies, while PRIORITY_HIGH affects older versions.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, "RENVINIA_GENERAL_NOTIFICATION")
                .setColor(ContextCompat.getColor(this, R.color.colorPrimary))
                .setSmallIcon(R.drawable.ic_lock)
                .setContentTitle(notificationSpannedHeader)
                .setContentText(notificationSpannedMessage)
                .setGroup(group)
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(notificationSpannedMessage)
                )
                .setPriority(Notification.PRIORITY_HIGH)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);

        // Runs on every post; re-creating a channel with an existing id does not change its
        // importance.
        createNotificationChannel2("RENVINIA_GENERAL_NOTIFICATION",
                "General Notifications");
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Posts under offset plus stored id, the same value saveNotification cancels, so replacing
        // a request removes the right entry.
        notificationManager.notify(-1848479262 + notificationReferenceId, mBuilder.build());
    }

    private void createNotificationChannel2(String channelId, String channelName) {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Works like getUserIdFromMessage but reads "organisationId"; a missing or non-numeric value
     * yields 0, which is then passed on to syncs and stored rows.
     */
    private int getOrganisationIdFromMessage(RemoteMessage message) {
        int id = 0;
        try {
            if (message.getData() != null) {
                JSONObject obj = new JSONObject(message.getData());
                Log.d(TAG, "NOTIFICATION MESSAGE@@@@@ getOrganisationIdFromMessage: "+obj);
                id = obj.getInt("organisationId");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return id;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Log.d(TAG, "onCreate: MyFirebaseMessagingService");
        // Loads the default shared preferences and keeps an editor for them.
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        preferencesEditor = preferences.edit();
        preferencesEditor.apply();
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);

        Log.d(TAG, "onMessageReceived: MessageType: "+message.getData());

        // Requires the Application class to be CognitoConfig; with no cached id token, deleting
        // the messaging token makes the current token stop receiving messages.
        if(((CognitoConfig) getApplicationContext()).getIdTokenFromMemory() == null){
            FirebaseMessaging.getInstance().deleteToken();
        } else {
            Log.i(TAG, "NOTIFICATION MESSAGE " + message.getData() + "...");
            // The type is checked for presence and non-null before any branch, since each branch
            // calls equals on it.
            if (message.getData().containsKey("type")) {
                if (message.getData().get("type") != null) {

                    // Both ids are read up front for every type and are 0 when absent.
                    int organisationId = getOrganisationIdFromMessage(message);
                    int userId = getUserIdFromMessage(message);
                    if (message.getData().get("type").equals("ACCESS_CHANGE_NOTIF") ) {
                        Log.d(TAG, "onMessageReceived: Inside");
                        // The site sync waits for the organisation sync by running in its
                        // callback.
                        SiteSyncHelper.syncOrganisations(getApplicationContext(), aVoid -> {
                            refreshAccessForUser(organisationId, aVoid);
                        });
                    }else if (message.getData().get("type").equals("ORGANISATION_CHANGE_NOTIF")) {
                        SiteSyncHelper.syncOrganisations(getApplicationContext(), aVoid -> {
                            refreshOrganisation(organisationId, aVoid);
                        });
                    } else if (message.getData().get("type").equals("PROCESS_VISITOR_REQ_NOTIF") || message.getData().get("type").equals("DEVICE_CHANGE_NOTIF")) {
                        handleNotification(organisationId, message.getData());
                    } else if (message.getData().get("type").equals("FORCE_LOGOUT_NOTIF") || message.getData().get("type").equals("USER_FORCE_SIGNOUT")) {
                        // Both logout types only flag the session; what happens next is up to
                        // SessionStateManager.
                        SessionStateManager.getInstance(getApplicationContext()).markSessionInvalidated();
                    } else if (message.getData().get("type").equals("DOOR_STATE_CHANGE")) {
                        // Door state changes refresh access points for this organisation and user
                        // without storing or showing anything.
                        SiteSyncHelper.fetchAccessPoints(getApplicationContext(), organisationId, userId);
                    } else if (message.getData().get("type").equals("DOOR_OPEN_NOTIF") || message.getData().get("type").equals("DOOR_OPEN_TOO_LONG_NOTIF") || message.getData().get("type").equals("DOOR_BREAK_IN_NOTIF")) {
                        // Door alerts are stored and shown first, then broadcast within the
                        // process as "cloudMessage" with header and message, so a registered
                        // on-screen receiver can react right away.
                        handleNotification(organisationId, message.getData());
                        Intent localIntent = new Intent("cloudMessage");
                        localIntent.putExtra("header", message.getData().get("header"));
                        localIntent.putExtra("message", message.getData().get("message"));
                        LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
                    }
                }
            }
        }
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        Log.i(TAG, "NewToken received");
        // The new token goes to the endpoint registration, as Splash hands it the first one.
        PushEndpointRegistrar registrar = new PushEndpointRegistrar(getApplicationContext(), ConfigStore.getInstance(getApplicationContext()).getAndroidSnsClient(), token, ((CognitoConfig) getApplicationContext()).credentialsProvider);
        // The registrar gets the SNS client, the token and the app's credentials provider, and
        // runs on a separate thread so this callback does not wait for it.
        new Thread(registrar::checkEndpointRegistration).start();
    }

}
