package app.accessconfig;

import a6.c_2;

/**
 * Proximity offsets are ints that stay 0 when unset. proximityType is a String that may be null.
 */
public final class ProximitySettings {
    @c_2("offsetProxInitConnectionLess")
    private int offsetProxInitConnectionLess;
    @c_2("offsetProxAccess")
    private int offsetProxAccess;
    @c_2("proximityType")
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
