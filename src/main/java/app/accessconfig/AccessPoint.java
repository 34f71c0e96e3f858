package app.accessconfig;

import a6.c_2;
import java.util.List;

public class AccessPoint {
    /**
     * Identifier field. Its annotation lists both "id" and "accessPointId".
     */
    @c_2(value = "id", alternate = "accessPointId")
    private String accessPointId;
    @c_2("name")
    private String name;
    /**
     * This is a list here, while MobileCredential holds orgId as a single String.
     */
    @c_2("orgId")
    private List<String> orgId;
    @c_2("clickToAccess")
    private boolean clickToAccess;
    @c_2("proximityAccess")
    private boolean proximityAccess;
    @c_2("tapToAccess")
    private boolean tapToAccess;
    @c_2("gestureUnlock")
    private boolean gestureUnlock;
    @c_2("remoteAccess")
    private boolean remoteAccess;
    @c_2("mfaEnabledRemoteAccess")
    private boolean mfaEnabledRemoteAccess;
    @c_2("mfaEnabledClickToAccess")
    private boolean mfaEnabledClickToAccess;
    @c_2("sendDataToCloud")
    private boolean sendDataToCloud;
    @c_2("offsetClickToAccess")
    private int offsetClickToAccess;
    @c_2("clickToAccessType")
    private String clickToAccessType;
    /**
     * Has no initializer and can be null.
     */
    @c_2("proximitySettings")
    private ProximitySettings proximitySettings;
    @c_2("authType")
    private String authType;
    /**
     * Has no initializer, unlike the lists in other classes here, so callers must handle null.
     */
    @c_2("devices")
    private List<Device> devices;
    @c_2("customAttribute")
    private String customAttribute;
    @c_2("siteName")
    private String siteName;
    @c_2("siteId")
    private int siteId;
    @c_2("siteLocation")
    private String siteLocation;
    @c_2("timezone")
    private String timezone;
    @c_2("useMultichannel")
    private boolean useMultichannel;
    /**
     * Boxed Integer, so it can be null, unlike the other numeric fields. Unboxing a null value
     * throws NullPointerException.
     */
    @c_2("channelNo")
    private Integer channelNo;

    /**
     * May return null; check before unboxing to int.
     */
    public Integer getChannelNo() {
        return channelNo;
    }

    public String getClickToAccessType() {
        return clickToAccessType;
    }

    public String getCustomAttribute() {
        return customAttribute;
    }

    /**
     * Returns the stored list itself, so changes made by a caller alter this object.
     */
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

    /**
     * Reflects only the flag. Whether channelNo is set is not checked here.
     */
    public boolean isUseMultichannel() {
        return useMultichannel;
    }
}
