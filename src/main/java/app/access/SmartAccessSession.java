/*
 * Keeps one identity client and the smart access and location SDK objects in static fields, built
 * from ConfigStore's SDK client, provider, environment and region settings. Sign-in runs through
 * loginWithOauth, whose login-required step supplies the client token. The resulting access token
 * logs in to the smart access SDK, which then polls data and hands the stored access points to
 * AccessDataUpdater. fetchAccessToken gives other callers an access token, fetching an id token
 * through SessionStateManager when the identity client asks for credentials, while
 * checkAuthentication passes the id token to the location SDK.
 */
package app.access;

import android.content.Context;
import android.util.Log;
import android.util.Pair;
import android.widget.Toast;

import identity.auth.AuthCallback;
import identity.auth.AuthTask;
import identity.auth.IdentityClient;
import identity.auth.Session;
import identity.auth.SubjectToken;

import callbacks.ResultCallback;

import java.util.Collections;
import java.util.List;

import app.main.AppUtils;
import app.main.SessionStateManager;

/**
 * Singleton object that handles interaction with the smart access SDKs
 * and keeps the SDK instances between activities.
 */
public class SmartAccessSession {
    private static final String TAG = "s0";
    /* SDK instance for interacting with the smart access web services */
    public static com.pelnetro.smartaccesssdk.SmartAccessSdk smartAccessSdk;
    /* Client for interacting with the authentication services */
    public static IdentityClient authManager;
    public static com.pelnetro.locationsdk.RenviniaLocationSdk locationSdk;
    private static SmartAccessSession instance;
    private Context context;

    private SmartAccessSession(Context context) {
        this.context = context;

        // The identity client is built before the two SDKs; both SDKs are configured with the SDK
        // environment and the Region setting, not CloudRegion.
        authManager = new IdentityClient(
                this.context,
                ConfigStore.getInstance(context).getSdkClientId(),
                ConfigStore.getInstance(context).getSdkProviderId(),
                ConfigStore.getInstance(context).getSdkEnvironment(),
                ConfigStore.getInstance(context).getRegion());


        smartAccessSdk = com.pelnetro.smartaccesssdk.SmartAccessSdk.getInstance(context);
        smartAccessSdk.getStateMonitor().setEnvironment(ConfigStore.getInstance(context).getSdkEnvironment(), ConfigStore.getInstance(context).getRegion());

        locationSdk = com.pelnetro.locationsdk.RenviniaLocationSdk.getInstance(context);
        locationSdk.environmentConfig.setEnvironment(ConfigStore.getInstance(context).getSdkEnvironment(), ConfigStore.getInstance(context).getRegion());

        // With a still-valid session, the location SDK gets a fresh id token right away instead of
        // waiting for a new sign-in.
        if (SessionStateManager.getInstance(context).isSessionValid()){
            checkAuthentication();
        }
    }

    /**
     * Only the first call's Context builds the session; later calls return it unchanged. Building
     * it also replaces the three static SDK and client fields.
     */
    public static SmartAccessSession getInstance(Context context) {
        if (instance == null) {
            instance = new SmartAccessSession(context);
        }
        return instance;
    }

    /**
     * Unlike getInstance, this always builds a new session, so settings saved into ConfigStore
     * since the last build take effect and the static fields are reassigned.
     */
    public static void reset(Context context){
        instance = new SmartAccessSession(context);
    }

    /**
     * Stores the token only when one was returned. The error half of the pair is ignored, and any
     * exception from storeToken is dropped.
     */
    private static void updateLocationToken(Pair<String, Exception> result){
        if (result.first != null) {
            try {
                locationSdk.tokenProvider.storeToken(result.first);
            } catch (Exception e) { }
        }
    }

