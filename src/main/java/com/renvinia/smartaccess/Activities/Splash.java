/*
 * Decides where to send the user at launch, after a delay posted from onCreate. If the session is
 * active but invalid, routeToPage stays put. With no in-memory ID token or no active session it
 * goes to Login. If a User row is already stored it goes straight to Main. Otherwise it starts a
 * chain of asynchronous steps: push token, user profile, device-info post, organisations. Each
 * callback starts the next and carries the push token and profile result forward, and dbObject
 * gathers the profile and organisations before they are saved. A failure at any step shows a
 * snackbar, signs out, marks the session logged out and reruns routeToPage after the same delay.
 */
package com.renvinia.smartaccess.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.messaging.FirebaseMessaging;
import com.pelnetro.smartaccess.R;
import com.renvinia.smartaccess.Shared.CognitoConfig;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.google.android.gms.tasks.Task;

import app.access.AccessDataUpdater;
import app.access.ApiClient;
import app.access.ApiResult;
import app.access.ConfigStore;
import app.access.PushEndpointRegistrar;
import app.access.SmartAccessSession;
import app.main.AppUtils;
import app.main.SessionStateManager;
import app.model.User;
import app.main.SnackbarFactory;
import com.pelnetro.smartaccesssdk.SmartAccessSdk;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.util.Pair;
import io.realm.Realm;

public class Splash extends AppCompatActivity {

    private static final String TAG = "Splash";
    /**
     * Delay in milliseconds before routeToPage, used both at first launch and after each error.
     */
    private int splashDelay = 1000;
    private Handler handler;
    /**
     * Built up across callbacks: onDeviceInfoResponse adds user, then onOrganisationsResponse adds
     * organisations and saves it.
     */
    private JSONObject dbObject;
    private int requestCode = 2021001;

    public Splash() {
        handler = new Handler();
        dbObject = new JSONObject();
    }

    /**
     * Static, so the thread started in onOrganisationsResponse captures only the registrar.
     */
    private static void runInBackground(PushEndpointRegistrar registrar) {
        registrar.checkEndpointRegistration();
    }

    /**
     * Last step of the chain. If message.organisations is missing, getJSONArray throws and the
     * error path runs.
     */
    private void onOrganisationsResponse(String token, ApiResult result) {
        if (result.isSuccess()) {
            Log.d(TAG, "routeToPage: OrganisationData: " + result.getJson().toString());
            try {
                JSONObject responseJson = result.getJson().getJSONObject("message");
                Log.i(TAG, "Response message:" + responseJson);
                JSONArray organisations = responseJson.getJSONArray("organisations");
                SmartAccessSession session = SmartAccessSession.getInstance(getApplicationContext());
                session.checkAuthentication();

                // OAuth login with the in-memory ID token happens only with at least one
                // organisation; with none, the data is still saved and Main still opens.
                if(organisations.length()>0)
                {
                    SmartAccessSession.getInstance(getApplicationContext()).loginWithOauth(((CognitoConfig)getApplicationContext()).getIdTokenFromMemory());
                }


                dbObject.put("organisations", organisations);
                Log.d(TAG, "dbObject : " + dbObject.toString());
                AccessDataUpdater.saveUserOrganisations(getApplicationContext(), dbObject);

                PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putString("EXTRA_CLOUD_APP_VERSION", "5.7.4-7ffd340").apply();

                PushEndpointRegistrar registrar = new PushEndpointRegistrar(getApplicationContext(), ConfigStore.getInstance(getApplicationContext()).getAndroidSnsClient(), token, ((CognitoConfig) getApplicationContext()).credentialsProvider);
                // Endpoint registration runs on its own thread, so navigation to Main does not
                // wait for it.
                new Thread(() -> runInBackground(registrar)).start();
                Intent intent = new Intent(Splash.this, Main.class);
                // Finishing right after starting Main keeps Splash off the back stack.
                Splash.this.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                Splash.this.finish();

            } catch (JSONException e) {
                e.printStackTrace();
                showError(e);
            }
        } else {
            // A null body is reported as no internet; otherwise the server's message field is
            // shown.
            Exception ex = result.getJson() == null ? new Exception(getString(R.string.no_internet_message)) : new Exception(result.getJson().optString("message"));
            showError(ex);
        }
    }

    /**
     * userApiResult is the profile response from the previous step; its message.profile is read
     * only here, after the device-info post succeeded.
     */
    private void onDeviceInfoResponse(ApiResult userApiResult, String token, ApiResult result) {
        if (result.isSuccess()) {
            try {
                // Stores device info rebuilt by the same helper that produced the request body.
                ConfigStore.getInstance(getApplicationContext()).setMobileInfoData(AppUtils.buildDeviceInfo(getApplicationContext()));
                SmartAccessSession.reset(getApplicationContext());

                JSONObject responseJson = userApiResult.getJson().getJSONObject("message");
                Log.i(TAG, "Response message:" + responseJson);
                dbObject.put("user", responseJson.get("profile"));
                Splash splash = Splash.this;
                ApiClient.getInstance(getApplicationContext()).getUrl(ConfigStore.getInstance(getApplicationContext()).getBaseApiUrl()+"/organisationManagement/v3/organisations", orgApiResult -> {
                    splash.onOrganisationsResponse(token, orgApiResult);
                });
            } catch (JSONException e) {
                showError(e);
            }
        }
        else {
            Exception ex;
            if (result.getJson() == null) {
                Log.i(TAG, "routeToPage SPLASH PAGE BOTTOM 2 @&&&&&&&&&& #######: " );
                ex = new Exception(getString(R.string.no_internet_message));
            } else {
                Log.i(TAG, "routeToPage SPLASH PAGE BOTTOM 3 @@@@@@@@@@@@: " );
                ex = new Exception(result.getJson().optString("message"));
            }
            showError(ex);
        }
    }

