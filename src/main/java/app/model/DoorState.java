/*
 * Records the door state reported for one access point, stored by Realm and filled either by Gson
 * from JSON or through the four-value constructor. Public getters and setDoorState delegate to
 * *Value accessors that touch the fields directly, so both paths share the same storage.
 */
package app.model;

import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;

public class DoorState extends RealmObject {

    /**
     * Gson accepts either the "id" or the "accessPointId" key, which are the same keys AccessPoint
     * uses for its id.
     */
    @SerializedName(value = "id", alternate = "accessPointId")
    private int accessPointId;

    @SerializedName("doorState")
    private String doorState;

    @SerializedName("showDoorState")
    private boolean showDoorState;

    @SerializedName("doorStatesWarningText")
    private String doorStatesWarningText;

    /**
     * Realm needs this empty constructor to create instances, and Gson can use it too.
     */
    public DoorState() {
    }


    /**
     * Sets all four fields at once through the *Value setters; for example, id 7 with
     * showDoorState true and a null warningText stores no warning.
     */
    public DoorState(int accessPointId, String currentDoorState, boolean showDoorState, String warningText) {
        this.setAccessPointIdValue(accessPointId);
        this.setDoorStateValue(currentDoorState);
        this.setShowDoorStateValue(showDoorState);
        this.setDoorStatesWarningTextValue(warningText);
    }


    public boolean isShowDoorStateValue() {
        return this.showDoorState;
    }

    public void setAccessPointIdValue(int accessPointId) {
        this.accessPointId = accessPointId;
    }

    public void setDoorStateValue(String doorState) {
        this.doorState = doorState;
    }

    public int getAccessPointIdValue() {
        return this.accessPointId;
    }

    public String getDoorStateValue() {
        return this.doorState;
    }

    public void setDoorStatesWarningTextValue(String doorStatesWarningText) {
        this.doorStatesWarningText = doorStatesWarningText;
    }

    public String getDoorStatesWarningTextValue() {
        return this.doorStatesWarningText;
    }

    public void setShowDoorStateValue(boolean showDoorState) {
        this.showDoorState = showDoorState;
    }

    public String getDoorState() {
        return getDoorStateValue();
    }

    public String getDoorStatesWarningText() {
        return getDoorStatesWarningTextValue();
    }

    public int getAccessPointId() {
        return getAccessPointIdValue();
    }

    public boolean isShowDoorState() {
        return isShowDoorStateValue();
    }

    public void setDoorState(String doorState) {
        setDoorStateValue(doorState);
    }
}
