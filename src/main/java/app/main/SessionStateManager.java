/*
 * Tracks the session status as an int stored in the default shared preferences (1 valid, 2
 * invalidated, 4 expired, 8 logged out) and reacts when it changes. Each mark method writes a
 * status, then refreshSessionStatus reloads it, stops the access service when the status is not 1,
 * and checks for expiry while observing is on. An invalidated or expired status shows a dialog on
 * the current activity, posted to the main thread. Dismissing that dialog marks the user logged
 * out, posts a logout request and restarts at Splash; the logout response signs the user out and,
 * a second later, wipes the local database, preferences, messaging token and user configuration.
 */
package app.main;

import app.access.ApiClient;
import app.access.ApiResult;
import app.access.ConfigStore;
import app.access.SmartAccessSession;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.util.Pair;

import androidx.appcompat.app.AlertDialog;
import androidx.databinding.Observable;

import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoDevice;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserSession;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.AuthenticationContinuation;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.ChallengeContinuation;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.MultiFactorAuthenticationContinuation;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.AuthenticationHandler;
import com.google.firebase.messaging.FirebaseMessaging;
import com.renvinia.smartaccess.Activities.Splash;
import com.renvinia.smartaccess.Shared.CognitoConfig;

import io.realm.Realm;

import org.json.JSONException;
import org.json.JSONObject;

public class SessionStateManager {

    private static SessionStateManager instance;
    /**
     * When this key is missing, the status defaults to 1 if an ID token is held in memory and to 8
     * otherwise.
     */
    private final String statusKey = "LOGIN_STATE_MANAGER_CURRENT_SESSION_STATUS";

    private int sessionStatus;
    private Context context;
    /**
     * Runs each time the foreground flag changes, so a pending expiry is shown once the app comes
     * back to the foreground.
     */
    private Observable.OnPropertyChangedCallback sessionListener = new Observable.OnPropertyChangedCallback() {
        @Override
        public void onPropertyChanged(Observable sender, int propertyId) {
            checkSessionExpiry();
        }
    };
    private boolean observing;
    private AlertDialog sessionDialog;
    private Activity sessionDialogActivity;


    private SessionStateManager(Context context) {
        // Only the application context is kept, so the singleton never holds on to an activity.
        this.context = context.getApplicationContext();
        this.sessionStatus = PreferenceManager.getDefaultSharedPreferences(context).getInt(statusKey, hasSessionConfig() ? 1 : 8);
    }

    private boolean hasSessionConfig() {
        return ((CognitoConfig)this.context.getApplicationContext()).getIdTokenFromMemory() != null;
    }

    private void checkSessionExpiry() {
        // Mask 6 matches only statuses 2 and 4. A dialog is scheduled only while an activity is
        // started; otherwise the next foreground change tries again.
        if ((this.sessionStatus & 6) != 0 && ActivityTracker.getInstance().getForegroundState().get()) {
            scheduleSessionDialog();
        }
    }

    public static SessionStateManager getInstance(Context context) {
        if (instance == null)
            instance = new SessionStateManager(context);
        return instance;
    }

    private static void wipeRealm(Realm realm) {
        realm.deleteAll();
    }

