package app.accessconfig;

import a6.c_2;

/**
 * Both timeouts are disabled by default with a default value of 10. tapToAccessTimeout has no
 * getter.
 */
public class TimeoutSettings {

    @c_2("tapToAccessTimeoutEnabled")
    private boolean tapToAccessTimeoutEnabled = false;
    @c_2("tapToAccessTimeout")
    private int tapToAccessTimeout = 10;
    @c_2("proximityTimeoutEnabled")
    private boolean proximityTimeoutEnabled = false;
    @c_2("proximityTimeout")
    private int proximityTimeout = 10;

    /**
     * Returns the value even when proximityTimeoutEnabled is false, so callers must check the flag
     * separately.
     */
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
