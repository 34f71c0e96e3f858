/*
 * Application subclass that, at process start, tags analytics and crash reports with the device's
 * ANDROID_ID, builds the Cognito user pool and caching credentials provider from ConfigStore
 * values, and sets up the default Realm database. initConfig creates the identity client and the
 * two SDK singletons and wires their token refresh to the app's session: the access SDK gets an
 * access token from IdentityClient.authenticate, and the location SDK gets an id token from
 * SessionStateManager. getIdTokenFromMemory reads the current user's id token straight from
 * Cognito's SharedPreferences cache, which the messaging service uses to decide whether anyone is
 * signed in. initUserPool rebuilds the pool, provider and config from new parameters.
 */
package com.renvinia.smartaccess.Shared;

import app.access.DatabaseMigration;
import app.access.ConfigStore;
import app.access.SmartAccessSession;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Log;
import android.util.Pair;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUser;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserPool;
import com.amazonaws.regions.Regions;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.pelnetro.locationsdk.RenviniaLocationSdk;
import com.pelnetro.smartaccesssdk.SmartAccessSdk;

import identity.auth.AuthCallback;
import identity.auth.AuthTask;
import identity.auth.IdentityClient;
import identity.auth.Session;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import callbacks.ResultCallback;
import callbacks.TokenRefresher;

import callback.Callback;

import app.main.ActivityTracker;
import app.main.AppUtils;
import app.main.SessionStateManager;

public class CognitoConfig extends Application {

    /**
     * Returns the instance stored in onCreate, so it is null until the Application's onCreate has
     * run.
     */
    public static synchronized CognitoConfig getInstance() {
        return instance;
    }

    /**
     * Static access to appConfig, used by the anonymous TokenRefresher through CognitoConfig.this.
     */
    static IdentityClient getAppConfig(CognitoConfig instance) {
        return instance.appConfig;
    }

    /**
     * A result pair with a non-null first value counts as success; for example (token, null) calls
     * onSuccess(token), while (null, error) casts second to Throwable and calls onFailure.
     */
    private static void notifyTokenResult(Callback<String> callback, Pair r) {
        if (r.first != null) {
            callback.onSuccess((String) r.first);
        } else {
            callback.onFailure((Throwable) r.second);
        }
    }

    /**
     * Refreshes currentUser from the pool on each call and returns the cached id token string, or
     * null when no pool exists or nothing is cached under the key.
     */
    public String getIdTokenFromMemory() {

        if (userPool != null) {
            currentUser = userPool.getCurrentUser();
            Log.d(TAG, "getIdTokenFromMemory: CognitoUser: " + currentUser.getUserId());

            SharedPreferences cache = getApplicationContext().getSharedPreferences(
                    "CognitoIdentityProviderCache", Context.MODE_PRIVATE
            );
            Log.i(CognitoConfig.class.getSimpleName(), "Cached keys");
            // Logs only the key names of the cache, not their values.
            for (String cacheKey : cache.getAll().keySet()) {
                Log.i(CognitoConfig.class.getSimpleName(), cacheKey);
            }

            // The key joins prefix, client id, user id and suffix; for client id c1 and user u1 it
            // is CognitoIdentityProvider.c1.u1.idToken.
            String lastAuthUser = cache.getString("CognitoIdentityProvider." + userPool.getClientId() + "." + currentUser.getUserId() + ".idToken", null);

            return lastAuthUser;
        } else {
            Log.d(TAG, "getIdTokenFromMemory: Null");
            return null;
        }
    }

    /**
     * Replaces pool, credentials provider and current user before initConfig runs, so later token
     * lookups use the new pool.
     */
    public CognitoUserPool initUserPool(
            String userPoolId,
            String identityPoolId,
            String userPoolClientId,
            String userPoolClientSecret,
            String appClientId,
            String region,
            String endpoint,
            String endpointPath
    ) {
        userPool = new CognitoUserPool(
                getApplicationContext(),
                userPoolId,
                userPoolClientId,
                AppUtils.COGNITO_CLIENT_SECRET,
                Regions.fromName(region)
        );

        // Regions.fromName throws IllegalArgumentException for a region name it does not know.
        credentialsProvider = new CognitoCachingCredentialsProvider(this, identityPoolId, Regions.fromName(region));

        currentUser = userPool.getCurrentUser();
        initConfig(userPoolClientSecret, appClientId, endpoint, endpointPath);
        return userPool;
    }