    /**
     * The profile result is not parsed here; it is passed unchanged into the device-info callback.
     */
    private void onUserDataResponse(String token, ApiResult result) {
        if (result.isSuccess()) {
            Log.d(TAG, "routeToPage: UserData: " + result.getJson().toString());
            String url = ConfigStore.getInstance(getApplicationContext()).getBaseApiUrl()+"/userManagement/v1/app/device/info";
            Splash splash = Splash.this;
            ApiClient.getInstance(getApplicationContext()).postJson(url, AppUtils.buildDeviceInfo(getApplicationContext()), deviceInfoApiResult -> {
                splash.onDeviceInfoResponse(result, token, deviceInfoApiResult);
            });
        } else {
            Exception ex = result.getJson() == null ? new Exception(getString(R.string.no_internet_message)) : new Exception(result.getJson().optString("message"));
            showError(ex);
        }
    }

    /**
     * Runs on the thread started by onTokenReceived. The token may be null and is carried through
     * to the push registrar.
     */
    private void fetchUserProfile(String token) {
        try {
            String url = ConfigStore.getInstance(getApplicationContext()).getBaseApiUrl()+"/v2/organisationManagement/users/profile";
            Splash splash = Splash.this;
            ApiClient.getInstance(getApplicationContext()).getUrl(url, result -> {
                splash.onUserDataResponse(token, result);
            });
        } catch (Exception e) {
            e.printStackTrace();
            showError(e);
        }
    }

    /**
     * A failed token task still continues the chain, with a null token.
     */
    private void onTokenReceived(Task<String> task) {
        Log.i("Current Token", "Task Done");
        final String currentToken = task.isSuccessful() ? task.getResult() : null;
        Splash splash = Splash.this;
        new Thread(() -> {
            splash.fetchUserProfile(currentToken);
        }).start();
    }

    /**
     * After the snackbar and sign-out, routeToPage is scheduled again after splashDelay, so the
     * route is decided afresh from the logged-out state.
     */
    private void showError(Exception e) {
        findViewById(R.id.main);
        Log.d(TAG, "alert, error:" + e.getMessage());
        new SnackbarFactory().createWarningSnackbar(this, findViewById(R.id.main), "Error:" + e.getMessage()).show();
        ((CognitoConfig) getApplicationContext()).currentUser.signOut();
        SessionStateManager.getInstance(this).markLoggedOut();
        handler.postDelayed(this::routeToPage, splashDelay);

    }

    /**
     * going to next activity based on the presence of token.
     * if token is present, take to Main, else Login
     */
    public void routeToPage() {


        String idToken = ((CognitoConfig) getApplicationContext()).getIdTokenFromMemory();
        Log.d(TAG,"aws token present: " + (idToken != null));

        // An active but invalid session returns without navigating or finishing, leaving Splash on
        // screen.
        if(SessionStateManager.getInstance(this).isSessionActive() && ! SessionStateManager.getInstance(this).isSessionValid())
            return;

        if(idToken != null && SessionStateManager.getInstance(this).isSessionActive()) {

            Map<String, String> logins = new HashMap<>();
            // Registers the ID token with the credentials provider under a key built from the
            // cloud region and the user pool id.
            logins.put("cognito-idp." + ConfigStore.getInstance(getApplicationContext()).getCloudRegion()+".amazonaws.com/" + ConfigStore.getInstance(getApplicationContext()).getUserPoolId(), idToken);
            ((CognitoConfig) getApplicationContext()).credentialsProvider.setLogins(logins);
            Log.i(TAG,"isINstance initialised:"+String.valueOf(SmartAccessSdk.getInstance(getApplicationContext())!=null));
            Realm realm = Realm.getDefaultInstance();
            // first(null) returns null instead of throwing on an empty table. An empty table
            // starts the fetch chain; a stored user skips it.
            User userdata = realm.where(User.class).findAll().first(null);
            realm.close();
            if(userdata == null) {
                findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
                Splash splash = Splash.this;
                FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
                    splash.onTokenReceived(task);
                });
                // Returns before finish, so Splash stays up with its progress bar; the chain later
                // finishes it or reroutes through showError.
                return;
            }
            else{
                SmartAccessSession.reset(getApplicationContext());
                Intent intent = new Intent(this, Main.class);
                startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            }

        } else {
            // making sure user is logged out
            if (((CognitoConfig) getApplicationContext()).currentUser != null) {
                ((CognitoConfig) getApplicationContext()).currentUser.signOut();
            }

            Intent intent = new Intent(this, Login.class);
            // Shared-element transition for the logo and gradient views, using the transition
            // names given here.
            ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(this, Pair.create(findViewById(R.id.logo), "logo"), Pair.create(findViewById(R.id.gradient), "gradient"));
            startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP), options.toBundle());

        }
        // Reached after either navigation, so Splash is closed whether Main or Login opened.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        findViewById(R.id.progressBar).setVisibility(View.GONE);
        AppUtils.loadTypefaces(this);

        handler.postDelayed(this::routeToPage, splashDelay);

        Log.d(TAG,"345onCreate: Called");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Typefaces are loaded on every resume as well as in onCreate.
        AppUtils.loadTypefaces(this);
    }

}
