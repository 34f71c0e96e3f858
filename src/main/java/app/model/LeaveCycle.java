/*
 * Describes one leave cycle as read by Gson: its id, name, start and end dates, the isEocCompleted
 * flag, per-type balances and upcoming leave requests.
 */
package app.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class LeaveCycle implements Serializable {

    @SerializedName(value = "cycleId")
    private int cycleId;

    @SerializedName("cycleName")
    private String cycleName;

    /**
     * Dates are kept as the raw strings from the payload; nothing here parses or checks them, so
     * callers must parse them themselves.
     */
    @SerializedName(value = "startDate")
    private String startDate;

    @SerializedName(value = "endDate")
    private String endDate;

    @SerializedName("isEocCompleted")
    private boolean isEocCompleted;

    /**
     * Lists stay null when their keys are missing from the JSON, so callers should check before
     * iterating.
     */
    @SerializedName(value = "leaves")
    private List<LeaveBalance> leaves;

    @SerializedName(value = "discretionaryHolidayData")
    private LeaveBalance2 discretionaryHolidayData;

    @SerializedName(value = "appliedHolidays")
    private List<Object> appliedHolidays;

    @SerializedName(value = "upcomingLeaves")
    private List<LeaveRequest> upcomingLeaves;

    public int getCycleId() {
        return cycleId;
    }

    public String getCycleName() {
        return cycleName;
    }


    public String getEndDate() {
        return endDate;
    }

    public List<LeaveBalance> getLeaves() {
        return leaves;
    }

    public String getStartDate() {
        return startDate;
    }

    public List<LeaveRequest> getUpcomingLeaves() {
        return upcomingLeaves;
    }

    public boolean isEocCompleted() {
        return isEocCompleted;
    }
}
