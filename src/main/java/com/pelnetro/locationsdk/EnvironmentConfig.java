/*
 * Chooses the backend base URL from a stored environment and region and writes it into
 * ApiConfig.baseUrl. The constructor reads both values from private preferences, defaulting to
 * production and region "in", and applies them at once, so the URL is set as soon as this object
 * is built. setEnvironment validates and applies a new pair before saving it. An unknown pair
 * therefore throws and leaves the stored values unchanged. A host override read from a second
 * preferences file, when present, replaces whatever URL the pair maps to.
 */
package com.pelnetro.locationsdk;

import android.content.Context;
import android.content.SharedPreferences;

public class EnvironmentConfig {
    /**
     * prefs stores the chosen environment and region; hostPrefs is read only for the
     * "hostOverride" key.
     */
    private SharedPreferences prefs;
    private SharedPreferences hostPrefs;
    private String environment;
    private String region;

    EnvironmentConfig(Context context) {
        this.prefs = context.getSharedPreferences("com.pelnetro.locationsdk.environmentConfig", Context.MODE_PRIVATE);
        this.hostPrefs = context.getSharedPreferences("com.pelnetro.locationsdk.hostSettings", Context.MODE_PRIVATE);
        this.environment = readEnvironment();
        this.region = readRegion();
        applyBaseUrl(this.environment, this.region);
    }

    private String readEnvironment() {
        return this.prefs.getString("environment", "production");
    }

    private String readRegion() {
        return this.prefs.getString("region", "in");
    }

    /**
     * Each value gets its own editor and is written with apply(), which commits to disk
     * asynchronously.
     */
    private void saveEnvironment(String environment, String region) {
        this.prefs.edit().putString("region", region).apply();
        this.prefs.edit().putString("environment", environment).apply();
    }

    /**
     * Region "us" accepts only production, and every other region value, including the default
     * "in", goes through the environment switch. For example, ("stage2", "in") selects the stage2
     * host, while ("stage2", "us") throws IllegalArgumentException. Matching is case-sensitive,
     * and a null region or environment fails with NullPointerException.
     */
    private void applyBaseUrl(String environment, String region) {
        String baseUrl;
        if (region.equals("us")) {
            // The US region only offers the production environment
            if (!environment.equals("production")) {
                throw new IllegalArgumentException("Unknown Environment provided");
            }
            baseUrl = "https://us.api.backend.example";
        } else {
            switch (environment) {
                case "stage1":
                    baseUrl = "https://stage1.api.backend.example";
                    break;
                case "stage2":
                    baseUrl = "https://stage2.api.backend.example";
                    break;
                case "stage3":
                    baseUrl = "https://stage3.api.backend.example";
                    break;
                case "stage4":
                    baseUrl = "https://stage4.api.backend.example";
                    break;
                case "stage5":
                    baseUrl = "https://stage5.api.backend.example";
                    break;
                case "dev":
                    baseUrl = "https://dev.api.backend.example";
                    break;
                case "dev1":
                    baseUrl = "https://dev1.api.backend.example";
                    break;
                case "dev2":
                    baseUrl = "https://dev2.api.backend.example";
                    break;
                case "dev3":
                    baseUrl = "https://dev3.api.backend.example";
                    break;
                case "dev4":
                    baseUrl = "https://dev4.api.backend.example";
                    break;
                case "dev5":
                    baseUrl = "https://dev5.api.backend.example";
                    break;
                case "devk":
                    baseUrl = "https://devk.api.backend.example";
                    break;
                case "hmft":
                    baseUrl = "https://hmft.api.backend.example";
                    break;
                case "htft":
                    baseUrl = "https://htft.api.backend.example";
                    break;
                case "test":
                    baseUrl = "https://test.api.backend.example";
                    break;
                case "hmuat":
                    baseUrl = "https://hmuat.api.backend.example";
                    break;
                case "htuat":
                    baseUrl = "https://htuat.api.backend.example";
                    break;
                case "test1":
                    baseUrl = "https://test1.api.backend.example";
                    break;
                case "test2":
                    baseUrl = "https://test2.api.backend.example";
                    break;
                case "test3":
                    baseUrl = "https://test3.api.backend.example";
                    break;
                case "test4":
                    baseUrl = "https://test4.api.backend.example";
                    break;
                case "test5":
                    baseUrl = "https://test5.api.backend.example";
                    break;
                case "production":
                    baseUrl = "https://api.backend.example";
                    break;
                case "sandbox":
                    baseUrl = "https://sandbox.api.backend.example";
                    break;
                case "sandbox1":
                    baseUrl = "https://sandbox1.api.backend.example";
                    break;
                case "sandbox2":
                    baseUrl = "https://sandbox2.api.backend.example";
                    break;
                case "sandbox3":
                    baseUrl = "https://sandbox3.api.backend.example";
                    break;
                case "sandbox4":
                    baseUrl = "https://sandbox4.api.backend.example";
                    break;
                case "sandbox5":
                    baseUrl = "https://sandbox5.api.backend.example";
                    break;
                // An unknown name throws before ApiConfig is touched, so the previous base URL
                // stays in effect.
                default:
                    throw new IllegalArgumentException("Unknown Environment provided");
            }
        }
        // The override is read on every apply. While "hostOverride" is set, changing environment
        // or region still validates the pair but does not change the URL.
        ApiConfig.baseUrl = hostPrefs.getString("hostOverride", baseUrl);
    }

    /**
     * The pair is applied first so that invalid input throws before anything is saved or the
     * fields change.
     */
    public void setEnvironment(String environment, String region) {
        applyBaseUrl(environment, region);
        saveEnvironment(environment, region);
        this.environment = environment;
        this.region = region;
    }
}
