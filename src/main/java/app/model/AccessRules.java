/*
 * Access rule values read from JSON by Gson: an interval, whether the feature is available or
 * required, and whether access control is disabled. Getters only, so instances come from
 * deserialization.
 */
package app.model;

import com.google.gson.annotations.SerializedName;

public class AccessRules {
    @SerializedName("interval")
    private int interval;
    @SerializedName("available")
    private boolean available;
    @SerializedName("required")
    private boolean required;
    @SerializedName("disableAccessControl")
    private boolean disableAccessControl;

    public int getInterval() {
        return interval;
    }

    public boolean isAvailable() {
        return available;
    }

    public boolean isDisableAccessControl() {
        return disableAccessControl;
    }

    public boolean isRequired() {
        return required;
    }
}
