/*
 * The host's part: writes the host setting ("hostOverride", a base URL without trailing slash)
 * into each component's own prefs file (one that sign-out leaves), so that the app and both SDKs reach the backend stand-in
 * instead of their default hosts.
 */
package standin;

import android.content.Context;

public final class HostSettings {
    private static final String[] PREFS = {
            "hostSettings",
            "com.pelnetro.smartaccesssdk.hostSettings",
            "com.pelnetro.locationsdk.hostSettings",
    };

    private HostSettings() {
    }

    public static void pointAt(Context context, String baseUrl) {
        String value = baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
        for (String prefs : PREFS) {
            context.getSharedPreferences(prefs, Context.MODE_PRIVATE).edit().putString("hostOverride", value).commit();
        }
    }
}
