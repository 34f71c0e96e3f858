package app.accessconfig;

import a6.c_2;

/**
 * Only id has a getter. priority and dateRange are held but not exposed.
 */
public class ScheduleEntry {
    @c_2("id")
    private int id;
    @c_2("priority")
    private int priority;
    @c_2("dateRange")
    private DateRange dateRange;

    public int getId() {
        return id;
    }
}