    private void loginToSmartAccess(String idToken) {
        // On success this goes straight to pollAccess, which reloads permissions; on failure the
        // error text is shown as a short toast and nothing is polled.
        smartAccessSdk.getSessionManager().login(idToken, new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                Log.d(TAG,"loginToAcmeSA");
                pollAccess();
            }

            @Override
            public void onFailure(Throwable cause) {
                cause.printStackTrace();
                Toast.makeText(context, cause.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    public void loadPermissions() {
        // Reads the access point states from the SDK's settings store and passes the raw list on
        // unchanged.
        List permissions = smartAccessSdk.getSettingsStore().getAccessPointStates();
        Log.d(TAG,"getPermissions : " + permissions.size());
        AccessDataUpdater.addAccessPoints(permissions);
        // code 9: the home's list shows the stored access points again
        AppUtils.configService.setResultAndNotify(9, null);
    }


    /**
     * The callback receives a Pair of (access token, null) on success or (null, exception) on
     * failure.
     */
    public void fetchAccessToken(app.main.ResultCallback<Pair<String, Exception>> callback) {
        AuthCallback authCallback = new AuthCallback() {
            @Override
            public void onSuccess(Session userSession) {
                Log.d(TAG, "getAcmeAccessToken  SUCCESS: ");
                String accessToken = userSession.getAccessToken().getRawToken();
                callback.onResult(Pair.create(accessToken, null));
            }

            @Override
            public void onLoginRequired(AuthTask task) {
                Log.d(TAG,"getAcmeAccessToken  getAuthenticationDetails: ");
                // When the identity client asks for credentials, an id token is fetched
                // asynchronously and handed, with the pending task, to handleAuthDetails.
                SessionStateManager.getInstance(context).fetchIdToken(result -> handleAuthDetails(task, callback, result));
            }

            @Override
            public void onFailure(final Exception e) {
                Log.e(TAG,"getAcmeAccessToken  onFailure: ", e);
                callback.onResult(Pair.create(null, e));
            }

            private void handleAuthDetails(AuthTask task, app.main.ResultCallback<Pair<String, Exception>> callback, Pair<String, Exception> authDetails){
                // A fetched id token becomes the task's subject token and the task is executed. A
                // fetch error is reported to the caller first, and only the exact message "Need to
                // login again" also marks the session expired.
                if(authDetails.second == null) {
                    Log.d(TAG,"getAcmeAccessToken  getAuthenticationDetails RESPONSE received");
                    task.withCredentials(SubjectToken.create(authDetails.first));
                    task.execute();
                }
                else {
                    callback.onResult(Pair.create(null, authDetails.second));
                    if("Need to login again".equals(authDetails.second.getMessage())){
                        SessionStateManager.getInstance(context).markSessionExpired();
                    }
                }
            }
        };

        this.authManager.authenticate(authCallback);
    }

    public void checkAuthentication() {
        SessionStateManager.getInstance(this.context).fetchIdToken(SmartAccessSession::updateLocationToken);
    }

    /**
     * Authenticates with the given client token and, on success, logs in
     * to the smart access SDK with the returned access token.
     */
    public void loginWithOauth(final String clientToken) {
        Log.d(TAG,"loginToAcmeOauth");

        AuthCallback authCallback = new AuthCallback() {
            @Override
            public void onSuccess(Session userSession) {
                String accessToken = userSession.getAccessToken().getRawToken();
                loginToSmartAccess(accessToken);
            }

            @Override
            public void onLoginRequired(AuthTask task) {
                // Here the caller's client token, not a freshly fetched id token, answers the
                // credential request.
                task.withCredentials(SubjectToken.create(clientToken));
                task.execute();
            }

            @Override
            public void onFailure(final Exception e) {
                Log.d(TAG, String.valueOf(e.getLocalizedMessage()));
                // Failures are only logged and shown as a toast; nothing is reported back to the
                // caller.
                Toast.makeText(context, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                e.printStackTrace();
            }
        };

        this.authManager.authenticate(authCallback);
    }

    public void pollAccess(){
        // Polling needs a logged-in SDK session. A successful poll reloads the permissions, while
        // a failed poll is only logged and does not touch the list.
        if(this.smartAccessSdk.getSessionManager().isLoggedIn()){
            smartAccessSdk.getSyncManager().pollData(new ResultCallback<Void>() {
                @Override
                public void onSuccess(Void result) {
                    loadPermissions();
                }

                @Override
                public void onFailure(Throwable cause) {
                    Log.d(TAG, "Poll failed");
                    cause.printStackTrace();
                }
            });
        }
        else{
            // Without a logged-in session, an empty list goes to AccessDataUpdater in place of the
            // access points.
            AccessDataUpdater.addAccessPoints(Collections.emptyList());
        }
    }
}
