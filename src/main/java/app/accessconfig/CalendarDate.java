/*
 * Gson-mapped year, month and day-of-month triple; each is a primitive int and reads as 0 when its
 * key is absent.
 */
package app.accessconfig;

import com.google.gson.annotations.SerializedName;

public class CalendarDate {
    @SerializedName("year")
    private int year;
    @SerializedName("month")
    private int month;
    @SerializedName("dayOfMonth")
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
