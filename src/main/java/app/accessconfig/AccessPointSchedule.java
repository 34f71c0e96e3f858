/*
 * Binds an id to its list of ScheduleEntry items under the JSON key scheduleSections; the list
 * starts empty and stays empty when the key is absent.
 */
package app.accessconfig;

import com.google.gson.annotations.SerializedName;
import java.util.ArrayList;
import java.util.List;

public class AccessPointSchedule {
    @SerializedName("id")
    private String id;
    @SerializedName("scheduleSections")
    private List<ScheduleEntry> scheduleSections = new ArrayList<>();


    public String getId() {
        return id;
    }

    public List<ScheduleEntry> getScheduleSections() {
        return scheduleSections;
    }
}
