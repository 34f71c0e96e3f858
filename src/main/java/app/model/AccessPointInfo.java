/*
 * Holds an access point's id, name and location as a small Realm-stored object, filled by Gson
 * from keys of the same names.
 */
package app.model;

import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;

public class AccessPointInfo extends RealmObject {

    @SerializedName("accessPointId")
    private int accessPointId;

    @SerializedName("accessPointName")
    private String accessPointName;

    @SerializedName("accessPointLocation")
    private String accessPointLocation;

    public String getAccessPointName() {
        return accessPointName;
    }

    public void setAccessPointLocation(String accessPointLocation) {
        this.accessPointLocation = accessPointLocation;
    }

    public int getAccessPointId() {
        return accessPointId;
    }

    public void setAccessPointName(String accessPointName) {
        this.accessPointName = accessPointName;
    }

    public String getAccessPointLocation() {
        return accessPointLocation;
    }

    /**
     * A list that renders items through toString shows the name; the result is null when no name
     * is set.
     */
    @Override
    public String toString() {
        return getAccessPointName();
    }

    public void setAccessPointId(int accessPointId) {
        this.accessPointId = accessPointId;
    }
}
