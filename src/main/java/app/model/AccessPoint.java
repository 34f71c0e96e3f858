/*
 * Represents one access point as a Realm-stored object, filled either by Gson from JSON or by
 * copying an SDK AccessPointState through the second constructor. Most public getters and setters
 * delegate to *Value accessors that touch the fields directly, so both names read and write the
 * same storage. The JSON text in customAttribute is kept whole and parsed on demand by
 * getCustomAttributeValue. Identity in equals and hashCode rests only on the access point id and
 * name, and toString returns the name.
 */
package app.model;

import android.util.Log;

import com.google.gson.annotations.SerializedName;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.RealmResults;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

import model.AccessPointState;

public class AccessPoint extends RealmObject {

    /**
     * Log tag used by the SDK-based constructor.
     */
    private static final String TAG = "f";
    /**
     * Gson fills this from either the "id" key or the "accessPointId" key, so both payload shapes
     * map to the same field.
     */
    @SerializedName(value = "id", alternate = "accessPointId")
    private int accessPointId;
    @SerializedName("name")
    private String name;
    @SerializedName("deviceTags")
    private RealmList<String> deviceTags;
    @SerializedName("hasRemoteAccessPermission")
    private boolean hasRemoteAccessPermission;
    @SerializedName("organisationIds")
    private RealmList<String> organisationIds;
    @SerializedName("location")
    private String location;

    @SerializedName("customAttribute")
    private String customAttribute;

    @SerializedName("siteId")
    private int siteId;

    @SerializedName("siteName")
    private String siteName;

    @SerializedName("siteLocation")
    private String siteLocation;
    @SerializedName("isDefault")
    private boolean isDefault;

    private boolean selected;

    @SerializedName("organisations")
    private RealmResults<UserAccount> organisations;

    public void setCustomAttribute(String customAttribute) {
        this.customAttribute = customAttribute;
    }

