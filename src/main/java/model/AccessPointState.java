package model;

import java.util.List;

/**
 * The SDK's view of one access point, rebuilt from the accessor data each time it changes
 * (ScheduleListProvider). Read by the SDK's access checks and by the app's access point list.
 */
public class AccessPointState {
    public final String accessPointId;
    public final List<String> orgIds;
    public final String name;
    public final List<String> deviceTypes;
    public final boolean remoteAccessAllowed;
    public final boolean proximityAccess;
    public final boolean tapToAccess;
    public final boolean clickToAccessAllowed;
    public final boolean gestureUnlock;
    public final boolean clickToAccessMfaRequired;
    public final boolean remoteMfaRequired;
    public final String customAttribute;
    public final String siteName;
    public final int siteId;
    public final String siteLocation;
    /** Whether the access point's devices use several channels (passed on as the BLE unlock mode). */
    public final boolean unlockMode;
    /** The channel number for multichannel devices, or null. */
    public final Integer unlockSettings;
    public boolean needsCalibration;
    public boolean needsRecalibration;

    public AccessPointState(String accessPointId, List<String> orgIds, String name, List<String> deviceTypes,
                            boolean remoteAccessAllowed, boolean proximityAccess, boolean tapToAccess,
                            boolean clickToAccessAllowed, boolean gestureUnlock, boolean clickToAccessMfaRequired,
                            boolean remoteMfaRequired, String customAttribute, String siteName, int siteId,
                            String siteLocation, boolean unlockMode, Integer unlockSettings) {
        this.accessPointId = accessPointId;
        this.orgIds = orgIds;
        this.name = name;
        this.deviceTypes = deviceTypes;
        this.remoteAccessAllowed = remoteAccessAllowed;
        this.proximityAccess = proximityAccess;
        this.tapToAccess = tapToAccess;
        this.clickToAccessAllowed = clickToAccessAllowed;
        this.gestureUnlock = gestureUnlock;
        this.clickToAccessMfaRequired = clickToAccessMfaRequired;
        this.remoteMfaRequired = remoteMfaRequired;
        this.customAttribute = customAttribute;
        this.siteName = siteName;
        this.siteId = siteId;
        this.siteLocation = siteLocation;
        this.unlockMode = unlockMode;
        this.unlockSettings = unlockSettings;
    }
}
