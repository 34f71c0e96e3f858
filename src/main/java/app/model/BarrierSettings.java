/*
 * Barrier settings stored as a Realm object and mapped from JSON: proximity and remote switches, a
 * proximity region, a click-unlock range string, a base RSSI and a click-unlock RSSI delta.
 * Getters and setters only, with no validation.
 */
package app.model;

import io.realm.RealmObject;
import com.google.gson.annotations.SerializedName;

public class BarrierSettings extends RealmObject {
    @SerializedName("proximityEnabled")
    private boolean proximityEnabled;
    /**
     * proximityRegion and baseRssi are boxed Integers that may be null, so unboxing an unset value
     * into an int throws NullPointerException. clickUnlockRssiDelta is a primitive and defaults to
     * 0.
     */
    @SerializedName("proximityRegion")
    private Integer proximityRegion;
    @SerializedName("clickUnlockRange")
    private String clickUnlockRange;
    @SerializedName("baseRssi")
    private Integer baseRssi;
    @SerializedName("clickUnlockRssiDelta")
    private int clickUnlockRssiDelta;
    @SerializedName("remoteEnabled")
    private boolean remoteEnabled;

    public void setProximityEnabled(boolean proximityEnabled) {
        this.proximityEnabled = proximityEnabled;
    }

    public void setProximityRegion(Integer proximityRegion) {
        this.proximityRegion = proximityRegion;
    }

    public void setClickUnlockRssiDelta(int clickUnlockRssiDelta) {
        this.clickUnlockRssiDelta = clickUnlockRssiDelta;
    }

    public int getClickUnlockRssiDelta() {
        return clickUnlockRssiDelta;
    }

    public boolean isProximityEnabled() {
        return proximityEnabled;
    }

    public Integer getProximityRegion() {
        return proximityRegion;
    }

    public void setClickUnlockRange(String clickUnlockRange) {
        this.clickUnlockRange = clickUnlockRange;
    }

    public void setBaseRssi(Integer baseRssi) {
        this.baseRssi = baseRssi;
    }

    public Integer getBaseRssi() {
        return baseRssi;
    }

    public boolean isRemoteEnabled() {
        return remoteEnabled;
    }

    public void setRemoteEnabled(boolean remoteEnabled) {
        this.remoteEnabled = remoteEnabled;
    }

    public String getClickUnlockRange() {
        return clickUnlockRange;
    }
}
