/*
 * Wraps three private SharedPreferences files behind a process-wide singleton. devPrefs holds app
 * state such as the selected organisation, update prompts, error messages and index-keyed pairs.
 * configPrefs holds service identifiers that saveConfig writes together, each getter falling back
 * to an AppUtils constant when its key is absent. hostPrefs holds only an optional host override,
 * which getBaseApiUrl applies on every read. Setters write through apply, so writes reach disk
 * asynchronously while later reads on the same instance already see them.
 */
package app.access;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

import app.main.AppUtils;

public class ConfigStore {
    private static ConfigStore instance;
    private final SharedPreferences devPrefs;
    private final SharedPreferences configPrefs;
    private final SharedPreferences hostPrefs;

    private ConfigStore(Context context) {
        devPrefs = context.getSharedPreferences("pelnetroSmartAccessUserDev", Context.MODE_PRIVATE);
        configPrefs = context.getSharedPreferences("userConfigurationData", Context.MODE_PRIVATE);
        hostPrefs = context.getSharedPreferences("hostSettings", Context.MODE_PRIVATE);
    }

    /**
     * Only the first caller's Context is used, and only to open the three preference files; later
     * calls return the same object whatever Context they pass.
     */
    public static ConfigStore getInstance(Context context) {
        if (instance == null) {
            instance = new ConfigStore(context);
        }
        return instance;
    }

    // ---------------- Dev Preferences ----------------
    public boolean isAccessControlDisabled() { return devPrefs.getBoolean("DISABLED_ACCESS_CONTROL", false); }
    public void setAccessControlDisabled(boolean val) {
        SharedPreferences.Editor editor = devPrefs.edit();
        editor.putBoolean("DISABLED_ACCESS_CONTROL", val);
        editor.apply();
    }

    public String getLastOrgSyncAppVersion() { return devPrefs.getString("LAST_ORGANISATION_SYNC_APP_VERSION", ""); }
    public void setLastOrgSyncAppVersion(String val) {
        SharedPreferences.Editor editor = devPrefs.edit();
        editor.putString("LAST_ORGANISATION_SYNC_APP_VERSION", val);
        editor.apply();
    }

    public String getErrorMessages() { return devPrefs.getString("ERROR_MESSAGES", ""); }
    /**
     * The JSON text is committed synchronously on its own, then the date is queued through apply
     * on the same editor. getCurrentDate reads that date back, so it holds the date passed to the
     * last error save.
     */
    public void setErrorMessages(String date, JSONObject json) {
        SharedPreferences.Editor editor = devPrefs.edit();
        editor.putString("ERROR_MESSAGES", json.toString()).commit();
        editor.putString("CURRENT_DATE", date);
        editor.apply();
    }

    public String getTodayDate() { return devPrefs.getString("TODAY_DATE", ""); }
    public void setTodayDate(String val) {
        SharedPreferences.Editor editor = devPrefs.edit();
        editor.putString("TODAY_DATE", val);
        editor.apply();
    }

    public String getCurrentDate() { return devPrefs.getString("CURRENT_DATE", ""); }

    /**
     * Returns the string "-1" rather than null or an empty string when no organisation id has been
     * stored.
     */
    public String getCurrentOrgId() { return devPrefs.getString("CURRENT_ORG_ID", "-1"); }
    public void setCurrentOrgId(String val) {
        SharedPreferences.Editor editor = devPrefs.edit();
        editor.putString("CURRENT_ORG_ID", val);
        editor.apply();
    }

    /**
     * This getter and the three below default to null, not "", so callers can tell a never-saved
     * value from an empty one.
     */
    public String getLastShownOptionalUpdate() { return devPrefs.getString("LAST_SHOWN_OPTIONAL_UPDATE", null); }
    public void setLastShownOptionalUpdate(String val) {
        SharedPreferences.Editor editor = devPrefs.edit();
        editor.putString("LAST_SHOWN_OPTIONAL_UPDATE", val);
        editor.apply();
    }

    public String getForceUpdateVersion() { return devPrefs.getString("FORCE_UPDATE_VERSION", null); }
    public void setForceUpdateVersion(String val) {
        SharedPreferences.Editor editor = devPrefs.edit();
        editor.putString("FORCE_UPDATE_VERSION", val);
        editor.apply();
    }