    private void clearLocalData() {
        SmartAccessSession.smartAccessSdk.getSessionManager().logout();
        SmartAccessSession.authManager.signOut();

        Realm realm = Realm.getDefaultInstance();
        // deleteAll has to run inside a write transaction, and the instance is closed afterwards
        // to balance getDefaultInstance.
        realm.executeTransaction(SessionStateManager::wipeRealm);
        realm.close();

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this.context).edit();
        // Clears every default preference, the status key included, so the next load falls back to
        // the default based on the ID token.
        editor.clear();
        editor.apply();
        FirebaseMessaging.getInstance().deleteToken();
        ConfigStore.getInstance(this.context).setTodayDate(""); // the day's door states went with Realm
        clearUserConfig();
    }

    private void onLogoutResponse(ApiResult result) {
        ((CognitoConfig) this.context.getApplicationContext()).currentUser.signOut();
        // Local data is cleared on the main thread one second after the response arrives; the
        // result itself is not inspected.
        new Handler(Looper.getMainLooper()).postDelayed(this::clearLocalData, 1000);
    }

    /**
     * Any dismissal ends the session. Status 8 is stored first, so any later expiry or
     * invalidation mark is ignored.
     */
    private void onSessionDialogDismissed(DialogInterface dialogInterface) {
        markLoggedOut();
        logoutRemote();
        navigateToSplash();
    }

    private void showSessionExpiredDialog() {
        // Does nothing if the status has left 2 and 4 since scheduling, or if a dialog is already
        // showing on an activity that still exists. A dialog whose activity was destroyed is
        // replaced.
        if ((this.sessionStatus & 6) == 0 || (this.sessionDialog != null && this.sessionDialog.isShowing() && !this.sessionDialogActivity.isDestroyed())) return;
        String message = "";
        String title = "";
        // Any other status returns above, which can happen if the status changed after the dialog
        // was posted.
        if (this.sessionStatus == 2) {
            title = "Session invalidated!";
            message = "Your session on this device has been invalidated. Please login again.";
        } else if (this.sessionStatus == 4) {
            title = "Session expired!";
            message = "Your current session has expired. Please login again.";
        }

        Log.d(SessionStateManager.class.getSimpleName(), "session expired...");
        // Uses the most recently started activity; checkSessionExpiry had confirmed the app was in
        // the foreground when this was scheduled.
        this.sessionDialogActivity = ActivityTracker.getInstance().getCurrentActivity();
        this.sessionDialog = new AlertDialog.Builder(this.sessionDialogActivity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .setOnDismissListener(this::onSessionDialogDismissed)
                .show();
        Log.d(SessionStateManager.class.getSimpleName(), "session expired shown...");
    }

    private void scheduleSessionDialog() {
        // Posting to the main looper lets checks from any thread show the dialog; only one dialog
        // is shown at a time.
        new Handler(Looper.getMainLooper()).post(this::showSessionExpiredDialog);
    }

    /**
     * Clears the separate userConfigurationData preferences file, which clearing the default
     * preferences leaves untouched.
     */
    public void clearUserConfig() {
        SharedPreferences storage = this.context.getSharedPreferences("userConfigurationData", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = storage.edit();
        edit.clear();
        edit.apply();
    }

    /**
     * Calls back with a token and a null error on success, or with a null token and an error when
     * a new login is needed or the fetch fails. The MFA and challenge handlers are empty, so the
     * callback is not called in those cases.
     */
    public void fetchIdToken(ResultCallback<Pair<String, Exception>> callback) {
        AuthenticationHandler authenticationHandler = new AuthenticationHandler() {
            @Override
            public void onSuccess(CognitoUserSession userSession, CognitoDevice newDevice) {

                callback.onResult(Pair.create(userSession.getIdToken().getJWTToken(), null));
                Log.i("from getsession", "idtoken updated");
            }

            @Override
            public void getAuthenticationDetails(AuthenticationContinuation authenticationContinuation, String userId) {
                // The continuation is never continued; the caller gets an error and a fresh login
                // is required instead.
                callback.onResult(Pair.create(null, new Exception("Need to login again")));
                Log.i("from getsession", "getAuthenticationDetails");

            }

            @Override
            public void getMFACode(MultiFactorAuthenticationContinuation continuation) {

            }

            @Override
            public void authenticationChallenge(ChallengeContinuation continuation) {
            }

            @Override
            public void onFailure(Exception exception) {
                callback.onResult(Pair.create(null, exception));
                Log.e("from getsession", "failure" + exception);
                exception.printStackTrace();
            }
        };
        ((CognitoConfig) this.context.getApplicationContext()).currentUser.getSessionInBackground(authenticationHandler);
    }

    /**
     * Adding the callback and then checking right away covers a status that was set before
     * observing began. Turning observing off removes the callback and leaves the status as it is.
     */
    public void setObserving(boolean observing) {
        this.observing = observing;
        if (observing) {
            ActivityTracker.getInstance().getForegroundState().addOnPropertyChangedCallback(this.sessionListener);
            checkSessionExpiry();
        } else {
            ActivityTracker.getInstance().getForegroundState().removeOnPropertyChangedCallback(this.sessionListener);
        }
    }

    public boolean isSessionActive() {
        // Any status except 8 counts as active, expired and invalidated included.
        return sessionStatus != 8;
    }

    public boolean isSessionValid() {
        return sessionStatus == 1;
    }

    public void navigateToSplash() {
        Intent homeIntent = new Intent(this.context, Splash.class);
        // NEW_TASK is required to start an activity from the application context, and CLEAR_TASK
        // leaves Splash as the only activity in the task.
        homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        this.context.startActivity(homeIntent);
    }

    public void logoutRemote() {
        String logoutUrl = ConfigStore.getInstance(this.context).getBaseApiUrl() + "/userManagement/v1/app/activity";
        JSONObject logoutData = new JSONObject();
        try {
            // Identifies the device by its ANDROID_ID; a JSONException is only logged, and the
            // request is sent anyway.
            logoutData.put("deviceUUID", Settings.Secure.getString(this.context.getContentResolver(), Settings.Secure.ANDROID_ID));
            logoutData.put("activity", "logout");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ApiClient.getInstance(this.context).postJson(logoutUrl, logoutData, this::onLogoutResponse);
    }

    public void refreshSessionStatus() {
        this.sessionStatus = PreferenceManager.getDefaultSharedPreferences(this.context).getInt(statusKey, hasSessionConfig() ? 1 : 8);
        // Any status other than 1, including 8, stops the access service.
        if (this.sessionStatus != 1)
            SmartAccessSession.smartAccessSdk.getAccessService().stop();
        // While observing is off, no dialog is scheduled here; it is shown once setObserving(true)
        // runs its own check.
        if (this.observing)
            checkSessionExpiry();
    }

    public void markLoggedIn() {
        // apply writes to disk in the background, but the in-memory preferences change at once, so
        // the reload in refreshSessionStatus reads the new value.
        PreferenceManager.getDefaultSharedPreferences(this.context).edit().putInt(statusKey, 1).apply();
        refreshSessionStatus();
    }

    public void markLoggedOut() {
        PreferenceManager.getDefaultSharedPreferences(this.context).edit().putInt(statusKey, 8).apply();
        refreshSessionStatus();
    }

    /**
     * Status 4 leads to the "Session expired" dialog once observing is on and the app is in the
     * foreground.
     */
    public void markSessionExpired() {
        if (this.sessionStatus == 8) return; // already logged out: no dialog again
        PreferenceManager.getDefaultSharedPreferences(this.context).edit().putInt(statusKey, 4).apply();
        refreshSessionStatus();
    }

    /**
     * Status 2 leads to the "Session invalidated" dialog under the same conditions.
     */
    public void markSessionInvalidated() {
        if (this.sessionStatus == 8) return; // already logged out: no dialog again
        PreferenceManager.getDefaultSharedPreferences(this.context).edit().putInt(statusKey, 2).apply();
        refreshSessionStatus();
    }
}
