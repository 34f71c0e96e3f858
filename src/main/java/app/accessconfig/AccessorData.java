/*
 * Top-level Gson shape for an accessor's configuration: its mobile id, access points, shared
 * calibration and common settings, credentials, schedule rules and per-access-point schedules.
 * Getters hand back the live lists, not copies.
 */
package app.accessconfig;

import com.google.gson.annotations.SerializedName;
import java.util.ArrayList;
import java.util.List;

public class AccessorData {
    @SerializedName("mobileId")
    private int mobileId;
    /**
     * Unlike the three lists below, this one has no initializer, so it is null when accessPoints
     * is missing from the JSON.
     */
    @SerializedName("accessPoints")
    private List<AccessPoint> accessPoints;
    @SerializedName("calibrationSettings")
    private CalibrationSettings calibrationSettings;
    @SerializedName("commonAccessPointSettings")
    private CommonAccessPointSettings commonAccessPointSettings;
    @SerializedName("accessorId")
    private int accessorId;
    @SerializedName("mobileCredentials")
    private List<MobileCredential> mobileCredentials = new ArrayList<>();
    /**
     * Here the key scheduleSections holds ScheduleRule objects, while the same key inside
     * AccessPointSchedule holds ScheduleEntry objects.
     */
    @SerializedName("scheduleSections")
    private List<ScheduleRule> scheduleSections = new ArrayList<>();
    @SerializedName("accessPointSchedules")
    private List<AccessPointSchedule> accessPointSchedules = new ArrayList<>();

    public List<AccessPointSchedule> getAccessPointSchedules() {
        return accessPointSchedules;
    }

    public List<AccessPoint> getAccessPoints() {
        return accessPoints;
    }

    public CalibrationSettings getCalibrationSettings() {
        return calibrationSettings;
    }

    public CommonAccessPointSettings getCommonAccessPointSettings() {
        return commonAccessPointSettings;
    }

    public List<MobileCredential> getMobileCredentials() {
        return mobileCredentials;
    }

    public int getMobileId() {
        return mobileId;
    }

    public List<ScheduleRule> getScheduleSections() {
        return scheduleSections;
    }
}
