/*
 * Stores an account's type, role, privileges, feature modules, settings objects, permissions and
 * access points as a Realm object that Gson also fills from JSON. The public getters and setters
 * delegate to the proxy interface's *Value methods, which are the only code that touches the
 * fields. getRoleLabel turns a role key into display text. updateAccessPoints merges a fresh list
 * into the stored access-point list in place, so anything holding that stored list sees the
 * change.
 */
package app.model;

import com.google.gson.annotations.SerializedName;
import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.app_model_UserAccountRealmProxyInterface;

import java.util.Date;

public class UserAccount extends RealmObject implements app_model_UserAccountRealmProxyInterface {

  @SerializedName("type")
  private String type;

  @SerializedName("userRole")
  private String userRole;

  @SerializedName("privileges")
  private RealmList<String> privileges;

  @SerializedName("features")
  private Modules features;

  @SerializedName("retrofit")
  private boolean retrofit;

  @SerializedName("userInfo")
  private UserSettings userInfo;

  @SerializedName("location")
  private String location;

  @SerializedName("geoSettings")
  private GeoSettings geoSettings;

  @SerializedName("unlockSettings")
  private AccessSettings unlockSettings;

  @SerializedName("visitorSettings")
  private VisitorSettings visitorSettings;

  @SerializedName("onlyNfc")
  private boolean onlyNfc;

  @SerializedName("deviceLockMismatch")
  private boolean deviceLockMismatch;

  @SerializedName("cardType")
  private String cardType;

  @SerializedName("orgId")
  private int orgId;

  @SerializedName("name")
  private String name;

  @SerializedName("permissions")
  private RealmList<AccessPolicy> permissions;

  @SerializedName("accessExpired")
  private boolean accessExpired;

  @SerializedName("lastUpdate")
  private Date lastUpdate;

  @SerializedName("accessPoints")
  private RealmList<AccessPoint> accessPoints;

  /**
   * Public no-argument constructor, needed by Realm and used by Gson.
   */
  public UserAccount() {
  }

  @Override public VisitorSettings visitorSettingsValue() {
    return visitorSettings;
  }

  @Override public String userRoleValue() {
    return userRole;
  }

  public RealmList<AccessPoint> getAccessPoints() {
    return accessPointsValue();
  }

  public String getCardType() {
    return cardTypeValue();
  }

  public Modules getFeatures() {
    return featuresValue();
  }

  public int getOrgId() {
    return orgIdValue();
  }

  public String getName() {
    return nameValue();
  }

  public String getUserRole() {
    return typeValue();
  }

  public AccessSettings getUnlockSettings() {
    return unlockSettingsValue();
  }

  public UserSettings getUserInfo() {
    return userInfoValue();
  }

  public VisitorSettings getVisitorSettings() {
    return visitorSettingsValue();
  }

  public boolean isAccessExpired() {
    return accessExpiredValue();
  }

  /**
   * Compares type2 with equals against four fixed keys, case-sensitively. For example, manager
   * gives Manager, while Manager or any unknown key gives the default label. type2 must not be
   * null, because equals is called on it.
   */
  public String getRoleLabel(String type2) {
    if (type2.equals("super_admin")) return "Super admin";
    if (type2.equals("site_admin")) return "Site admin";
    if (type2.equals("manager")) return "Manager";
    if (type2.equals("frontdesk")) return "Frontdesk";

    return "Renvinia user";
  }

  // Adds access points missing from the stored list and drops those no longer present.
  public void updateAccessPoints(RealmList<AccessPoint> newAccessPointList) {
    // Entries to drop are gathered here and removed after the loops, so the stored list is not
    // changed while the second for-each is iterating over it.
    RealmList<AccessPoint> trash = new RealmList<>();

    // First pass: appends each new entry that no stored entry equals, by AccessPoint.equals.
    // Stored order is kept and additions go to the end; for example, stored [A, B] and new [B, C]
    // give [A, B, C].
    for (AccessPoint entry : newAccessPointList) {
      int idx = 0;
      while (idx < accessPointsValue().size() && !entry.equals(accessPointsValue().get(idx))) {
        idx++;
      }
      if (idx == accessPointsValue().size()) {
        accessPointsValue().add(entry);
      }
    }
    // Second pass, over the list that now includes the additions: a stored entry equal to no new
    // entry is marked for removal. Continuing the example, A is marked, so the result is [B, C].
    // The cast is needed because accessPointsValue returns a raw RealmList.
    for (AccessPoint entry2 : (RealmList<AccessPoint>) accessPointsValue()) {
      int idx2 = 0;
      while (idx2 < newAccessPointList.size() && !entry2.equals(newAccessPointList.get(idx2))) {
        idx2++;
      }
      if (idx2 == newAccessPointList.size()) {
        trash.add(entry2);
      }
    }
    // Both lists must be non-null. On a Realm-managed account, the appends and this removal need
    // an open write transaction. Each pass costs about stored × new equality checks.
    accessPointsValue().removeAll(trash);
  }

