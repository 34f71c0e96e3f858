/*
 * Stores a user's settings as a Realm object filled by Gson: visitor privilege, work email, roles,
 * home site, gps, unlock settings, access expiry, device-lock mismatch, org user id and the
 * site-filter flag. Most public getters delegate to *Value or *Flag accessors that read the field
 * directly, and the setters write those same fields, so either name reaches the same storage.
 */
package app.model;

import com.google.gson.annotations.SerializedName;

import io.realm.RealmList;
import io.realm.RealmObject;

import java.io.Serializable;
import java.util.Date;

public class UserSettings extends RealmObject implements Serializable {
    /**
     * Boxed so that an absent key stays null rather than false; getVisitorPrivilege and
     * getVisitorPrivilegeValue both return it through getVisitorPrivilegeFlag.
     */
    @SerializedName("visitorPrivilege")
    private Boolean visitorPrivilege;
    @SerializedName("workEmail")
    private String workEmail;
    @SerializedName("roles")
    private RealmList<Item> roles;
    @SerializedName("homeSiteId")
    private int homeSiteId;
    @SerializedName("gps")
    private boolean gps;
    @SerializedName("unlockSettings")
    private AccessSettings unlockSettings;
    /**
     * Also boxed: null means the payload gave no value, which is distinct from false. It is read
     * through getAccessExpiredValue.
     */
    @SerializedName("accessExpired")
    private Boolean accessExpired;
    @SerializedName("accessExpiresAt")
    private Date accessExpiresAt;
    @SerializedName("deviceLockMismatch")
    private boolean deviceLockMismatch;

    /**
     * orgUserId is 0 when the key is missing, since int fields start at 0.
     */
    @SerializedName("orgUserId")
    private int orgUserId;
    /**
     * This field has a getter but no setter, so only deserialization sets it.
     */
    @SerializedName("siteFilterDisabled")
    private boolean siteFilterDisabled;

    public boolean isSiteFilterDisabled() {
        return siteFilterDisabled;
    }

    public void setWorkEmailValue(String workEmail) {
        this.workEmail = workEmail;
    }

    public Date getAccessExpiresAt() {
        return getAccessExpiresAtValue();
    }

    public int getHomeSiteId() {
        return getHomeSiteIdValue();
    }

    public int getOrgUserId() {
        return getOrgUserIdValue();
    }

    public RealmList<Item> getRoles() {
        return getRolesValue();
    }

    public AccessSettings getUnlockSettings() {
        return getUnlockSettingsValue();
    }

    public Boolean getVisitorPrivilege() {
        return getVisitorPrivilegeFlag();
    }

    public String getWorkEmail() {
        return getWorkEmailValue();
    }

    public boolean isDeviceLockMismatch() {
        return isDeviceLockMismatchValue();
    }

    public boolean isGps() {
        return isGpsValue();
    }

    /**
     * Gives the same result as getVisitorPrivilege; both may return null.
     */
    public Boolean getVisitorPrivilegeValue() {
        return getVisitorPrivilegeFlag();
    }

    public void setAccessExpiredValue(Boolean accessExpired) {
        this.accessExpired = accessExpired;
    }

    public void setVisitorPrivilegeFlag(Boolean isVistPrivilegeEnabled) {
        this.visitorPrivilege = isVistPrivilegeEnabled;
    }

    public String getWorkEmailValue() {
        return this.workEmail;
    }

    /**
     * Takes a raw RealmList, so element types are not checked at compile time, even though
     * getRoles returns the list as RealmList<Item>.
     */
    public void setRoles(RealmList realmList) {
        this.roles = realmList;
    }

    public void setOrgUserIdValue(int orgUserId) {
        this.orgUserId = orgUserId;
    }

    public RealmList<Item> getRolesValue() {
        return this.roles;
    }

    public void setHomeSiteIdValue(int homeSiteId) {
        this.homeSiteId = homeSiteId;
    }

    public void setGpsValue(boolean isGpsEnabled) {
        this.gps = isGpsEnabled;
    }

    public boolean isGpsValue() {
        return this.gps;
    }


    public void setUnlockSettingsValue(AccessSettings accessSettings) {
        this.unlockSettings = accessSettings;
    }

    public AccessSettings getUnlockSettingsValue() {
        return this.unlockSettings;
    }


    public Boolean getAccessExpiredValue() {
        return this.accessExpired;
    }

    public void setAccessExpiresAtValue(Date accessExpiresAt) {
        this.accessExpiresAt = accessExpiresAt;
    }

    public Date getAccessExpiresAtValue() {
        return this.accessExpiresAt;
    }

    public void setDeviceLockMismatchValue(boolean deviceLockMismatch) {
        this.deviceLockMismatch = deviceLockMismatch;
    }
    public boolean isDeviceLockMismatchValue() {
        return this.deviceLockMismatch;
    }

    public int getHomeSiteIdValue() {
        return this.homeSiteId;
    }

    public int getOrgUserIdValue() {
        return this.orgUserId;
    }

    public Boolean getVisitorPrivilegeFlag() {
        return this.visitorPrivilege;
    }
}
