package com.google.firebase.crashlytics;

/** Stand-in for Firebase Crashlytics (its service can't be reached): calls do nothing. */
public class FirebaseCrashlytics {
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void setUserId(String id) {
    }
}
