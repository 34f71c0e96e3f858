/*
 * Groups one FeatureToggle per app module (visitors, attendance, access and dashboard) in a Realm
 * object built from JSON.
 */
package app.model;

import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;

public class Modules extends RealmObject {
    @SerializedName("visitorsModule")
    private FeatureToggle visitorsModule;
    @SerializedName("attendanceModule")
    private FeatureToggle attendanceModule;
    @SerializedName("accessModule")
    private FeatureToggle accessModule;
    @SerializedName("dashboardModule")
    private FeatureToggle dashboardModule;

    /**
     * Returns null when the JSON had no dashboardModule key, so check it before calling
     * getEnabledState; the same holds for the other three getters.
     */
    public FeatureToggle getDashboardModule() {
        return dashboardModule;
    }

    public FeatureToggle getVisitorsModule() {
        return visitorsModule;
    }

    public FeatureToggle getAttendanceModule() {
        return attendanceModule;
    }

    public FeatureToggle getAccessModule() {
        return accessModule;
    }
}
