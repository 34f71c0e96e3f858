package app.model;

import io.realm.RealmList;
import io.realm.RealmObject;
import serialization.ConfigField;

/**
 * A barrier with its entry and exit devices and access policies, stored through Realm.
 */
public class Barrier extends RealmObject {
    @ConfigField("id")
    private int id;
    @ConfigField("name")
    private String name;
    @ConfigField("organisationId")
    private int organisationId;
    @ConfigField("location")
    private String location;
    @ConfigField("internalBarrierId")
    private int internalBarrierId;
    /**
     * Key names mix snake_case here with camelCase elsewhere. Each ConfigField string stays
     * exactly as written.
     */
    @ConfigField("entry_device")
    private Device entryDevice;
    @ConfigField("exit_device")
    private Device exitDevice;
    @ConfigField("permissions")
    private RealmList<AccessPolicy> permissions;

    /**
     * permissions stays null until setPermissions gives a list.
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

    /**
     * Same as getName() and toString(). All three return null for an unnamed barrier.
     */
    public String getDisplayName() {
        return getName();
    }

    /**
     * Takes a raw RealmList, so the element type is not checked against AccessPolicy at compile
     * time.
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

    @Override
    public String toString() {
        return getName();
    }
}
