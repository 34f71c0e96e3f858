/*
 * Describes one leave cycle from JSON: its id and name, the assigned and used totals, and the
 * Holiday entries inside it. The isEocCompleted flag is parsed but has no getter.
 */
package app.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class LeaveCycle2 implements Serializable {
    /**
     * Gson builds this list from the JSON array; it is null when the holidays key is missing.
     */
    @SerializedName("holidays")
    private List<Holiday> holidays;
    @SerializedName("used")
    private int used;
    @SerializedName("assigned")
    private int assigned;
    @SerializedName("cycleId")
    private int cycleId;
    @SerializedName("cycleName")
    private String cycleName;

    @SerializedName("isEocCompleted")
    private boolean isEocCompleted;

    public int getAssigned() {
        return assigned;
    }

    public int getCycleId() {
        return cycleId;
    }

    public String getCycleName() {
        return cycleName;
    }

    public List<Holiday> getHolidays() {
        return holidays;
    }

    /**
     * The used count comes from the server as is; nothing here checks it against assigned.
     */
    public int getUsed() {
        return used;
    }
}
