package com.renvinia.smartaccess.Activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.pelnetro.smartaccess.R;
import com.renvinia.smartaccess.Shared.CognitoConfig;
import com.rilixtech.widget.countrycodepicker.CountryCodePicker;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import app.access.ApiClient;
import app.access.ConfigStore;
import app.access.ResultNotifier;
import app.access.SmartAccessSession;
import app.main.ActivityTracker;
import app.main.AppUtils;
import app.main.SessionStateManager;
import app.session.SessionManager;
import standin.AndroidKeyStoreProvider;
import standin.BackendStandIn;
import standin.HostSettings;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper: runs the app from its launcher against the backend stand-in, as the start does.
 */
class AppRun implements AutoCloseable {

    /**
     * The app's Application, with the singletons and the in-memory Realm of an earlier test in the
     * same sandbox dropped before it starts (a device starts each process fresh).
     */
    public static class FreshApp extends CognitoConfig {
        @Override
        public void onCreate() {
            for (Class<?> c : new Class<?>[]{ConfigStore.class, SessionStateManager.class, ApiClient.class,
                    SmartAccessSession.class, ActivityTracker.class, SessionManager.class,
                    com.pelnetro.smartaccesssdk.SmartAccessSdk.class, com.pelnetro.locationsdk.RenviniaLocationSdk.class,
                    com.pelnetro.locationsdk.storage.RenviniaLocationDatabase.class}) {
                try {
                    Field f = c.getDeclaredField("instance");
                    f.setAccessible(true);
                    f.set(null, null);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
            AppUtils.configService = new ResultNotifier();
            try {
                // change listeners of the screens of an earlier test (the Realm stand-in is static)
                Field observed = io.realm.Realm.class.getDeclaredField("observed");
                observed.setAccessible(true);
                ((java.util.List<?>) observed.get(null)).clear();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            AndroidKeyStoreProvider.install();
            standin.AndroidHttp.install();
            io.realm.Realm.getDefaultInstance().executeTransaction(io.realm.Realm::deleteAll);
            super.onCreate();
        }
    }

    final BackendStandIn backend = BackendStandIn.start();
    final CognitoConfig app = (CognitoConfig) RuntimeEnvironment.getApplication();

    AppRun() {
        HostSettings.pointAt(app, backend.baseUrl());
    }

    /** Runs the main thread (and its clock) until the condition holds; fails after 30 s (a loaded CI machine is slow). */
    void until(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Starts the manifest's launcher activity and returns the screen it routes to. */
    <T extends Activity> T launch(Class<T> expected) {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        started.add(Robolectric.buildActivity(Splash.class, intent).setup());
        return next(expected);
    }

    /** Waits until an activity of the class is started, and starts it. */
    <T extends Activity> T next(Class<T> cls) {
        Intent[] found = new Intent[1];
        until(cls.getSimpleName() + " to start", () -> {
            for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
                if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) { // the camera's has none
                    found[0] = i;
                }
            }
            return found[0] != null;
        });
        if ((found[0].getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            // as Android does: the activities of the task end before the new one starts
            for (ActivityController<?> earlier : started) {
                earlier.pause().stop().destroy();
            }
            started.clear();
        }
        ActivityController<T> controller = Robolectric.buildActivity(cls, found[0]).setup();
        started.add(controller);
        return controller.get();
    }

    private final java.util.List<ActivityController<?>> started = new java.util.ArrayList<>();

    /** Enters an Indian national number on Login and presses its button. */
    static void enterPhone(Login login, String nationalNumber) {
        ((CountryCodePicker) login.findViewById(R.id.ccp)).setCountryForNameCode("IN");
        login.phoneInput.setText(nationalNumber);
        login.loginButtonLayout.performClick();
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Taps the screen's tab at the index, as a user does, once the tab strip shows it (it shows none while the pages load). */
    static boolean tapTab(Activity activity, int index) {
        com.google.android.material.tabs.TabLayout tabs = activity.findViewById(R.id.tabs);
        if (index < 0 || index >= tabs.getTabCount()) {
            return false;
        }
        if (tabs.getSelectedTabPosition() != index) {
            tabs.getTabAt(index).select();
        }
        return true;
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Taps the control as a user does: scrolled to, then it must be shown inside its window, enabled,
     * with a size and a word or an icon.
     */
    static void tap(View control) {
        settle(control);
        control.requestRectangleOnScreen(new android.graphics.Rect(0, 0, control.getWidth(), control.getHeight()), true);
        settle(control);
        int[] at = new int[2];
        control.getLocationInWindow(at);
        View window = control.getRootView();
        if (!drawn(control) || !control.isEnabled() || !control.getGlobalVisibleRect(new android.graphics.Rect()) || !shows(control)
                || at[0] + control.getWidth() <= 0 || at[0] >= window.getWidth() || at[1] + control.getHeight() <= 0 || at[1] >= window.getHeight()) {
            throw new AssertionError(control + " can't be seen or reached");
        }
        control.performClick();
    }

    /** Runs the screen's frames until the views that hold the control stop scrolling (a pager sliding to its page). */
    private static void settle(View control) {
        for (int frames = 0, moved = 1; moved > 0 && frames < 40; frames++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            moved = 0;
            for (Object v = control; v instanceof View; v = ((View) v).getParent()) {
                int x = ((View) v).getScrollX(), y = ((View) v).getScrollY();
                ((View) v).computeScroll();
                moved += Math.abs(x - ((View) v).getScrollX()) + Math.abs(y - ((View) v).getScrollY());
            }
        }
    }

    /** Drawn and touchable as Android has it: the view and each one above it visible or animated in. */
    private static boolean drawn(View view) {
        for (Object v = view; v instanceof View; v = ((View) v).getParent()) {
            if (((View) v).getVisibility() != View.VISIBLE && ((View) v).getAnimation() == null) {
                return false;
            }
        }
        return true;
    }

    /** A word or an icon shown in the view. */
    private static boolean shows(View view) {
        if (view.getVisibility() != View.VISIBLE && view.getAnimation() == null) {
            return false;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0
                || view instanceof android.widget.ImageView && ((android.widget.ImageView) view).getDrawable() != null
                || view instanceof android.widget.CompoundButton && ((android.widget.CompoundButton) view).getButtonDrawable() != null) {
            return true;
        }
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            if (shows(((android.view.ViewGroup) view).getChildAt(i))) {
                return true;
            }
        }
        return false;
    }

    /** The requests the backend got to paths that start with the prefix. */
    long calls(String pathPrefix) {
        return backend.requests().stream().filter(r -> r.path.startsWith(pathPrefix)).count();
    }

    private com.google.gson.JsonObject user(String phone) {
        for (com.google.gson.JsonElement u : backend.data().getAsJsonArray("users")) {
            if (u.getAsJsonObject().get("phone").getAsString().equals(phone)) {
                return u.getAsJsonObject();
            }
        }
        throw new IllegalArgumentException(phone);
    }

    /** Adds an organisation to the backend and makes the user a member of it as well. */
    void addMembership(String phone, int orgId, String name) {
        synchronized (backend) {
            com.google.gson.JsonObject organisation = new com.google.gson.JsonObject();
            organisation.addProperty("orgId", orgId);
            organisation.addProperty("name", name);
            backend.data().getAsJsonArray("organisations").add(organisation);
            com.google.gson.JsonArray ids = new com.google.gson.JsonArray();
            ids.add(user(phone).get("orgId"));
            ids.add(orgId);
            user(phone).add("orgIds", ids);
        }
    }

    /** Takes the user out of every organisation. */
    void removeMemberships(String phone) {
        synchronized (backend) {
            user(phone).addProperty("orgId", 0);
        }
    }

    @Override
    public void close() {
        backend.stop();
    }
}
