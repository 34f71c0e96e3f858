package app.accessconfig;

import a6.c_2;
import java.util.ArrayList;
import java.util.List;

/**
 * Per-accessor data. The schedule and credential lists start empty, but accessPoints and both
 * settings objects can be null.
 */
public class AccessorData {
    @c_2("mobileId")
    private int mobileId;
    /**
     * Has no initializer, unlike the other lists here, so callers must handle null.
     */
    @c_2("accessPoints")
    private List<AccessPoint> accessPoints;
    @c_2("calibrationSettings")
    private CalibrationSettings calibrationSettings;
    @c_2("commonAccessPointSettings")
    private CommonAccessPointSettings commonAccessPointSettings;
    /**
     * Has no getter.
     */
    @c_2("accessorId")
    private int accessorId;
    @c_2("mobileCredentials")
    private List<MobileCredential> mobileCredentials = new ArrayList<>();
    /**
     * Holds ScheduleRule, although AccessPointSchedule uses the same name for ScheduleEntry lists.
     */
    @c_2("scheduleSections")
    private List<ScheduleRule> scheduleSections = new ArrayList<>();
    @c_2("accessPointSchedules")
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
