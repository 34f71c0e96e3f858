package com.amazonaws.mobileconnectors.cognitoidentityprovider;

import android.content.Context;
import android.content.SharedPreferences;

import com.amazonaws.regions.Regions;

/**
 * Stand-in for the Cognito user pool client (a sign-in service that is not rebuilt). Sign-in asks
 * the backend stand-in, at the "hostOverride" of the app's "hostSettings" prefs, to
 * check the number and password or one-time code against the users it holds; the tokens are cached
 * in "CognitoIdentityProviderCache" under the SDK's key names.
 */
public class CognitoUserPool {
    static final String CACHE = "CognitoIdentityProviderCache";

    final Context context;
    final String userPoolId;
    private final String clientId;
    final Regions region;

    public CognitoUserPool(Context context, String userPoolId, String clientId, String clientSecret, Regions region) {
        this.context = context.getApplicationContext();
        this.userPoolId = userPoolId;
        this.clientId = clientId;
        this.region = region;
    }

    public String getClientId() {
        return clientId;
    }

    /** The last user who signed in with this client, or a user with no id. */
    public CognitoUser getCurrentUser() {
        return new CognitoUser(this, cache().getString(key("LastAuthUser"), null));
    }

    public CognitoUser getUser(String userId) {
        return new CognitoUser(this, userId);
    }

    SharedPreferences cache() {
        return context.getSharedPreferences(CACHE, Context.MODE_PRIVATE);
    }

    String key(String name) {
        return "CognitoIdentityProvider." + clientId + "." + name;
    }

    /** Where sign-in requests go: the host setting, else the pool's regional endpoint. */
    String endpoint() {
        String host = context.getSharedPreferences("hostSettings", Context.MODE_PRIVATE)
                .getString("hostOverride", null);
        return (host != null ? host : "https://cognito-idp." + region.getName() + ".amazonaws.com")
                + "/standin/cognito/auth";
    }
}
