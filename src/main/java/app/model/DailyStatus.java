/*
 * One status record for an organisation and a date, stored in Realm and mapped to JSON, with a
 * status string and a geo status string. The alias methods getStatus, getGeoStatus, setStatus,
 * setGeoStatus, setForDateValue and setOrganisationIdValue forward to the plain accessors.
 */
package app.model;

import io.realm.RealmObject;
import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class DailyStatus extends RealmObject {
    @SerializedName("organisationId")
    private int organisationId;
    @SerializedName("forDate")
    private Date forDate;
    @SerializedName("currentStatus")
    private String currentStatus;
    @SerializedName("currentGeoStatus")
    private String currentGeoStatus;

    /**
     * Left empty because Realm model classes need a no-argument constructor.
     */
    public DailyStatus() {
    }

    /**
     * forDate is copied with clone, so later changes to the caller's Date do not reach this
     * record. A null forDate throws NullPointerException.
     */
    public DailyStatus(int organisationId, Date forDate, String currentStatus, String currentGeoStatus) {
        super();
        setOrganisationId(organisationId);
        setCurrentStatus(currentStatus);
        setCurrentGeoStatus(currentGeoStatus);
        setForDate((Date) forDate.clone());
    }

    public String getCurrentStatus() {
        return currentStatus;
    }

    public String getGeoStatus() {
        return getCurrentGeoStatus();
    }

    public String getStatus() {
        return getCurrentStatus();
    }

    public void setGeoStatus(String geoStatus) {
        setCurrentGeoStatus(geoStatus);
    }

    public void setStatus(String status) {
        setCurrentStatus(status);
    }

    public void setForDateValue(Date forDate) {
        setForDate(forDate);
    }

    public void setOrganisationIdValue(int organisationId) {
        setOrganisationId(organisationId);
    }

    public void setCurrentGeoStatus(String currentGeoStatus) {
        this.currentGeoStatus = currentGeoStatus;
    }

    public String getCurrentGeoStatus() {
        return currentGeoStatus;
    }

    /**
     * Unlike the constructor, this setter keeps the caller's Date reference.
     */
    public void setForDate(Date forDate) {
        this.forDate = forDate;
    }

    public Date getForDate() {
        return forDate;
    }

    public int getOrganisationId() {
        return organisationId;
    }

    public void setOrganisationId(int organisationId) {
        this.organisationId = organisationId;
    }

    public void setCurrentStatus(String currentStatus) {
        this.currentStatus = currentStatus;
    }
}
