package com.amazonaws.mobileconnectors.cognitoidentityprovider;

import android.util.Base64;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

/** Stand-in for a Cognito session: the id token; valid until its exp. */
public class CognitoUserSession {
    private final Token idToken;

    CognitoUserSession(String idToken) {
        this.idToken = new Token(idToken);
    }

    public Token getIdToken() {
        return idToken;
    }

    public boolean isValid() {
        try {
            String payload = idToken.getJWTToken().split("\\.")[1];
            long exp = new JSONObject(new String(Base64.decode(payload, Base64.URL_SAFE), StandardCharsets.UTF_8)).getLong("exp");
            return exp * 1000 > System.currentTimeMillis();
        } catch (Exception e) {
            return false;
        }
    }

    /** A token of the session. */
    public static class Token {
        private final String jwt;

        Token(String jwt) {
            this.jwt = jwt;
        }

        public String getJWTToken() {
            return jwt;
        }
    }
}
