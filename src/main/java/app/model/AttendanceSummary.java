/*
 * Counts attendance outcomes (on time, late, absent) and how many people are currently inside or
 * outside the office, as integers from JSON. Unlike most of these models, it has a setter for
 * every count, so code can build or adjust a summary after parsing.
 */
package app.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class AttendanceSummary implements Serializable {
    /**
     * A count stays at the int default of 0 when the JSON leaves its key out.
     */
    @SerializedName("onTime")
    private int onTime;
    @SerializedName("late")
    private int late;
    @SerializedName("absent")
    private int absent;
    @SerializedName("currOutsideOffice")
    private int currOutsideOffice;
    @SerializedName("currInsideOffice")
    private int currInsideOffice;


    public int getAbsent() {
        return absent;
    }

    public int getCurrInsideOffice() {
        return currInsideOffice;
    }

    public int getCurrOutsideOffice() {
        return currOutsideOffice;
    }

    public int getLate() {
        return late;
    }

    public int getOnTime() {
        return onTime;
    }

    public void setAbsent(int absent) {
        this.absent = absent;
    }

    public void setCurrInsideOffice(int currInsideOffice) {
        this.currInsideOffice = currInsideOffice;
    }

    public void setCurrOutsideOffice(int currOutsideOffice) {
        this.currOutsideOffice = currOutsideOffice;
    }

    public void setLate(int late) {
        this.late = late;
    }

    public void setOnTime(int onTime) {
        this.onTime = onTime;
    }
}
