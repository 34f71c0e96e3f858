package com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations;

import java.util.Map;

/** Stand-in: a password sign-in (user, password) or a custom-auth start (user, parameters). */
public class AuthenticationDetails {
    private final String userId;
    private final String password;

    public AuthenticationDetails(String userId, String password, Map<String, String> validationData) {
        this.userId = userId;
        this.password = password;
    }

    public AuthenticationDetails(String userId, Map<String, String> authenticationParameters, Map<String, String> validationData) {
        this.userId = userId;
        this.password = null;
    }

    public String getUserId() {
        return userId;
    }

    public String getPassword() {
        return password;
    }
}
