package com.renvinia.smartaccess.Activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelnetro.smartaccess.R;

import java.util.ArrayList;
import java.util.List;

import app.access.DeepLinkRouter;
import app.adapter.NotificationAdapter;
import app.model.Notification2;
import io.realm.Realm;

/**
 * Lists the stored notifications. Opening one marks it read and follows its intentUrl to the
 * screen DeepLinkRouter names, with the link as the intent's data. Started from a posted
 * notification, the "notificationId" extra names the one to open.
 */
public class NotificationsActivity extends BaseActivity implements NotificationAdapter.NotificationListener {

    private final List<Notification2> notifications = new ArrayList<>();
    private NotificationAdapter adapter;
    private Realm realm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notifications);
        setTitle(R.string.notifications);
        RecyclerView list = findViewById(R.id.notificationList);
        list.setLayoutManager(new LinearLayoutManager(this));
        adapter = new NotificationAdapter(notifications, this);
        list.setAdapter(adapter);
        realm = Realm.getDefaultInstance();
        reload();

        Notification2 opened = realm.where(Notification2.class)
                .equalTo("notificationId", getIntent().getIntExtra("notificationId", 0)).findFirst();
        if (opened != null && savedInstanceState == null) {
            onNotificationSelected(opened);
        }
    }

    private void reload() {
        notifications.clear();
        notifications.addAll(realm.where(Notification2.class).findAll());
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onNotificationSelected(Notification2 notification) {
        setReadStatus(notification, true);
        if (notification.getIntentUrl() == null) {
            return;
        }
        Class<? extends Activity> target = DeepLinkRouter.getActivityClassForPath(notification.getIntentUrl());
        if (target != null) {
            startActivity(new Intent(this, target).setData(Uri.parse(notification.getIntentUrl())));
        }
    }

    @Override
    public void onNotificationDelete(Notification2 notification) {
        realm.executeTransaction(realm -> realm.where(Notification2.class)
                .equalTo("notificationId", notification.getNotificationId()).findAll().deleteAllFromRealm());
        reload();
    }

    @Override
    public void setReadStatus(Notification2 notification, boolean v) {
        realm.executeTransaction(realm -> notification.setRead(v));
        reload();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        realm.close();
    }
}
