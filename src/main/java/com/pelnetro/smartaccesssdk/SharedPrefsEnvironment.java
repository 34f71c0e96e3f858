/*
 * Keeps the chosen environment and region in private shared preferences and turns that pair into
 * ApiUrls.baseUrl. The constructor reads the stored pair, or the defaults production and "in", and
 * applies it at once. setEnvironment() validates a new pair by applying it before saving it. A
 * separate preferences file may hold a host override, which wins over any computed URL.
 */
package com.pelnetro.smartaccesssdk;

import android.content.Context;
import android.content.SharedPreferences;

import api.EnvironmentSettings;

class SharedPrefsEnvironment implements EnvironmentSettings {

    private SharedPreferences prefs;
    /**
     * A separate file from the environment file. Only the "hostOverride" key is read from it.
     */
    private SharedPreferences hostPrefs;

    private String region;
    private String environment;

    SharedPrefsEnvironment(Context context) {
        this.prefs = context.getSharedPreferences("com.pelnetro.smartaccesssdk.environmentConfig", Context.MODE_PRIVATE);
        this.hostPrefs = context.getSharedPreferences("com.pelnetro.smartaccesssdk.hostSettings", Context.MODE_PRIVATE);
        // Both values are read before applyBaseUrl. A stored pair that does not match makes the
        // constructor throw IllegalArgumentException.
        this.environment = readEnvironment();
        this.region = readRegion();

        applyBaseUrl(this.environment, this.region);
    }

    private String readEnvironment(){
        return this.prefs.getString("environment","production");
    }

    /**
     * Two separate edits, each written asynchronously by apply(). Region is written before
     * environment.
     */
    private void saveEnvironment(String env, String region){
        this.prefs.edit().putString("region", region).apply();
        this.prefs.edit().putString("environment", env).apply();
    }

    private String readRegion(){
        return this.prefs.getString("region","in");
    }

    private void applyBaseUrl(String environment, String region){
        String baseUrl;

        // Region picks the table. "us" allows only production. Any other region, "in" or an
        // unknown one such as "eu", falls through to the full environment list.
        switch (region){
            // For example, "us" with "dev" throws, and "us" with "production" yields the us host.
            case "us":
                // Only the production environment exists in this region
                if (!environment.equals("production"))
                    throw new IllegalArgumentException("Unknown Environment provided");
                baseUrl = "https://us.api.vendor.example";
                break;

            case "in":
            default:
                switch (environment){
                    case "dev":
                        baseUrl = "https://dev.api.vendor.example";
                        break;
                    case "dev1":
                        baseUrl = "https://dev1.api.vendor.example";
                        break;
                    case "dev2":
                        baseUrl = "https://dev2.api.vendor.example";
                        break;
                    case "dev3":
                        baseUrl = "https://dev3.api.vendor.example";
                        break;
                    case "dev4":
                        baseUrl = "https://dev4.api.vendor.example";
                        break;
                    case "dev5":
                        baseUrl = "https://dev5.api.vendor.example";
                        break;

                    case "devk":
                        baseUrl = "https://devk.api.vendor.example";
                        break;

                    case "hmft":
                        baseUrl = "https://hmft.api.vendor.example";
                        break;
                    case "hmuat":
                        baseUrl = "https://hmuat.api.vendor.example";
                        break;

                    case "htft":
                        baseUrl = "https://htft.api.vendor.example";
                        break;
                    case "htuat":
                        baseUrl = "https://htuat.api.vendor.example";
                        break;

                    // Test
                    case "test":
                        baseUrl = "https://test.api.vendor.example";
                        break;
                    case "test1":
                        baseUrl = "https://test1.api.vendor.example";
                        break;
                    case "test2":
                        baseUrl = "https://test2.api.vendor.example";
                        break;
                    case "test3":
                        baseUrl = "https://test3.api.vendor.example";
                        break;
                    case "test4":
                        baseUrl = "https://test4.api.vendor.example";
                        break;
                    case "test5":
                        baseUrl = "https://test5.api.vendor.example";
                        break;

                    // Sandbox
                    case "sandbox":
                        baseUrl = "https://sandbox.api.vendor.example";
                        break;
                    case "sandbox1":
                        baseUrl = "https://sandbox1.api.vendor.example";
                        break;
                    case "sandbox2":
                        baseUrl = "https://sandbox2.api.vendor.example";
                        break;
                    case "sandbox3":
                        baseUrl = "https://sandbox3.api.vendor.example";
                        break;
                    case "sandbox4":
                        baseUrl = "https://sandbox4.api.vendor.example";
                        break;
                    case "sandbox5":
                        baseUrl = "https://sandbox5.api.vendor.example";
                        break;


                    // Stage
                    case "stage1":
                        baseUrl = "https://stage1.api.vendor.example";
                        break;
                    case "stage2":
                        baseUrl = "https://stage2.api.vendor.example";
                        break;
                    case "stage3":
                        baseUrl = "https://stage3.api.vendor.example";
                        break;
                    case "stage4":
                        baseUrl = "https://stage4.api.vendor.example";
                        break;
                    case "stage5":
                        baseUrl = "https://stage5.api.vendor.example";
                        break;


                    // Prod
                    case "production":
                        baseUrl = "https://api.vendor.example";
                        break;

                    // An environment that is not listed throws in every region other than "us".
                    // For example, "in" with "qa" throws, and so does "eu" with "qa".
                    default:
                        throw new IllegalArgumentException("Unknown Environment provided");

                }
                break;
        }

        // This static is shared. It is reached only when a case matched, because every unmatched
        // pair has already thrown. The host setting "hostOverride" (its own file) replaces the host when set.
        ApiUrls.baseUrl = hostPrefs.getString("hostOverride", baseUrl);

    }

    /**
     * Applies the pair first, so an invalid pair throws before anything is saved or cached. The
     * stored and in-memory values then change only after ApiUrls.baseUrl has been updated.
     */
    @Override
    public void setEnvironment(String environmentNew, String regionNew){

        applyBaseUrl(environmentNew, regionNew);
        saveEnvironment(environmentNew, regionNew);
        this.environment = environmentNew;
        this.region = regionNew;


    }

}
