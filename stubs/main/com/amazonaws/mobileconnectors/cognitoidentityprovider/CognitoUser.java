package com.amazonaws.mobileconnectors.cognitoidentityprovider;

import android.os.Handler;
import android.os.Looper;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.AuthenticationContinuation;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.AuthenticationDetails;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.ChallengeContinuation;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.AuthenticationHandler;
import com.amazonaws.services.cognitoidentityprovider.model.NotAuthorizedException;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for a Cognito user (see CognitoUserPool). getSessionInBackground answers from the
 * cached id token while it has not expired, else asks the handler for the sign-in details; the
 * backend stand-in checks a password or a one-time-code answer and returns the id token. Callbacks
 * run on the main thread, the requests on a thread of their own, as in the SDK.
 */
public class CognitoUser {
    private final CognitoUserPool pool;
    private final String userId;
    private final Handler main = new Handler(Looper.getMainLooper());

    CognitoUser(CognitoUserPool pool, String userId) {
        this.pool = pool;
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }

    public void getSessionInBackground(AuthenticationHandler handler) {
        CognitoUserSession cached = cachedSession();
        if (cached != null && cached.isValid()) {
            main.post(() -> handler.onSuccess(cached, null));
            return;
        }
        main.post(() -> handler.getAuthenticationDetails(new AuthenticationContinuation(this, handler), userId));
    }

    /** Removes the cached tokens of this user. */
    public void signOut() {
        pool.cache().edit()
                .remove(pool.key(userId + ".idToken"))
                .remove(pool.key("LastAuthUser"))
                .apply();
    }

    /** Runs the sign-in that the continuation was given (password, or a custom-auth start). */
    public void authenticate(AuthenticationDetails details, AuthenticationHandler handler) {
        JSONObject body = new JSONObject();
        try {
            body.put("userPoolId", pool.userPoolId);
            body.put("username", details.getUserId());
            if (details.getPassword() != null) {
                body.put("password", details.getPassword());
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        send(body, details.getUserId(), handler);
    }

    /** Answers a custom-auth challenge. */
    public void respondToChallenge(String username, String answer, AuthenticationHandler handler) {
        JSONObject body = new JSONObject();
        try {
            body.put("userPoolId", pool.userPoolId);
            body.put("username", username);
            body.put("answer", answer);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        send(body, username, handler);
    }

    private void send(JSONObject body, String username, AuthenticationHandler handler) {
        new Thread(() -> {
            try {
                JSONObject reply = post(body);
                if (reply.has("challenge")) {
                    ChallengeContinuation next = new ChallengeContinuation(this, username, handler,
                            reply.getString("challenge"));
                    main.post(() -> handler.authenticationChallenge(next));
                } else {
                    CognitoUserSession session = store(reply.getString("idToken"), username);
                    main.post(() -> handler.onSuccess(session, null));
                }
            } catch (Exception e) {
                main.post(() -> handler.onFailure(e));
            }
        }).start();
    }

    private JSONObject post(JSONObject body) throws JSONException {
        int status;
        String text;
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(pool.endpoint()).openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            status = c.getResponseCode();
            text = read(status < 400 ? c.getInputStream() : c.getErrorStream());
        } catch (IOException e) {
            throw new AmazonClientException("Unable to execute HTTP request: " + e.getMessage(), e);
        }
        JSONObject reply = text.isEmpty() ? new JSONObject() : new JSONObject(text);
        if (status == 400 || status == 401) {
            throw new NotAuthorizedException(reply.optString("message", "Incorrect username or password."));
        }
        if (status >= 300) {
            throw new AmazonServiceException(reply.optString("message", "Error " + status));
        }
        return reply;
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        for (int n; (n = in.read(b)) > 0; ) {
            buf.write(b, 0, n);
        }
        in.close();
        return buf.toString("UTF-8");
    }

    /** Caches the id token for the user, under the SDK's key names. */
    private CognitoUserSession store(String idToken, String username) {
        pool.cache().edit()
                .putString(pool.key(username + ".idToken"), idToken)
                .putString(pool.key("LastAuthUser"), username)
                .apply();
        return new CognitoUserSession(idToken);
    }

    private CognitoUserSession cachedSession() {
        if (userId == null) {
            return null;
        }
        String id = pool.cache().getString(pool.key(userId + ".idToken"), null);
        return id == null ? null : new CognitoUserSession(id);
    }
}
