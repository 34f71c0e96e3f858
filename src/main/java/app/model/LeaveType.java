package app.model;

import serialization.ConfigField;

import java.io.Serializable;

/**
 * Leave category, read-only through getters. The isFullDay and isFirstHalf fields keep the "is"
 * prefix, and their getters share those names.
 */
public class LeaveType implements Serializable {
    @ConfigField("id")
    private int id;
    @ConfigField("leaveName")
    private String leaveName;
    @ConfigField("shortName")
    private String shortName;
    @ConfigField("isFullDay")
    private boolean isFullDay;
    @ConfigField("isFirstHalf")
    private boolean isFirstHalf;
    @ConfigField("paid")
    private boolean paid;

    public int getId() {
        return id;
    }

    public String getLeaveName() {
        return leaveName;
    }

    public boolean isFirstHalf() {
        return isFirstHalf;
    }

    public boolean isFullDay() {
        return isFullDay;
    }

    public boolean isPaid() {
        return paid;
    }
}
