/*
 * Keeps one access token, a JWT, in private SharedPreferences and reads its "sub" claim.
 * fetchToken and hasToken read the stored value. saveToken stores only tokens that pass JwtUtils
 * format validation. refreshToken asks the injected TokenRefresher for a new token and stores it
 * only if it is well-formed and carries the same subject as the stored one. clearToken writes
 * null, after which hasToken is false and fetchToken fails.
 */
package com.pelnetro.smartaccesssdk;

import android.content.Context;
import android.content.SharedPreferences;

import app.util.JwtUtils;

import callbacks.ResultCallback;

import callbacks.TokenRefresher;

class TokenStorage {

    private SharedPreferences prefs;
    private final String prefsName = "com.pelnetro.smartaccesssdk.tokenStorage";
    private TokenRefresher tokenRefresher;

    TokenStorage(Context context) {
        this.prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    }

    private String readAccessToken() {
        return prefs.getString("accessToken", null);
    }

    /**
     * apply() updates the in-memory value at once and writes to disk asynchronously, so a read
     * that follows sees the new token.
     */
    private void writeAccessToken(String token) {
        prefs.edit().putString("accessToken", token).apply();
    }

    String getSubject(String accessToken) {
        return JwtUtils.getClaim(accessToken, "sub");
    }

    /**
     * Putting null removes the key, so later reads return the null default.
     */
    void clearToken() {
        writeAccessToken(null);
    }

    void fetchToken(ResultCallback<String> callback) {
        // passes the stored access token to the callback, or an error if none is stored
        String accessToken = readAccessToken();
        if (accessToken == null) {
            callback.onFailure(new RuntimeException("Not logged in yet"));
        } else {
            callback.onSuccess(accessToken);
        }
    }

    void setTokenRefresher(TokenRefresher tokenRefresher) {
        this.tokenRefresher = tokenRefresher;
    }

    /**
     * Returns null when no token is stored, without calling JwtUtils.
     */
    String getStoredSubject() {
        String storedToken = readAccessToken();
        if (storedToken != null) {
            return getSubject(storedToken);
        }
        return null;
    }

    /**
     * Without a refresher, it fails at once with IllegalStateException. Otherwise the refreshed
     * token is checked in order, format first and then subject, and only a token passing both
     * replaces the stored one and reaches the caller.
     */
    void refreshToken(ResultCallback<String> callback) {
        if (this.tokenRefresher != null) {
            this.tokenRefresher.refresh(new ResultCallback<String>() {
                @Override
                public void onFailure(Throwable throwable) {
                    callback.onFailure(throwable);
                }

                @Override
                public void onSuccess(String refreshedToken) {
                    if (!isValidToken(refreshedToken)) {
                        callback.onFailure(new IllegalArgumentException("Invalid token provided on refresh"));
                        return;
                    }
                    if (isSameAccount(refreshedToken)) {
                        writeAccessToken(refreshedToken);
                        callback.onSuccess(refreshedToken);
                    } else {
                        callback.onFailure(new IllegalArgumentException("Token of another accessor found on refresh") );
                    }
                }
            });
        } else {
            callback.onFailure(new IllegalStateException("Token Refresh handler not set"));
        }
    }

    /**
     * Compares the "sub" claims of the stored token and the new one. A null new token, or any
     * exception while reading or comparing either claim, gives false rather than an error. For
     * example, two tokens that both have sub "a" give true.
     */
    boolean isSameAccount(String newToken) {
        String storedToken = readAccessToken();
        if (newToken == null) {
            return false;
        } else {
            try {
                String oldSubject = JwtUtils.getClaim(storedToken, "sub");
                String newSubject = JwtUtils.getClaim(newToken, "sub");
                return newSubject.equals(oldSubject);
            } catch (Exception e) {
                return false;
            }
        }
    }

    /**
     * Any exception from validateFormat, of any type, maps to false.
     */
    boolean isValidToken(String token) {
        try {
            JwtUtils.validateFormat(token);
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Throws an unchecked exception instead of returning a status. Unlike refreshToken it makes no
     * subject check, so any well-formed token replaces the stored one.
     */
    void saveToken(String accessToken) {
        if (!isValidToken(accessToken)) {
            throw new RuntimeException("Invalid Token Provided");
        }
        writeAccessToken(accessToken);
    }

    boolean hasToken() {
        return readAccessToken() != null;
    }
}
