/*
 * Stand-in for the accessor interface that Realm's annotation processor generates for app.model.UserAccount
 * (here with the xxxValue()/setXxxValue() names the model implements).
 */
package io.realm;

import app.model.*;
import java.util.Date;

public interface app_model_UserAccountRealmProxyInterface {
    VisitorSettings visitorSettingsValue();
    String userRoleValue();
    void setUserRoleValue(String userRole);
    void setUserInfoValue(UserSettings userInfo);
    void setFeaturesValue(Modules features);
    boolean onlyNfcValue();
    boolean retrofitValue();
    void setRetrofitValue(boolean retrofit);
    void setGeoSettingsValue(GeoSettings geoSettings);
    Modules featuresValue();
    String typeValue();
    void setOrgIdValue(int orgId);
    int orgIdValue();
    void setTypeValue(String type);
    void setLastUpdateValue(Date lastUpdate);
    void setNameValue(String name);
    RealmList permissionsValue();
    String nameValue();
    void setPrivilegesValue(RealmList privileges);
    GeoSettings geoSettingsValue();
    String locationValue();
    void setAccessExpiredValue(boolean accessExpired);
    void setLocationValue(String location);
    String cardTypeValue();
    void setCardTypeValue(String cardType);
    RealmList accessPointsValue();
    void setAccessPointsValue(RealmList accessPoints);
    void setPermissionsValue(RealmList permissions);
    void setOnlyNfcValue(boolean onlyNfc);
    void setVisitorSettingsValue(VisitorSettings visitorSettings);
    void setUnlockSettingsValue(AccessSettings unlockSettings);
    boolean accessExpiredValue();
    AccessSettings unlockSettingsValue();
    RealmList privilegesValue();
    Date lastUpdateValue();
    boolean deviceLockMismatchValue();
    UserSettings userInfoValue();
    void setDeviceLockMismatchValue(boolean deviceLockMismatch);
}
