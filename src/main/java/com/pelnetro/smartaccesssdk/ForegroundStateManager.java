/*
 * Tracks whether the app's process is visible, using the process-wide lifecycle, and which
 * activity is current, using the Application's activity callbacks. Resume and pause set the
 * foreground flag and notify observers added through addObserver. Start and stop each record their
 * latest two timestamps. The constructor registers both listeners, so they start reporting as soon
 * as the object exists.
 */
package com.pelnetro.smartaccesssdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import app.util.ObservableValue;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public final class ForegroundStateManager implements androidx.lifecycle.LifecycleObserver, Application.ActivityLifecycleCallbacks {
    /**
     * volatile, so a read from any thread sees the latest value set by the lifecycle callbacks.
     */
    private volatile boolean foreground = false;
    /**
     * Start and stop each keep only two values, shifted on every event. After starts at 100 and
     * 250 ms, previousStartTime is 100 and lastStartTime is 250; a third start at 400 drops the
     * 100.
     */
    private Long lastStartTime;
    private Long previousStartTime;
    private Long lastStopTime;
    private Long previousStopTime;
    /**
     * Weak, so holding this manager does not keep a finished activity alive; get may return null
     * once the activity is collected.
     */
    private WeakReference<Activity> currentActivity;
    private long creationTime = System.currentTimeMillis();

    private Observable observable = new ObservableValue();

    ForegroundStateManager(Context context) {
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
        // Activity callbacks are registered only when the application context is an Application;
        // otherwise currentActivity stays null.
        if(context.getApplicationContext() instanceof Application) {
            ((Application)context.getApplicationContext()).registerActivityLifecycleCallbacks(this);
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    private void onPause() {
        foreground = false;
        observable.notifyObservers();
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    private void onResume() {
        foreground = true;
        observable.notifyObservers();
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    private void onStart() {
        previousStartTime = lastStartTime;
        lastStartTime = System.currentTimeMillis();
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    private void onStop() {
        previousStopTime = lastStopTime;
        lastStopTime = System.currentTimeMillis();
    }

    public Long getCreationTime() {
        return creationTime;
    }

    public void addObserver(Observer observer) {
        observable.addObserver(observer);
    }

    /**
     * Returns zero to two times in epoch milliseconds, older first; the list is empty until the
     * process has stopped once.
     */
    public List<Long> getStopTimes() {
        List<Long> list = new ArrayList<>();
        if (previousStopTime != null) {
            list.add(previousStopTime);
        }
        if (lastStopTime != null) {
            list.add(lastStopTime);
        }
        return list;
    }

    public void removeObserver(Observer observer) {
        observable.deleteObserver(observer);
    }

    public Activity getCurrentActivity() {
        if (currentActivity != null) {
            return currentActivity.get();
        }
        return null;
    }

    public List<Long> getStartTimes() {
        List<Long> list = new ArrayList<>();
        if (previousStartTime != null) {
            list.add(previousStartTime);
        }
        if (lastStartTime != null) {
            list.add(lastStartTime);
        }
        return list;
    }

    public boolean isStarted() {
        // Reads the lifecycle state directly, so unlike isForeground it is also true between start
        // and resume and between pause and stop.
        return ProcessLifecycleOwner.get().getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }


    @Override
    public void onActivityDestroyed(Activity activity) { }


    public boolean isForeground() {
        return foreground;
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Set on both start and resume and never cleared on pause or stop, so in the background
        // this still returns the last visible activity until it is collected.
        currentActivity = new WeakReference<>(activity);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }

    @Override
    public void onActivityStarted(Activity activity) {
        currentActivity = new WeakReference<>(activity);
    }

    @Override
    public void onActivityStopped(Activity activity) { }

}
