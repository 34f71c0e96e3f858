/*
 * Carries configuration values that Gson reads from JSON keys matching the field names: provider
 * and client ids, regions, a base URL, pool and client identifiers, an SDK environment, sign-up
 * state and login options. It is Serializable and has getters only, so its values come solely from
 * deserialization.
 */
package app.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class AppConfig implements Serializable {
    @SerializedName("providerId")
    private String providerId;
    @SerializedName("clientId")
    private String clientId;
    @SerializedName("region")
    private String region;

    @SerializedName("cloudRegion")
    private String cloudRegion;
    @SerializedName("baseUrl")
    private String baseUrl;

    @SerializedName("identityPoolId")
    private String identityPoolId;
    @SerializedName("userPoolId")
    private String userPoolId;
    @SerializedName("appClientId")
    private String appClientId;
    @SerializedName("androidSNSClient")
    private String androidSNSClient;
    @SerializedName("sdkEnv")
    private String sdkEnv;

    /**
     * Reports the "exists" flag from the payload; it stays false when the key is absent, because
     * boolean fields default to false.
     */
    public boolean isExists() {
        return exists;
    }

    @SerializedName("exists")
    private boolean exists;

    @SerializedName("isSignedUp")
    private boolean isSignedUp;

    /**
     * Because this field is not transient, LoginOptions must also be Serializable whenever it is
     * set, or Java serialization of this object fails.
     */
    @SerializedName("otpOptions")
    private LoginOptions otpOptions;

    public String getAndroidSNSClient() {
        return androidSNSClient;
    }

    public String getAppClientId() {
        return appClientId;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public String getClientId() {
        return clientId;
    }

    public String getCloudRegion() {
        return cloudRegion;
    }

    public String getIdentityPoolId() {
        return identityPoolId;
    }

    public LoginOptions getOtpOptions() {
        return otpOptions;
    }

    public String getProviderId() {
        return providerId;
    }

    public String getRegion() {
        return region;
    }

    public String getSdkEnv() {
        return sdkEnv;
    }

    public String getUserPoolId() {
        return userPoolId;
    }

    public boolean isSignedUp() {
        return  isSignedUp;
    }
}
