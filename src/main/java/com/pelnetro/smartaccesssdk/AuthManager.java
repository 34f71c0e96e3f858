/*
 * Logs the app in with an API key and exposes the stored login state. Login is two chained POSTs
 * through ApiBackend: the registration body goes to the mobile information URL and returns a
 * mobileId, then the key registration for that mobileId goes to the attach-public-key URL. Only
 * after both succeed are the mobileId, the key used as token and the mobile info saved, a sync
 * started and polling scheduled; until then isLoggedIn stays false. Every result reaches the
 * ResultCallback through the main looper.
 */
package com.pelnetro.smartaccesssdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.pelnetro.smartaccesssdk.errors.ErrorCodes;
import com.pelnetro.smartaccesssdk.errors.RenviniaACServiceException;

import app.accessconfig.KeyRegistration;
import app.accessconfig.RegistrationRequest;

import api.AuthApi;

import callbacks.ResultCallback;
import callbacks.TokenRefresher;
import com.pelnetro.smartaccesssdk.broadcast.PollingJobService;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

final class AuthManager implements AuthApi {

    private TokenStorage tokenStorage;
    private SdkDataStore sdkDataStore;
    private ApiBackend apiBackend;
    private Context context;
    private SmartAccessSdk.Components components;

    AuthManager(Context context, SdkDataStore sdkDataStore, TokenStorage tokenStorage, ApiBackend apiBackend,SmartAccessSdk.Components components) {


        this.tokenStorage = tokenStorage;
        this.sdkDataStore = sdkDataStore;
        this.apiBackend = apiBackend;
        this.context = context;
        this.components = components;


        // getPublicKeyPem is called on its own thread and its result discarded, so the constructor
        // does not wait on the key store.
        new Thread(() -> prepareContext(context)).start();
    }

    private static void prepareContext(Context context) {

        KeyStoreHelper.getPublicKeyPem(context);

    }

    /**
     * Throws RenviniaACServiceException NOT_LOGGED_IN when no token is stored.
     */
    public int getMobileId() {

        if (isLoggedIn() == true) {

            return sdkDataStore.getMobileId();

        }

        RenviniaACServiceException ex = new RenviniaACServiceException(ErrorCodes.NOT_LOGGED_IN, "Not logged in yet", null);

        try {

            JSONObject errorInfo = new JSONObject();
            errorInfo.put("version", 2);
            errorInfo.put("additionalInfo", "Not logged in yet");
            errorInfo.put("method", "getMobileId");

            errorInfo.put("error", ex.toJson());
            errorInfo.put("deviceSerialNumber", "");

        } catch (JSONException e) {

        }

        throw ex;

    }

    @Override
    public String getSubject() {

        if (isLoggedIn() == true) {


            return tokenStorage.getStoredSubject();


        }

        RenviniaACServiceException ex = new RenviniaACServiceException(ErrorCodes.NOT_LOGGED_IN, "Not logged in yet", null);

        try {

            JSONObject errorInfo = new JSONObject();
            errorInfo.put("version", 2);
            errorInfo.put("additionalInfo", "Not logged in yet");
            errorInfo.put("method", "getSub");

            errorInfo.put("error", ex.toJson());
            errorInfo.put("deviceSerialNumber", "");

        } catch (JSONException e) {

        }

        throw ex;

    }

    @Override
    public boolean isLoggedIn() {

        // Logged in means only that TokenStorage holds a token; the token itself is not checked
        // here.
        return tokenStorage.hasToken();
    }

    @Override
    public void logout() {

        JSONObject logData = new JSONObject(new HashMap<String,String>() {{
            put("method","logout");
        }});
        // Records the logout with the device client before the token and SDK data are cleared.
        components.deviceClient.sendAsyncRecord("info","credential",1,logData);
        clearCredentials();
    }

    @Override
    public void login(String apiKey, ResultCallback<Void> resultCallback) {


        // if already logged in, then we can make the connection with re-login otherwise go ahead and login
        if (isLoggedIn() == true) {

            // Relogin runs on a new thread because reloginThenFetch sleeps; a first login sends
            // its request from the caller's thread.
            new Thread(() -> reloginThenFetch(apiKey, resultCallback)).start();

        } else {

            requestToken(apiKey,resultCallback);

        }

    }

    private void reloginThenFetch(String apiKey,ResultCallback<Void> callback) {

        try {
            JSONObject logData = new JSONObject(new ReloginRequest(this));


            components.deviceClient.sendAsyncRecord("warning","credential",1,logData);

            // Waits 200 ms after queuing the relogin record before the credentials are cleared. If
            // interrupted, the stack trace is printed and the callback is never called.
            Thread.sleep(200);

            // Clearing first means that if the new login fails the app is left logged out, not on
            // the old token.
            clearCredentials();

            requestToken(apiKey, callback);

        } catch (InterruptedException e) {

            e.printStackTrace();
        }


    }

