/*
 * Timeout block read from the error key of SdkResponse: enable flags and durations for
 * tap-to-access and proximity.
 */
package app.accessconfig;

import com.google.gson.annotations.SerializedName;

public class TimeoutSettings {

    /**
     * Defaults apply for absent keys: both timeouts off and both durations 10.
     */
    @SerializedName("tapToAccessTimeoutEnabled")
    private boolean tapToAccessTimeoutEnabled = false;
    @SerializedName("tapToAccessTimeout")
    private int tapToAccessTimeout = 10;
    @SerializedName("proximityTimeoutEnabled")
    private boolean proximityTimeoutEnabled = false;
    @SerializedName("proximityTimeout")
    private int proximityTimeout = 10;

    public int getProximityTimeout() {
        return proximityTimeout;
    }

    public boolean isProximityTimeoutEnabled() {
        return proximityTimeoutEnabled;
    }

    public boolean isTapToAccessTimeoutEnabled() {
        return tapToAccessTimeoutEnabled;
    }
}