    public String getUpdateLinksContent() { return devPrefs.getString("UPDATE_LINKS_CONTENT", null); }
    public void setUpdateLinksContent(String val) {
        SharedPreferences.Editor editor = devPrefs.edit();
        editor.putString("UPDATE_LINKS_CONTENT", val);
        editor.apply();
    }

    public String getMobileInfoData() { return devPrefs.getString("MOBILE_INFO_DATA", null); }
    public void setMobileInfoData(JSONObject json) {
        SharedPreferences.Editor editor = devPrefs.edit();
        editor.putString("MOBILE_INFO_DATA", json.toString()).commit();
        editor.apply();
    }

    // Generic pair storage
    public void savePair(int index, String key, String value) {
        SharedPreferences.Editor editor = devPrefs.edit();
        editor.putString(String.valueOf(index), key + ":" + value);
        editor.apply();
    }

    public String getPairFirst(int index) {
        // An index never saved reads as "outside:outside", so both getters return "outside". The
        // first part runs up to the first colon, so getPairFirst(3) gives "door" for the pair
        // above.
        String data = devPrefs.getString(String.valueOf(index), "outside:outside");
        return data.split(":")[0];
    }

    public String getPairSecond(int index) {
        String data = devPrefs.getString(String.valueOf(index), "outside:outside");
        // An empty value is stored as "a:"; the -1 limit keeps its trailing empty part, so it
        // reads back as "".
        return data.split(":", -1)[1];
    }

    // ---------------- User Configuration Preferences ----------------
    public String getIdentityPoolId() { return configPrefs.getString("IDENTITY_POOL_ID", AppUtils.identityPool); }
    /**
     * Each getter in this block returns the value last stored by saveConfig, or the matching
     * AppUtils constant if that key was never written or was removed.
     */
    public String getUserPoolId() { return configPrefs.getString("USER_POOL_ID", AppUtils.userPoolId); }
    public String getAndroidSnsClient() { return configPrefs.getString("ANDROID_SNS_CLIENT", AppUtils.snsTopicArn); }
    public String getAppClientId() { return configPrefs.getString("APP_CLIENT_ID", AppUtils.userPoolClientId); }
    /**
     * Only the base API URL passes through withHostOverride, and it does so at read time, so the
     * stored value itself is never rewritten.
     */
    public String getBaseApiUrl() { return withHostOverride(configPrefs.getString("BASE_API_URL", AppUtils.identityPoolId)); }
    public String getRegion() { return configPrefs.getString("REGION", AppUtils.regionCode); }
    public String getSdkClientId() { return configPrefs.getString("SDK_CLIENT_ID", AppUtils.clientKey); }
    public String getSdkProviderId() { return configPrefs.getString("SDK_PROVIDER_ID", AppUtils.appConfigId); }
    public String getCloudRegion() { return configPrefs.getString("CLOUD_REGION", AppUtils.awsRegion); }
    public String getSdkEnvironment() { return configPrefs.getString("SDK_ENVIRONMENT", AppUtils.stageName); }

    /**
     * The "hostOverride" setting (in its own file, which sign-out leaves), when set, takes the place
     * of the URL's scheme, host and port.
     */
    public String withHostOverride(String url) {
        String host = hostPrefs.getString("hostOverride", null);
        return host == null ? url : url.replaceFirst("^[a-z]+://[^/]+", host);
    }

    public void saveConfig(String identityPoolId, String userPoolId, String androidSnsClient,
                           String appClientId, String baseApiUrl, String region,
                           String sdkClientId, String sdkProviderId,
                           String cloudRegion, String sdkEnvironment) {
        // All ten values go through one editor and one apply, so they are replaced together. A
        // null argument removes its key, and the matching getter then falls back to its AppUtils
        // default.
        SharedPreferences.Editor editor = configPrefs.edit();
        editor.putString("IDENTITY_POOL_ID", identityPoolId);
        editor.putString("USER_POOL_ID", userPoolId);
        editor.putString("ANDROID_SNS_CLIENT", androidSnsClient);
        editor.putString("APP_CLIENT_ID", appClientId);
        editor.putString("BASE_API_URL", baseApiUrl);
        editor.putString("REGION", region);
        editor.putString("SDK_CLIENT_ID", sdkClientId);
        editor.putString("SDK_PROVIDER_ID", sdkProviderId);
        editor.putString("CLOUD_REGION", cloudRegion);
        editor.putString("SDK_ENVIRONMENT", sdkEnvironment);
        editor.apply();
    }
}
