package app.accessconfig;

import a6.c_2;

/**
 * Plain year, month and day ints. Nothing is validated, so out-of-range values are kept as given.
 */
public class CalendarDate {
    @c_2("year")
    private int year;
    @c_2("month")
    private int month;
    @c_2("dayOfMonth")
    private int dayOfMonth;

    public int getDayOfMonth() {
        return dayOfMonth;
    }

    public int getMonth() {
        return month;
    }

    public int getYear() {
        return year;
    }
}