  public void setLastUpdate(Date lastUpdate) {
    setLastUpdateValue(lastUpdate);
  }

  @Override public void setUserRoleValue(String userRole) {
    this.userRole = userRole;
  }

  @Override public void setUserInfoValue(UserSettings userInfo) {
    this.userInfo = userInfo;
  }

  @Override public void setFeaturesValue(Modules features) {
    this.features = features;
  }

  @Override public boolean onlyNfcValue() {
    return onlyNfc;
  }

  @Override public boolean retrofitValue() {
    return retrofit;
  }

  @Override public void setRetrofitValue(boolean retrofit) {
    this.retrofit = retrofit;
  }

  @Override public void setGeoSettingsValue(GeoSettings geoSettings) {
    this.geoSettings = geoSettings;
  }

  @Override public Modules featuresValue() {
    return features;
  }

  @Override public String typeValue() {
    return type;
  }

  @Override public void setOrgIdValue(int orgId) {
    this.orgId = orgId;
  }

  @Override public int orgIdValue() {
    return orgId;
  }

  @Override public void setTypeValue(String type) {
    this.type = type;
  }

  @Override public void setLastUpdateValue(Date lastUpdate) {
    this.lastUpdate = lastUpdate;
  }

  @Override public void setNameValue(String name) {
    this.name = name;
  }

  @Override public RealmList permissionsValue() {
    return permissions;
  }

  @Override public String nameValue() {
    return name;
  }

  @Override public void setPrivilegesValue(RealmList privileges) {
    this.privileges = privileges;
  }

  @Override public GeoSettings geoSettingsValue() {
    return geoSettings;
  }

  @Override public String locationValue() {
    return location;
  }

  @Override public void setAccessExpiredValue(boolean accessExpired) {
    this.accessExpired = accessExpired;
  }

  @Override public void setLocationValue(String location) {
    this.location = location;
  }

  @Override public String cardTypeValue() {
    return cardType;
  }

  @Override public void setCardTypeValue(String cardType) {
    this.cardType = cardType;
  }

  /**
   * The interface methods use raw RealmList types, so callers that want typed elements must cast,
   * as updateAccessPoints does.
   */
  @Override public RealmList accessPointsValue() {
    return accessPoints;
  }

  @Override public void setAccessPointsValue(RealmList accessPoints) {
    this.accessPoints = accessPoints;
  }

  @Override public void setPermissionsValue(RealmList permissions) {
    this.permissions = permissions;
  }

  @Override public void setOnlyNfcValue(boolean onlyNfc) {
    this.onlyNfc = onlyNfc;
  }

  @Override public void setVisitorSettingsValue(VisitorSettings visitorSettings) {
    this.visitorSettings = visitorSettings;
  }

  @Override public void setUnlockSettingsValue(AccessSettings unlockSettings) {
    this.unlockSettings = unlockSettings;
  }

  @Override public boolean accessExpiredValue() {
    return accessExpired;
  }

  @Override public AccessSettings unlockSettingsValue() {
    return unlockSettings;
  }

  @Override public RealmList privilegesValue() {
    return privileges;
  }

  @Override public Date lastUpdateValue() {
    return lastUpdate;
  }

  @Override public boolean deviceLockMismatchValue() {
    return deviceLockMismatch;
  }

  @Override public UserSettings userInfoValue() {
    return userInfo;
  }

  @Override public void setDeviceLockMismatchValue(boolean deviceLockMismatch) {
    this.deviceLockMismatch = deviceLockMismatch;
  }
}
