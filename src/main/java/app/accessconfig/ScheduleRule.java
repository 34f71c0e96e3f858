/*
 * Recurrence rule read from JSON: a repeat type, an integer filter type, explicit dates, int-array
 * filters by day, week, month and year, and a list of Trigger time points.
 */
package app.accessconfig;

import com.google.gson.annotations.SerializedName;
import java.util.ArrayList;
import java.util.List;

public class ScheduleRule {
    @SerializedName("id")
    private int id;
    @SerializedName("repeatType")
    private String repeatType;
    @SerializedName("filterType")
    private int filterType;
    /**
     * The lists start empty and stay empty for a missing key, but the int arrays have no
     * initializer and are null when absent, so getDaysOfWeek can return null.
     */
    @SerializedName("dates")
    private List<CalendarDate> dates = new ArrayList<>();
    @SerializedName("daysOfWeek")
    private int[] daysOfWeek;
    @SerializedName("daysOfMonth")
    private int[] daysOfMonth;
    @SerializedName("weeksOfMonth")
    private int[] weeksOfMonth;
    @SerializedName("monthsOfYear")
    private int[] monthsOfYear;
    @SerializedName("daysOfYear")
    private int[] daysOfYear;
    @SerializedName("weeksOfYear")
    private int[] weeksOfYear;
    @SerializedName("triggers")
    private List<Trigger> triggers = new ArrayList<>();

    public List<CalendarDate> getDates() {
        return dates;
    }

    public int[] getDaysOfWeek() {
        return daysOfWeek;
    }

    public int getFilterType() {
        return filterType;
    }

    public String getRepeatType() {
        return repeatType;
    }

    public int getId() {
        return id;
    }

    public List<Trigger> getTriggers() {
        return triggers;
    }
}