    private void clearCredentials() {

        tokenStorage.clearToken();
        sdkDataStore.saveSdkDataUpdate(null);

    }

    private void requestToken(String apiKey,ResultCallback<Void> callback) {

        // A key rejected by TokenStorage never reaches the network; the failure is an
        // IllegalArgumentException delivered on the main thread.
        if (!tokenStorage.isValidToken(apiKey)) {

            new Handler(Looper.getMainLooper()).post(() -> notifyInvalidToken(callback));
            return;

        }

        try {

            JSONObject params = new JSONObject(buildLoginBody());

            final AuthManager that = this;

            // The API key is sent as the Authorization value and 1 is the POST code; the response
            // arrives on the ApiBackend handler thread.
            this.apiBackend.sendWithLogging(1, ApiUrls.mobileInformationUrl(), params, apiKey, tokenResult -> that.handleTokenResponse(apiKey,callback, tokenResult));

        } catch (JSONException e) {

            // A JSONException here means the Gson string from buildLoginBody could not be parsed.
            new Handler(Looper.getMainLooper()).post(() -> notifyJsonError(callback,e));

        }

    }

    private void handleTokenResponse(final String token,final ResultCallback<Void> callback,ApiResult tokenResult)
    {

        if (tokenResult.isSuccessful()) {

            try {
                // Expects a body like {"message":{"mobileId":42}}; a missing message or mobileId
                // throws and is reported as a parse error.
                int mobileId = tokenResult.getResponse().getJSONObject("message").getInt("mobileId");

                JSONObject params = new JSONObject(buildMobileBody(mobileId));

                final AuthManager that = this;

                apiBackend.sendWithLogging(1, ApiUrls.attachPublicKeyUrl(), params, token, mobileResult -> that.handleMobileIdResult(mobileId, token, callback, mobileResult));

            } catch (JSONException e) {

                new Handler(Looper.getMainLooper()).post(() -> notifyParseError(callback,e));
                return;


            }


        } else {

            // A failed first call ends the flow with the ApiResult's error; the key registration
            // is not sent.
            new Handler(Looper.getMainLooper()).post(() -> notifyFailure(callback,tokenResult));

            return;

        }


    }

    private void handleMobileIdResult(int mobileId,String token,final ResultCallback<Void> callback,ApiResult mobileResult)
    {

        if (mobileResult.isSuccessful()) {

            // Saves happen only here, so a failure at either step leaves no mobileId or token
            // stored.
            sdkDataStore.saveMobileId(mobileId);
            tokenStorage.saveToken(token);
            // The mobile info is rebuilt from the current context, not taken from the body sent in
            // requestToken.
            sdkDataStore.saveMobileInfo(buildLoginBody());
            // The sync's outcome is ignored and does not hold back the success callback.
            components.syncManager.sync(new NoOpCallback(this));
            PollingJobService.schedule(context);

            new Handler(Looper.getMainLooper()).post(()-> notifySuccess(callback));
        } else {

            new Handler(Looper.getMainLooper()).post(()-> notifyFailure(callback,mobileResult));

        }


    }

    private static void notifyInvalidToken(ResultCallback<Void> callback) {

        callback.onFailure(new IllegalArgumentException("Invalid Access Token"));
    }

    private static void notifySuccess(final ResultCallback<Void> callback) {

        callback.onSuccess(null);

    }


    private static void notifyFailure(ResultCallback<Void> callback,ApiResult result) {

        callback.onFailure(result.getError());

    }
    private static void notifyParseError(ResultCallback<Void> callback,JSONException e) {

        callback.onFailure(e);
    }
    private static void notifyJsonError(ResultCallback<Void> callback,JSONException e) {

        callback.onFailure(e);

    }

    @Override
    public void setTokenRefresher(TokenRefresher refresher) {

        tokenStorage.setTokenRefresher(refresher);

    }

    /**
     * Gson-serialized RegistrationRequest built from the key pair id, the device's ANDROID_ID
     * setting and the context; used both as the request body and as the saved mobile info.
     */
    String buildLoginBody() {


        RegistrationRequest request = new RegistrationRequest(KeyStoreHelper.getKeyPairId(context),android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID), context);

        Gson mapper =new Gson();

        return mapper.toJson(request);


    }

    String buildMobileBody(int mobileId) {

        // Gson-serialized KeyRegistration carrying the key pair id, public key PEM, cipher
        // transformation and the mobileId from the first call.
        KeyRegistration keyReg = new KeyRegistration(KeyStoreHelper.getKeyPairId(context), KeyStoreHelper.getPublicKeyPem(context), KeyStoreHelper.getCipherTransformation(), mobileId, 11);

         Gson mapper = new Gson();
        return mapper.toJson(keyReg);
    }

}
