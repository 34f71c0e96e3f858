package app.accessconfig;

import a6.c_2;
import java.util.ArrayList;
import java.util.List;

/**
 * Recurrence rule. dates and triggers start as empty lists, but the int arrays have no initializer
 * and can be null.
 */
public class ScheduleRule {
    @c_2("id")
    private int id;
    @c_2("repeatType")
    private String repeatType;
    @c_2("filterType")
    private int filterType;
    @c_2("dates")
    private List<CalendarDate> dates = new ArrayList<>();
    /**
     * Only daysOfWeek has a getter among the arrays. Callers must handle null.
     */
    @c_2("daysOfWeek")
    private int[] daysOfWeek;
    @c_2("daysOfMonth")
    private int[] daysOfMonth;
    @c_2("weeksOfMonth")
    private int[] weeksOfMonth;
    @c_2("monthsOfYear")
    private int[] monthsOfYear;
    @c_2("daysOfYear")
    private int[] daysOfYear;
    @c_2("weeksOfYear")
    private int[] weeksOfYear;
    @c_2("triggers")
    private List<Trigger> triggers = new ArrayList<>();

    public List<CalendarDate> getDates() {
        return dates;
    }

    /**
     * Returns the stored array itself, not a copy.
     */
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
