package com.amazonaws.auth;

import android.content.Context;

import com.amazonaws.regions.Regions;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Cognito Identity's credentials provider: keeps the identity pool and the logins
 * (provider name to id token) that the app hands it; no AWS credentials are fetched.
 */
public class CognitoCachingCredentialsProvider {
    private final String identityPoolId;
    private final Regions region;
    private Map<String, String> logins = new HashMap<>();

    public CognitoCachingCredentialsProvider(Context context, String identityPoolId, Regions region) {
        this.identityPoolId = identityPoolId;
        this.region = region;
    }

    public void setLogins(Map<String, String> logins) {
        this.logins = new HashMap<>(logins);
    }

    public Map<String, String> getLogins() {
        return logins;
    }

    public String getIdentityPoolId() {
        return identityPoolId;
    }
}
