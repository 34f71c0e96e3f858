/*
 * Two settings held once per AccessorData, a tap-to-access offset and a device sensitivity limit,
 * both 0 when absent from the JSON.
 */
package app.accessconfig;

import com.google.gson.annotations.SerializedName;

public class CommonAccessPointSettings {
    @SerializedName("offsetTapToAccess")
    private int offsetTapToAccess;
    @SerializedName("deviceSensitivityLimit")
    private int deviceSensitivityLimit;

    public int getDeviceSensitivityLimit() {
        return deviceSensitivityLimit;
    }

    public int getOffsetTapToAccess() {
        return offsetTapToAccess;
    }
}
