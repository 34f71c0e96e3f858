/*
 * Holds one access event parsed from JSON by Gson, with its barrier, user, visitor, access point,
 * credential, event details and timestamps. Most getters return the raw fields. The date helpers
 * derive text either from the epoch seconds in accessedAt or from the date string in
 * timezonedAccess.
 */
package app.model;

import com.google.gson.annotations.SerializedName;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class AccessLog {
    /**
     * Accepts both AccessBarrier and accessBarrier as the JSON key.
     */
    @SerializedName(value = "AccessBarrier", alternate = "accessBarrier")
    private Barrier accessBarrier;
    @SerializedName("id")
    private int id;
    @SerializedName("user")
    private User user;
    @SerializedName("visitor")
    private VisitorRequest visitor;
    @SerializedName("direction")
    private String direction;
    @SerializedName("delayed")
    private boolean delayed;
    @SerializedName("createdAt")
    private String createdAt;
    @SerializedName("accessedAt")
    private String accessedAt;
    @SerializedName("accessType")
    private String accessType;
    @SerializedName("latitude")
    private String latitude;
    @SerializedName("longitude")
    private String longitude;
    @SerializedName("credentialId")
    private String credentialId;
    @SerializedName("accessPoint")
    private AccessPoint accessPoint;
    @SerializedName("accessMode")
    private String accessMode;
    @SerializedName("mobileAccessMode")
    private String mobileAccessMode;
    @SerializedName("eventType")
    private String eventType;
    @SerializedName("eventCause")
    private String eventCause;
    @SerializedName("firePanel")
    private Channel firePanel;
    @SerializedName("timezonedAccess")
    private ServerTime timezonedAccess;

    public String getAccessMode() {
        return accessMode;
    }

    public AccessPoint getAccessPoint() {
        return accessPoint;
    }

    /**
     * Joins the two strings with a comma. A missing value appears as the text null, for example
     * "null,null".
     */
    public String getLocationCoordinates() {
        return latitude + "," + longitude;
    }

    public String getCredentialId() {
        return credentialId;
    }

    public String getDirection() {
        return direction;
    }

    /**
     * accessedAt must hold whole seconds since the epoch as a decimal string. The value is scaled
     * to milliseconds, so "60" becomes 60000 ms, then formatted in English with the given pattern
     * in the default time zone. A null or non-numeric value throws NumberFormatException.
     */
    public String getAccessedAt(String datePattern) {
        long longDate = Long.parseLong(accessedAt);
        Date date = new Date(longDate * 1000);
        final SimpleDateFormat format = new SimpleDateFormat(datePattern, Locale.ENGLISH);
        return format.format(date);
    }

    public String getEventCause() {
        return eventCause;
    }

    public String getEventType() {
        return eventType;
    }

    public Channel getFirePanel() {
        return firePanel;
    }

    public int getId() {
        return id;
    }

    public String getMobileAccessMode() {
        return mobileAccessMode;
    }

    /**
     * Both this helper and getMonthShortName format getAccessedDate, so they show the current day
     * when the date string does not parse.
     */
    public String getDayOfMonth() {
        return new SimpleDateFormat("dd", Locale.ENGLISH).format(getAccessedDate());
    }

    public String getMonthShortName() {
        return new SimpleDateFormat("MMM", Locale.ENGLISH).format(getAccessedDate());
    }

    public String getAccessType() {
        return accessType;
    }

    public ServerTime getTimezonedAccess() {
        return timezonedAccess;
    }

    public User getUser() {
        return user;
    }

    public VisitorRequest getVisitor() {
        return visitor;
    }

    /**
     * Parses timezonedAccess.getDate() with the pattern yyyy-MM-dd, giving midnight of that day in
     * the default time zone. On ParseException the stack trace is printed and the current time is
     * returned. timezonedAccess must be non-null.
     */
    public Date getAccessedDate() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        Date date = new Date();
        try {
            date = format.parse(timezonedAccess.getDate());
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date;
    }
}
