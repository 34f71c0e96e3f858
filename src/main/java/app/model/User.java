/*
 * Models a user profile stored by Realm and filled by Gson from JSON, covering identity, contact
 * details, role, access settings, card and device-lock flags, site links and reporting lines. The
 * public accessors for id, name, email, phone, employee code, gps, creation date and access points
 * delegate to *Value or *Date methods that read or write the field directly, so either name
 * reaches the same storage. getRoleDisplayName turns a role code into a label, and toString
 * returns the name.
 */
package app.model;

import android.util.Log;

import com.google.gson.annotations.SerializedName;

import io.realm.RealmList;
import io.realm.RealmObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class User extends RealmObject implements Serializable {
    /**
     * Gson reads this from either "id" or "userId", so payloads using either key fill the same
     * field.
     */
    @SerializedName(value = "id", alternate = "userId")
    private int id;
    @SerializedName("name")
    private String name;
    @SerializedName("email")
    private String email;
    @SerializedName("phone")
    private String phone;
    @SerializedName("role")
    private String role;
    @SerializedName("gps")
    private boolean gps;
    @SerializedName("isSignedUp")
    private boolean signedUp;
    @SerializedName("isPhoneVerified")
    private boolean phoneVerified;
    @SerializedName("attributes")
    private ArrayList<Attribute> attributes;
    @SerializedName("roles")
    private RealmList<Item> roles;
    @SerializedName("employeeCode")
    private String employeeCode;
    @SerializedName("greytHrAccessCode")
    private String greytHrAccessCode;
    @SerializedName("createdAt")
    private Date createdAt;
    @SerializedName("deactivatedOn")
    private Date deactivatedOn;
    /**
     * This serialized name uses an underscore, unlike the camelCase keys around it, so the JSON
     * must send "access_barriers" for this list to be filled.
     */
    @SerializedName("access_barriers")
    private RealmList<Barrier> accessBarriers;
    @SerializedName("accessPoint")
    private RealmList<AccessPoint> accessPoints;
    /**
     * reportingTo and reportees nest further User objects, so a payload can carry a tree of users.
     */
    @SerializedName("reportingTo")
    private User reportingTo;
    @SerializedName("reportees")
    private List<User> reportees;
    @SerializedName("homeSite")
    private OrgUnit homeSite;
    /**
     * homeSiteId is a separate number from the nested homeSite object; nothing here keeps the two
     * in step.
     */
    @SerializedName("homeSiteId")
    private int homeSiteId;
    @SerializedName("adminOfSites")
    private List<OrgUnit> adminOfSites;
    @SerializedName("cardAssigned")
    private boolean cardAssigned;
    @SerializedName("cardDetails")
    private CardData cardDetails;
    @SerializedName("card")
    private boolean card;
    @SerializedName("fingerprint")
    private boolean fingerprint;
    @SerializedName("onlyNfc")
    private boolean onlyNfc;
    @SerializedName("approveDeviceLock")
    private boolean approveDeviceLock;
    @SerializedName("unlockSettings")
    private AccessSettings unlockSettings;
    /**
     * Boxed so that a missing key stays null and can be told apart from an explicit false.
     */
    @SerializedName("accessExpired")
    private Boolean accessExpired;
    @SerializedName("accessExpiresAt")
    private Date accessExpiresAt;
    @SerializedName("gender")
    private String gender;
    @SerializedName("accessorId")
    private int accessorId;
    @SerializedName("joiningDate")
    private Date joiningDate;
    @SerializedName("tempPermissionsAdded")
    private boolean tempPermissionsAdded;
    @SerializedName("probationPeriod")
    private int probationPeriod;

    public Date getCreatedAtDate() {
        return this.createdAt;
    }

    public void setEmployeeCodeValue(String employeeCode) {
        this.employeeCode = employeeCode;
    }

    public String getGreytHrAccessCode() {
        return this.greytHrAccessCode;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public Date getAccessExpiresAt() {
        return accessExpiresAt;
    }

    public int getAccessorId() {
        return accessorId;
    }

    public List<OrgUnit> getAdminOfSites() {
        return adminOfSites;
    }

    public ArrayList<Attribute> getAttributes() {
        return attributes;
    }

    public CardData getCardDetails() {
        return cardDetails;
    }

    public Date getCreatedAt() {
        return getCreatedAtDate();
    }

    public Date getDeactivatedOn() {
        return deactivatedOn;
    }

    public String getEmail() {
        return getEmailValue();
    }

    public String getEmployeeCode() {
        return getEmployeeCodeValue();
    }

    public String getGender() {
        return gender;
    }

    public OrgUnit getHomeSite() {
        return homeSite;
    }

    public int getHomeSiteId() {
        return homeSiteId;
    }

    public int getId() {
        return getIdValue();
    }

    public Date getJoiningDate() {
        return joiningDate;
    }

    public String getName() {
        return getNameValue();
    }

    public String getPhone() {
        return getPhoneValue();
    }

    public int getProbationPeriod() {
        return probationPeriod;
    }

    public List<User> getReportees() {
        return reportees;
    }

    public User getReportingTo() {
        return reportingTo;
    }

    /**
     * getEmployeeCode returns through this method, and both setEmployeeCode and
     * setEmployeeCodeValue end at the same field.
     */
    public String getEmployeeCodeValue() {
        return employeeCode;
    }

    public void setAccessBarriers(RealmList realmList) {
        this.accessBarriers = realmList;
    }

    public void setCreatedAtDate(Date date) {
        this.createdAt = date;
    }

    /**
     * Returned as a raw RealmList, so callers must cast the elements themselves.
     */
    public RealmList getAccessBarriers() {
        return accessBarriers;
    }

    public RealmList<Item> getRoles() {
        return roles;
    }

    public AccessSettings getUnlockSettings() {
        return unlockSettings;
    }

    /**
     * Returns the boxed value, which may be null; unboxing it into a boolean without a check
     * throws NullPointerException.
     */
    public Boolean getAccessExpired() {
        return accessExpired;
    }

    public boolean isCardAssigned() {
        return cardAssigned;
    }

    public boolean isCard() {
        return card;
    }

    public boolean isApproveDeviceLock() {
        return approveDeviceLock;
    }

    public boolean isFingerprint() {
        return fingerprint;
    }

    /**
     * isGps goes through isGpsValue, and setGps goes through setGpsValue, so both reach the same
     * gps field.
     */
    public boolean isGps() {
        return isGpsValue();
    }

    public boolean isSignedUp() {
        return signedUp;
    }

    public boolean isPhoneVerified() {
        return phoneVerified;
    }

    public void setPhoneVerified(boolean phoneVerified) {
        this.phoneVerified = phoneVerified;
    }

    /**
     * Maps the role code passed in as the argument, not the role field, to a label by exact,
     * case-sensitive comparison. "site_admin" gives "Site admin" and "manager" gives "Manager",
     * while "Manager" or any unknown code falls through to the generic user label. A null argument
     * throws NullPointerException because equals is called on it.
     */
    public String getRoleDisplayName(String role) {
        if (role.equals("super_admin"))
            return "Super admin";
        if (role.equals("site_admin"))
            return "Site admin";
        if (role.equals("manager"))
            return "Manager";
        if (role.equals("frontdesk"))
            return "Frontdesk";
        return "Acme user";
    }

    /**
     * Delegates to setAccessPointsValue, which stores a raw RealmList; only this typed parameter
     * checks the element type at compile time.
     */
    public void setAccessPoints(RealmList<AccessPoint> accessPoints) {
        setAccessPointsValue(accessPoints);

    }

    public void setCardAssigned(boolean cardAssigned) {
        this.cardAssigned = cardAssigned;
    }

    public void setCardDetails(CardData cardDetails) {
        this.cardDetails = cardDetails;
    }

    public void setGpsValue(boolean gps) {
        this.gps = gps;
    }

    public void setCard(boolean card) {
        this.card = card;
    }

    public void setApproveDeviceLock(boolean approveDeviceLock) {
        this.approveDeviceLock = approveDeviceLock;
    }

    public void setEmail(String email) {
        setEmailValue(email);
    }

    public void setEmployeeCode(String employeeCode) {
        setEmployeeCodeValue(employeeCode);
    }

    public void setFingerprint(boolean fingerprint) {
        this.fingerprint = fingerprint;
    }

    public void setGps(boolean gps) {
        setGpsValue(gps);
    }

    public void setHomeSite(OrgUnit homeSite) {
        this.homeSite = homeSite;
    }

    /**
     * Returns the name, which is null until a name is set or deserialized.
     */
    @Override
    public String toString() {
        return getNameValue();
    }


    /**
     * Logs the id under the "userId" tag before storing it, so each id change through this setter
     * appears in the log; setIdValue stores the id without logging.
     */
    public void setId(int id) {
        Log.d("userId", id + "");
        setIdValue(id);
    }

    public void setName(String name) {
        setNameValue(name);
    }

    public void setPhone(String phone) {
        setPhoneValue(phone);
    }

    public void setAccessPointsValue(RealmList realmList) {
        this.accessPoints = realmList;
    }

    /**
     * Raw type, like getAccessBarriers, so the elements need a cast.
     */
    public RealmList getAccessPointsValue() {
        return accessPoints;
    }

    public void setSignedUp(boolean isSignedUp) {
        this.signedUp = isSignedUp;
    }

    public void setIdValue(int userId) {
        this.id = userId;
    }

    public int getIdValue() {
        return id;
    }

    public void setNameValue(String name) {
        this.name = name;
    }

    public String getNameValue() {
        return name;
    }

    public void setPhoneValue(String phone) {
        this.phone = phone;
    }

    public void setGreytHrAccessCode(String greytHrAccessCode) {
        this.greytHrAccessCode = greytHrAccessCode;
    }

    public void setEmailValue(String email) {
        this.email = email;
    }

    public String getRole() {
        return this.role;
    }

    public String getEmailValue() {
        return this.email;
    }

    public boolean isGpsValue() {
        return this.gps;
    }

    public String getPhoneValue() {
        return this.phone;
    }
}
