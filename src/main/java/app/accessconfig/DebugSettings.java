package app.accessconfig;

import a6.c_2;

/**
 * The initializers are defaults for a new instance: disabled, expiryDate -1, expirySize 5000,
 * uploadInterval 15, upload on poll on, and "verbose" verbosity.
 */
public class DebugSettings {
    @c_2("enabled")
    private boolean enabled = false;
    @c_2("expiryDate")
    private long expiryDate = -1L;
    @c_2("expirySize")
    private long expirySize = 5000L;
    @c_2("uploadInterval")
    private long uploadInterval = 15L;
    @c_2("uploadOnPoll")
    private boolean uploadOnPoll = true;
    /**
     * Has no getter.
     */
    @c_2("verbosityLevel")
    private String verbosityLevel = "verbose";

    public long getExpirySize() {
        return expirySize;
    }

    public long getExpiryDate() {
        return expiryDate;
    }

    public long getUploadInterval() {
        return uploadInterval;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isUploadOnPoll() {
        return uploadOnPoll;
    }
}
