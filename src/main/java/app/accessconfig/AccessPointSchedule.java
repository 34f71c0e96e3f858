package app.accessconfig;

import a6.c_2;
import java.util.ArrayList;
import java.util.List;

/**
 * scheduleSections here holds ScheduleEntry, while AccessorData uses the same name for
 * ScheduleRule.
 */
public class AccessPointSchedule {
    @c_2("id")
    private String id;
    @c_2("scheduleSections")
    private List<ScheduleEntry> scheduleSections = new ArrayList<>();


    public String getId() {
        return id;
    }

    public List<ScheduleEntry> getScheduleSections() {
        return scheduleSections;
    }
}