    /**
     * Parses customAttribute as a JSON object on every call and reads one key from it. Only the
     * primitive boolean.class and String.class are handled; any other type, including the boxed
     * Boolean.class, yields null. A null customAttribute, or text that is not a JSON object, also
     * yields null after the stack trace is printed. A missing key gives false or an empty string,
     * since optBoolean and optString fall back to those. With customAttribute {"x":true}, asking
     * for "x" as boolean.class returns true and asking for "y" returns false.
     */
    @SuppressWarnings("unchecked")
    public <T> T getCustomAttributeValue(String attribute, Class<T> returnType) {
        if (this.getCustomAttribute() == null) {
            return null;
        }
        try {
            JSONObject jsonObject = new JSONObject(this.getCustomAttribute());
            if (returnType == boolean.class) {
                return (T) (Boolean) jsonObject.optBoolean(attribute);
            } else if (returnType == String.class) {
                return (T) jsonObject.optString(attribute);
            }
            return null;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    public int getAccessPointId() {
        return getAccessPointIdValue();
    }

    public String getName() {
        return getNameValue();
    }

    public int getSiteId() {
        return getSiteIdValue();
    }

    public void setHasRemoteAccessPermission(boolean hasRemoteAccessPermission) {
        this.hasRemoteAccessPermission = hasRemoteAccessPermission;
    }

    public String getSiteName() {
        return getSiteNameValue();
    }

    public boolean isDefault() {
        return isDefaultValue();
    }

    public boolean hasRemoteAccessPermission() {
        return getRemoteAccessPermission();
    }

    public boolean isSelected() {
        return selected;
    }

    public void setOrganisations(RealmResults realmResults) {
        this.organisations = realmResults;
    }

    public void setOrganisationIds(RealmList realmList) {
        this.organisationIds = realmList;
    }

    public void setDefault(boolean isDefault) {
        setDefaultValue(isDefault);
    }

    /**
     * Realm and Gson need this no-argument constructor to create instances; it starts with
     * organisations cleared to null.
     */
    public AccessPoint() {
        this.setOrganisations(null);
    }

    /**
     * Integer.parseInt accepts only decimal int text: "12" sets 12, while "12a" throws
     * NumberFormatException to the caller.
     */
    public void setAccessPointIdFromString(String accessPointId) {
        setAccessPointIdValue(Integer.parseInt(accessPointId));
    }

    //This constructor creates an Object of AccessPoint using the Data from AccessPointState Object from SDK
    public AccessPoint(AccessPointState accessPointState) {
        this.setOrganisations(null);
        Log.d(TAG, "Access Point List from SDK : " + accessPointState.name + " " + accessPointState.siteId);
        // accessPointState.accessPointId must be decimal text, since parseInt throws on anything
        // else and nothing here catches it.
        setAccessPointIdValue(Integer.parseInt(accessPointState.accessPointId));
        setNameValue(accessPointState.name);
        // New RealmLists are filled element by element from the SDK state, so deviceTypes and
        // orgIds must be non-null for these loops to run.
        setDeviceTags(new RealmList<>());
        for (String deviceTag: accessPointState.deviceTypes) {
            getDeviceTags().add(deviceTag);
        }
        setOrganisationIds(new RealmList<>());
        for (String orgId: accessPointState.orgIds) {
            getOrganisationIds().add(orgId);
        }
        setHasRemoteAccessPermission(accessPointState.remoteAccessAllowed);
        setCustomAttribute(accessPointState.customAttribute);
        setSiteName(accessPointState.siteName);
        setSiteId(accessPointState.siteId);
        setSiteLocation(accessPointState.siteLocation);
    }

    public void setSiteName(String siteName) {
        this.siteName = siteName;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setName(String name) {
        setNameValue(name);
    }


    public RealmList getDeviceTags() {
        return this.deviceTags;
    }

    public void setDeviceTags(RealmList realmList) {
        this.deviceTags = realmList;
    }

    public void setAccessPointIdValue(int accessPointId) {
        this.accessPointId = accessPointId;
    }

    public int getAccessPointIdValue() {
        return this.accessPointId;
    }

    public void setNameValue(String name) {
        this.name = name;
    }

    public String getNameValue() {
        return this.name;
    }

    public void setDefaultValue(boolean isDefault) {
        this.isDefault = isDefault;
    }

    public boolean isDefaultValue() {
        return this.isDefault;
    }

    public void setSiteId(int siteId) {
        this.siteId = siteId;
    }

    public String getLocation() {
        return this.location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public void setSiteLocation(String siteLocation) {
        this.siteLocation = siteLocation;
    }

    public boolean getRemoteAccessPermission() {
        return this.hasRemoteAccessPermission;
    }

    public RealmList getOrganisationIds() {
        return this.organisationIds;
    }

    public int getSiteIdValue() {
        return this.siteId;
    }

    public String getCustomAttribute() {
        return this.customAttribute;
    }

    public String getSiteNameValue() {
        return this.siteName;
    }

    /**
     * Two access points are equal when both the id and the name match, with Objects.equals
     * treating two null names as equal; site, selection and other fields are ignored.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true; //Same object

        if (!(obj instanceof AccessPoint)) {
            return false; //Obj is not AccessPoint
        }


        AccessPoint accessPoint = (AccessPoint) obj;

        if (this.getAccessPointId() != accessPoint.getAccessPointId())
            return false;

        return (Objects.equals(this.getName(), accessPoint.getName()));
    }

    public String getSiteLocation() {
        return this.siteLocation;
    }

    /**
     * Hashes the same two values that equals compares, so equal objects always share a hash code.
     */
    @Override
    public int hashCode() {
        return Objects.hash(getAccessPointId(), getName());
    }

    /**
     * Anything that renders this object through toString shows the name, or null when none is set.
     */
    @Override
    public String toString() {
        return getNameValue();
    }

}
