/*
 * Holds the server's date, time and timestamp strings from JSON. timestamp has no getter, so
 * callers read date, time and tzAbbr.
 */
package app.model;

import com.google.gson.annotations.SerializedName;

/**
 * Server date and time with the time zone abbreviation.
 */
public class ServerTime {
    @SerializedName("tzAbbr")
    private String tzAbbr;
    @SerializedName("timestamp")
    private String timestamp;
    @SerializedName("date")
    private String date;
    @SerializedName("time")
    private String time;

    public String getDate() {
        return date;
    }

    public String getTime() {
        return time;
    }

    public String getTzAbbr() {
        return tzAbbr;
    }
}
