/*
 * Describes a work shift from JSON with an id, a name and start and end time strings. The active
 * flag is parsed but has no getter.
 */
package app.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Shift implements Serializable {

    @SerializedName("id")
    private int id;
    @SerializedName("shiftName")
    private String shiftName;
    /**
     * Start and end times stay strings in whatever form the server sends; nothing here parses or
     * compares them.
     */
    @SerializedName("startTime")
    private String startTime;
    @SerializedName("endTime")
    private String endTime;
    @SerializedName("active")
    private boolean active;

    public String getEndTime() {
        return endTime;
    }

    public int getId() {
        return id;
    }

    public String getShiftName() {
        return shiftName;
    }

    public String getStartTime() {
        return startTime;
    }
}
