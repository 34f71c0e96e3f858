/*
 * Keeps one token string in private shared preferences and hands it out through callbacks.
 * storeToken is the checked way in: it rejects a token that fails the format check or is already
 * expired. getValidToken returns the stored token while it is fresh. Once that token is expired,
 * it asks the handler set through setRefreshHandler for a new one. It stores the new token only if
 * it is well formed, unexpired and has the same "sub" claim as the stored one. Claims are read
 * through JwtUtils.
 */
package com.pelnetro.locationsdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.core.util.ObjectsCompat;

import auth.BaseActivity;
import callback.Callback;

import app.util.JwtUtils;

public class TokenStorage {

    /**
     * Null until setRefreshHandler is called; while it is null, an expired token makes
     * getValidToken fail instead of refreshing.
     */
    private BaseActivity refreshHandler;

    private SharedPreferences preferences;
    private final String storageName = "com.pelnetro.locationsdk.tokenStorage";

    TokenStorage(Context context) {
        preferences = context.getSharedPreferences(storageName, Context.MODE_PRIVATE);
    }

    private String readToken() {
        return preferences.getString("token", null);
    }

    private void writeToken(String token) {
        // apply() writes to disk asynchronously, but later readToken calls on this same
        // preferences object see the new value at once.
        preferences.edit().putString("token", token).apply();
    }

    String getSubject() {
        String cachedToken = readToken();
        if (cachedToken == null) {
            return null;
        }
        return extractSubject(cachedToken);
    }

    String extractSubject(String token) {
        return JwtUtils.getClaim(token, "sub");
    }

    void getValidToken(Callback<String> callback) {
        String cachedToken = readToken();
        if (cachedToken == null) {
            callback.onFailure(new RuntimeException("Not logged in yet"));
            return;
        }
        // A token with no "exp" claim never counts as expired, so it is returned here on every
        // call.
        if (!isExpired(cachedToken)) {
            callback.onSuccess(cachedToken);
            return;
        }
        if (refreshHandler != null) {
            refreshHandler.refresh(new Callback<String>() {
                @Override
                public void onFailure(Throwable e) {
                    callback.onFailure(e);
                }

                @Override
                public void onSuccess(String newToken) {
                    // isSameSubject reads the stored token, so this check must run before
                    // writeToken replaces it.
                    if (!isWellFormed(newToken) || isExpired(newToken)) {
                        callback.onFailure(new IllegalArgumentException("Invalid token provided on refresh"));
                        return;
                    }
                    if (!isSameSubject(newToken)) {
                        callback.onFailure(new IllegalStateException("Token is different to existing one"));
                        return;
                    }
                    writeToken(newToken);
                    callback.onSuccess(newToken);
                }
            });
        } else {
            callback.onFailure(new IllegalStateException("Access Token Expired. Refresh handler not set"));
        }
    }

    /**
     * Any exception while reading or parsing "exp" makes the token count as expired. Worked
     * example: for exp 1000 seconds the cutoff is 1,000,000 - 300,000 = 700,000 ms, so the token
     * is expired from 700,000 ms onward.
     */
    boolean isExpired(String token) {
        try {
            String exp = JwtUtils.getClaim(token, "exp");
            if (exp == null) {
                return false;
            }
            Log.d(this.getClass().getSimpleName(), "exp: " + exp);
            Log.d(this.getClass().getSimpleName(), "currentTime: " + System.currentTimeMillis());
            Log.d(this.getClass().getSimpleName(), "After parse: " + Long.parseLong(exp));
            long expMsec = Long.parseLong(exp) * 1000;
            // tokens count as expired five minutes before their exp claim
            return System.currentTimeMillis() >= expMsec - 1000L * 60 * 5;
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * If exactly one token is null the result is false. Otherwise the two "sub" claims are
     * compared with null-tolerant equality, and any exception while reading them also gives false.
     */
    boolean isSameSubject(String refreshToken) {
        String existingToken = readToken();
        if ((existingToken == null) ^ (refreshToken == null)) return false;
        try {
            String currentSubject = JwtUtils.getClaim(existingToken, "sub");
            String refreshTokenSubject = JwtUtils.getClaim(refreshToken, "sub");
            return ObjectsCompat.equals(currentSubject, refreshTokenSubject);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Any exception from JwtUtils.verify means not well formed. The cause is discarded.
     */
    boolean isWellFormed(String token) {
        try {
            JwtUtils.validateFormat(token);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Runs the same checks as the refresh path except the subject check, so here a token for
     * another subject can replace the stored one. Failures throw instead of going to a callback.
     */
    public void storeToken(String token) {
        if (!isWellFormed(token)) {
            throw new RuntimeException("Invalid Token Provided");
        }
        if (isExpired(token)) {
            throw new RuntimeException("Token already expired");
        }
        writeToken(token);
    }

    public void setRefreshHandler(BaseActivity refreshHandler) {
        this.refreshHandler = refreshHandler;
    }
}
