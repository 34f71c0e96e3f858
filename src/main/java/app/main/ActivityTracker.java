/*
 * Works out whether the app is in the foreground by counting started activities, publishes that as
 * an observable boolean, and remembers the activity that started last. The one shared instance
 * must be registered with the Application; after that, the platform's lifecycle callbacks drive
 * the count. Each start adds one and each stop takes one away. The flag changes only when the
 * count moves from 0 to 1 or from 1 to 0, so moving between the app's own activities does not
 * toggle it.
 */
package app.main;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.databinding.ObservableBoolean;

public class ActivityTracker implements Application.ActivityLifecycleCallbacks {

    private static ActivityTracker instance = null;

    private int startedCount = 0;
    private final ObservableBoolean foregroundState = new ObservableBoolean();
    /**
     * Set on every start and never cleared on stop or destroy, so it holds the most recently
     * started activity even after that activity has stopped.
     */
    private Activity currentActivity = null;

    private ActivityTracker() {
    }

    public static ActivityTracker getInstance() {
        if (instance == null)
            instance = new ActivityTracker();
        return instance;
    }

    public Activity getCurrentActivity() {
        return this.currentActivity;
    }

    public ObservableBoolean getForegroundState() {
        return foregroundState;
    }

    /**
     * Only lifecycle events that occur after registration are counted, so activities already
     * started at that point are not reflected in the count or the flag.
     */
    public void register(Application app) {
        app.registerActivityLifecycleCallbacks(this);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        this.currentActivity = activity;
        startedCount++;
        // Only the first started activity raises the flag, so observers see one change each time
        // the app enters the foreground.
        if (startedCount == 1)
            foregroundState.set(true);
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
        startedCount--;
        if (startedCount == 0)
            foregroundState.set(false);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
