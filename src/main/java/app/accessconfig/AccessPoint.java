/*
 * Gson-mapped settings for one access point: its identity, site details, the access modes it
 * allows, per-mode flags and offsets, proximity settings and its list of Device entries. Gson
 * fills the nested ProximitySettings and Device objects in the same pass. Each getter returns the
 * stored reference or value as it is.
 */
package app.accessconfig;

import com.google.gson.annotations.SerializedName;
import java.util.List;

public class AccessPoint {
    /**
     * Reading accepts either id or accessPointId; if both keys appear, the one read last wins, and
     * Gson writes the value back under id.
     */
    @SerializedName(value = "id", alternate = "accessPointId")
    private String accessPointId;
    @SerializedName("name")
    private String name;
    /**
     * A JSON array of strings, not a single value; it is null when the key is absent, since there
     * is no initializer.
     */
    @SerializedName("orgId")
    private List<String> orgId;
    /**
     * The access-mode booleans are primitives and read as false whenever their key is missing.
     */
    @SerializedName("clickToAccess")
    private boolean clickToAccess;
    @SerializedName("proximityAccess")
    private boolean proximityAccess;
    @SerializedName("tapToAccess")
    private boolean tapToAccess;
    @SerializedName("gestureUnlock")
    private boolean gestureUnlock;
    @SerializedName("remoteAccess")
    private boolean remoteAccess;
    @SerializedName("mfaEnabledRemoteAccess")
    private boolean mfaEnabledRemoteAccess;
    @SerializedName("mfaEnabledClickToAccess")
    private boolean mfaEnabledClickToAccess;
    @SerializedName("sendDataToCloud")
    private boolean sendDataToCloud;
    @SerializedName("offsetClickToAccess")
    private int offsetClickToAccess;
    @SerializedName("clickToAccessType")
    private String clickToAccessType;
    @SerializedName("proximitySettings")
    private ProximitySettings proximitySettings;
    @SerializedName("authType")
    private String authType;
    /**
     * There is no initializer, so an access point whose JSON lacks devices returns null from
     * getDevices rather than an empty list; callers that iterate must check.
     */
    @SerializedName("devices")
    private List<Device> devices;
    @SerializedName("customAttribute")
    private String customAttribute;
    @SerializedName("siteName")
    private String siteName;
    @SerializedName("siteId")
    private int siteId;
    @SerializedName("siteLocation")
    private String siteLocation;
    @SerializedName("timezone")
    private String timezone;
    @SerializedName("useMultichannel")
    private boolean useMultichannel;
    /**
     * Boxed Integer, so a missing channelNo stays null and can be told apart from channel 0,
     * unlike siteId and offsetClickToAccess, which fall back to 0.
     */
    @SerializedName("channelNo")
    private Integer channelNo;

    public Integer getChannelNo() {
        return channelNo;
    }

    public String getClickToAccessType() {
        return clickToAccessType;
    }

    public String getCustomAttribute() {
        return customAttribute;
    }

    public List<Device> getDevices() {
        return devices;
    }

    public String getAccessPointId() {
        return accessPointId;
    }

    public String getName() {
        return name;
    }

    public int getOffsetClickToAccess() {
        return offsetClickToAccess;
    }

    public List<String> getOrgId() {
        return orgId;
    }

    public ProximitySettings getProximitySettings() {
        return proximitySettings;
    }

    public int getSiteId() {
        return siteId;
    }

    public String getSiteLocation() {
        return siteLocation;
    }

    public String getSiteName() {
        return siteName;
    }

    public String getTimezone() {
        return timezone;
    }

    public boolean isClickToAccess() {
        return clickToAccess;
    }

    public boolean isGestureUnlock() {
        return gestureUnlock;
    }

    public boolean isProximityAccess() {
        return proximityAccess;
    }

    public boolean isRemoteAccess() {
        return remoteAccess;
    }

    public boolean isTapToAccess() {
        return tapToAccess;
    }

    public boolean isMfaEnabledClickToAccess() {
        return mfaEnabledClickToAccess;
    }

    public boolean isMfaEnabledRemoteAccess() {
        return mfaEnabledRemoteAccess;
    }

    public boolean isUseMultichannel() {
        return useMultichannel;
    }
}
