/*
 * Runs as a sticky service that mirrors scan-status messages into a notification. While the
 * service exists, it observes the static statusLiveData. Each posted message rebuilds the
 * notification and passes it to startForeground, so the service becomes foreground only after the
 * first message. The Stop action in the notification fires StopService, which stops the SDK's
 * AccessService. The static isRunning flag is true from onCreate until onDestroy.
 */
package com.pelnetro.smartaccesssdk;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.lifecycle.Observer;

import api.AccessService;

public class BleScanService extends Service {

    /**
     * Static, so any code in the package can post to it; values reach the service only between the
     * subscription in onCreate and its removal in onDestroy.
     */
    static androidx.lifecycle.MutableLiveData<String> statusLiveData = new androidx.lifecycle.MutableLiveData<>();
    static boolean isRunning = false;
    private Observer<String> statusObserver;

    @Override
    public void onCreate() {
        super.onCreate();
        // Makes sure the SDK singleton exists before the status observer can fire.
        SmartAccessSdk.getInstance(this);
        isRunning = true;
        subscribeToGroupBleScanStatus();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        isRunning = false;
        // observeForever has no lifecycle owner, so without this removal the LiveData would keep
        // the destroyed service reachable and keep calling showNotification on it.
        unSubscribeToGroupBleScanStatus();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed; the intent
        // itself is not read.
        return START_STICKY;

    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    private void showNotification(String message) {
        Intent stopIntent = new Intent(this, StopService.class);
        stopIntent.setAction("Stop");
        // FLAG_IMMUTABLE exists from API 23 on, so older releases get FLAG_UPDATE_CURRENT alone.
        int flag = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flag = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        }
        // The fixed request code and matching intent mean every call reuses one PendingIntent,
        // updated in place.
        PendingIntent pIntent = PendingIntent.getBroadcast(this, 2018, stopIntent, flag);
        Notification.Action action = new Notification.Action(0, "Stop", pIntent);


        Notification.Builder notificationBuilder = new Notification.Builder(this).setOnlyAlertOnce(true).setSmallIcon(android.R.drawable.stat_sys_data_bluetooth).setContentTitle("Smart Access").setContentText(message).setStyle(new Notification.BigTextStyle().bigText(message)).addAction(action).setOngoing(true);


        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // From API 26 a notification needs a channel; creating a channel that already exists
        // leaves it as it is, so doing this on every message adds nothing new.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { // set up channel for notification.

            String CHANNEL_ID = "ble_service";
            CharSequence name = "Bluetooth Background Service";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;

            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);


            notificationManager.createNotificationChannel(mChannel);


            notificationBuilder.setChannelId(CHANNEL_ID); // Channel ID
        }
        // Reusing id 1000 replaces the shown notification instead of adding another, and
        // setOnlyAlertOnce keeps updates after the first one silent.
        startForeground(1000, notificationBuilder.build());

    }

    private void unSubscribeToGroupBleScanStatus() {
        statusLiveData.removeObserver(statusObserver);
    }

    private void subscribeToGroupBleScanStatus() {
        BleScanService service = this;
        statusObserver = ((message) -> service.showNotification(message));
        statusLiveData.observeForever(statusObserver);
    }

    public static class StopService extends BroadcastReceiver {
        public StopService() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            SmartAccessSdk accessSdk = SmartAccessSdk.getInstance(context.getApplicationContext());
            AccessService accessService = accessSdk.getAccessService();
            accessService.stop();
        }
    }
}
