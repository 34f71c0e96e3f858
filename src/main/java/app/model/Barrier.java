/*
 * Describes one barrier as a Realm object filled from JSON: its ids, owning organisation id, name,
 * location, entry and exit devices and a permission list. getDisplayName and toString both return
 * the name.
 */
package app.model;

import io.realm.RealmList;
import io.realm.RealmObject;
import com.google.gson.annotations.SerializedName;

public class Barrier extends RealmObject {
    @SerializedName("id")
    private int id;
    @SerializedName("name")
    private String name;
    @SerializedName("organisationId")
    private int organisationId;
    @SerializedName("location")
    private String location;
    /**
     * A separate int from id, with its own getter and setter.
     */
    @SerializedName("internalBarrierId")
    private int internalBarrierId;
    /**
     * The two device keys are snake_case, while the other keys are camelCase.
     */
    @SerializedName("entry_device")
    private Device entryDevice;
    @SerializedName("exit_device")
    private Device exitDevice;
    @SerializedName("permissions")
    private RealmList<AccessPolicy> permissions;

    /**
     * After the Realm superclass constructor runs, permissions is set to null explicitly, so a new
     * instance starts with no list.
     */
    public Barrier() {
        super();
        setPermissions(null);
    }

    public void setEntryDevice(Device entryDevice) {
        this.entryDevice = entryDevice;
    }

    public int getInternalBarrierId() {
        return internalBarrierId;
    }

    public void setInternalBarrierId(int internalBarrierId) {
        this.internalBarrierId = internalBarrierId;
    }

    public String getDisplayName() {
        return getName();
    }

    /**
     * Takes a raw RealmList, so element types are not checked at compile time.
     */
    public void setPermissions(RealmList permissions) {
        this.permissions = permissions;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Device getExitDevice() {
        return exitDevice;
    }

    public int getOrganisationId() {
        return organisationId;
    }

    public void setOrganisationId(int organisationId) {
        this.organisationId = organisationId;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public Device getEntryDevice() {
        return entryDevice;
    }

    public void setExitDevice(Device exitDevice) {
        this.exitDevice = exitDevice;
    }

    /**
     * Returns null when no name is set.
     */
    @Override
    public String toString() {
        return getName();
    }
}
