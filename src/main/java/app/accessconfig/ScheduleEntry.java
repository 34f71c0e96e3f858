/*
 * One schedule section with an id, a priority and a DateRange that is null when absent; only the
 * id has a getter.
 */
package app.accessconfig;

import com.google.gson.annotations.SerializedName;

public class ScheduleEntry {
    @SerializedName("id")
    private int id;
    @SerializedName("priority")
    private int priority;
    @SerializedName("dateRange")
    private DateRange dateRange;

    public int getId() {
        return id;
    }
}