    /**
     * Both SDK fields must be set before initAuthCallbacks, which dereferences them; the session
     * is reset only after the callbacks are in place.
     */
    public void initConfig(String userPoolClientSecret, String appClientId, String endpoint, String endpointPath) {
        appConfig = new IdentityClient(getApplicationContext(), userPoolClientSecret, appClientId, endpoint, endpointPath);
        smartAccessSdk = SmartAccessSdk.getInstance(getApplicationContext());
        locationSdk = RenviniaLocationSdk.getInstance(getApplicationContext());
        initAuthCallbacks();
        SmartAccessSession.reset(getApplicationContext());
    }

    /*
     * Lets both SDKs obtain access tokens from the app's signed-in session.
     * */
    private void initAuthCallbacks() {
        // Each refresh builds a new AuthCallback: success yields the raw access token, and a
        // required login becomes a failure with IllegalStateException, so the SDK is told to fail
        // rather than being shown a sign-in.
        smartAccessSdk.getSessionManager().setTokenRefresher(new TokenRefresher() {
            @Override
            public void refresh(final ResultCallback<String> callback) {
                AuthCallback authCallback = new AuthCallback() {
                    @Override
                    public void onSuccess(Session session) {
                        String token = session.getAccessToken().getRawToken();
                        callback.onSuccess(token);
                    }

                    @Override
                    public void onLoginRequired(AuthTask authTask) {
                        callback.onFailure(new IllegalStateException("Login required"));
                    }

                    @Override
                    public void onFailure(Exception e) {
                        callback.onFailure(e);
                    }
                };
                getAppConfig(CognitoConfig.this).authenticate(authCallback);
            }
        });

        // The location SDK's refresh goes through fetchTokenAsync, which supplies an id token
        // instead of the access token given to the other SDK.
        locationSdk.tokenProvider.setRefreshHandler(callback -> fetchTokenAsync(callback));
    }

    /**
     * Adapts SessionStateManager's pair result into the Callback the location SDK expects.
     */
    private void fetchTokenAsync(Callback<String> callback) {
        SessionStateManager.getInstance(getApplicationContext())
                .fetchIdToken(r -> notifyTokenResult(callback, r));
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The same ANDROID_ID tags both analytics and crash reports for this device.
        FirebaseAnalytics.getInstance(this).setUserId(Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
        FirebaseCrashlytics.getInstance().setUserId(Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));

        instance = this;

        // Built from the stored ConfigStore values, so a pool exists from process start even
        // before initUserPool is ever called.
        userPool = new CognitoUserPool(
                getApplicationContext(),
                ConfigStore.getInstance(getApplicationContext()).getUserPoolId(),
                ConfigStore.getInstance(getApplicationContext()).getAppClientId(),
                AppUtils.COGNITO_CLIENT_SECRET,
                Regions.fromName(ConfigStore.getInstance(getApplicationContext()).getCloudRegion())
        );

        credentialsProvider = new CognitoCachingCredentialsProvider(this, ConfigStore.getInstance(getApplicationContext()).getIdentityPoolId(), Regions.fromName(ConfigStore.getInstance(getApplicationContext()).getCloudRegion()));
        // The four ConfigStore values fill initConfig's parameters in order.
        initConfig(
                ConfigStore.getInstance(getApplicationContext()).getSdkClientId(),
                ConfigStore.getInstance(getApplicationContext()).getSdkProviderId(),
                ConfigStore.getInstance(getApplicationContext()).getSdkEnvironment(),
                ConfigStore.getInstance(getApplicationContext()).getRegion()
        );

        currentUser = userPool.getCurrentUser();
        Realm.init(this);
        // The messaging service's Realm.getDefaultInstance depends on this configuration; raising
        // schemaVersion requires a matching step in DatabaseMigration to upgrade existing files.
        Realm.setDefaultConfiguration(
                new RealmConfiguration.Builder()
                        .name("com.pelnetro.smartaccess3")
                        .schemaVersion(13L)
                        .migration(new DatabaseMigration())
                        .allowWritesOnUiThread(true)
                        .build()
        );
        ActivityTracker.getInstance().register(this);
        // Session observation is switched on last, after Realm and the SDKs are configured.
        SessionStateManager.getInstance(this).setObserving(true);
    }

    private static CognitoConfig instance;
    static final String TAG = CognitoConfig.class.getSimpleName();

    /**
     * Public so other classes can reach it; the messaging service passes it to endpoint
     * registration.
     */
    public CognitoCachingCredentialsProvider credentialsProvider;
    public CognitoUserPool userPool;
    public CognitoUser currentUser;
    private IdentityClient appConfig;
    private SmartAccessSdk smartAccessSdk;

    private RenviniaLocationSdk locationSdk;
}
