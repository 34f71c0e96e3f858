package app.accessconfig;

import a6.c_2;

/**
 * Shared access point values. Both fields stay 0 unless they are assigned.
 */
public class CommonAccessPointSettings {
    @c_2("offsetTapToAccess")
    private int offsetTapToAccess;
    @c_2("deviceSensitivityLimit")
    private int deviceSensitivityLimit;

    public int getDeviceSensitivityLimit() {
        return deviceSensitivityLimit;
    }

    public int getOffsetTapToAccess() {
        return offsetTapToAccess;
    }
}
