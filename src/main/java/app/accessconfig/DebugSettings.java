/*
 * Debug options read from the debug key of SdkResponse, covering enablement, expiry, upload timing
 * and verbosity.
 */
package app.accessconfig;

import com.google.gson.annotations.SerializedName;

public class DebugSettings {
    /**
     * Gson builds this through the implicit no-argument constructor, so these initializers survive
     * for absent keys: disabled, expiry date -1, size 5000, interval 15, upload on poll, verbosity
     * verbose.
     */
    @SerializedName("enabled")
    private boolean enabled = false;
    @SerializedName("expiryDate")
    private long expiryDate = -1L;
    @SerializedName("expirySize")
    private long expirySize = 5000L;
    @SerializedName("uploadInterval")
    private long uploadInterval = 15L;
    @SerializedName("uploadOnPoll")
    private boolean uploadOnPoll = true;
    @SerializedName("verbosityLevel")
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
