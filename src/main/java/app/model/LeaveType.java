/*
 * A Serializable leave type from JSON with an id, a name, full-day and first-half flags and a paid
 * flag. Getters only, so instances come from deserialization.
 */
package app.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class LeaveType implements Serializable {
    @SerializedName("id")
    private int id;
    @SerializedName("leaveName")
    private String leaveName;
    @SerializedName("shortName")
    private String shortName;
    @SerializedName("isFullDay")
    private boolean isFullDay;
    @SerializedName("isFirstHalf")
    private boolean isFirstHalf;
    @SerializedName("paid")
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
