package app.model;

import serialization.ConfigField;

/**
 * Getters only. Fields never set read as 0 or false.
 */
public class AccessRules {
    @ConfigField("interval")
    private int interval;
    @ConfigField("available")
    private boolean available;
    @ConfigField("required")
    private boolean required;
    @ConfigField("disableAccessControl")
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
