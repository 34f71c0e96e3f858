/*
 * Final Gson-mapped proximity block of an AccessPoint: one offset for connectionless
 * initialization, one for access, and a proximity type string; the ints default to 0 and the type
 * to null.
 */
package app.accessconfig;

import com.google.gson.annotations.SerializedName;

public final class ProximitySettings {
    @SerializedName("offsetProxInitConnectionLess")
    private int offsetProxInitConnectionLess;
    @SerializedName("offsetProxAccess")
    private int offsetProxAccess;
    @SerializedName("proximityType")
    private String proximityType;

    public int getOffsetProxAccess() {
        return offsetProxAccess;
    }

    public int getOffsetProxInitConnectionLess() {
        return offsetProxInitConnectionLess;
    }

    public String getProximityType() {
        return proximityType;
    }
}
