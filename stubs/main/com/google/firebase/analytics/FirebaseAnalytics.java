package com.google.firebase.analytics;

import android.content.Context;

/** Stand-in for Firebase Analytics (its service can't be reached): calls do nothing. */
public class FirebaseAnalytics {
    private static final FirebaseAnalytics INSTANCE = new FirebaseAnalytics();

    public static FirebaseAnalytics getInstance(Context context) {
        return INSTANCE;
    }

    public void setUserId(String id) {
    }
}
