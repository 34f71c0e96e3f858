package app.accessconfig;

import a6.c_2;
import java.util.ArrayList;
import java.util.List;

/**
 * Top-level response. Lists and the network and NFC settings start non-null, but debug and error
 * do not.
 */
public class SdkResponse {

    @c_2("sdkDataId")
    private int sdkDataId;
    @c_2("sdkFormatVersion")
    private int sdkFormatVersion;
    @c_2("keyPairId")
    private String keyPairId;
    @c_2("sdkData")
    private String sdkData;
    /**
     * Has no initializer, so getDebug can return null.
     */
    @c_2("debug")
    private DebugSettings debug;
    /**
     * Declared as TimeoutSettings, not as an error type. It can be null.
     */
    @c_2("error")
    private TimeoutSettings error;
    @c_2("debugAdditionalInfoWithAccessHistory")
    private boolean debugAdditionalInfoWithAccessHistory;
    /**
     * Has no getter.
     */
    @c_2("sdkVersion")
    private String sdkVersion;
    /**
     * Starts as an empty list, so callers can iterate it without a null check when it is never
     * assigned.
     */
    @c_2("deviceAccessDeniedDescriptions")
    private List<AccessDeniedDescription> deviceAccessDeniedDescriptions = new ArrayList<>();
    /**
     * A fresh instance supplies the defaults from NetworkTimeSettings when nothing else is
     * assigned.
     */
    @c_2("networkTimeSettings")
    private NetworkTimeSettings networkTimeSettings = new NetworkTimeSettings();
    @c_2("nfcSettings")
    private NfcSettings nfcSettings = new NfcSettings();

    public DebugSettings getDebug() {
        return debug;
    }

    public List<AccessDeniedDescription> getDeviceAccessDeniedDescriptions() {
        return deviceAccessDeniedDescriptions;
    }

    public TimeoutSettings getError() {
        return error;
    }

    public String getKeyPairId() {
        return keyPairId;
    }

    public NfcSettings getNfcSettings() {
        return nfcSettings;
    }

    public NetworkTimeSettings getNetworkTimeSettings() {
        return networkTimeSettings;
    }

    public String getSdkData() {
        return sdkData;
    }

    public int getSdkDataId() {
        return sdkDataId;
    }

    public int getSdkFormatVersion() {
        return sdkFormatVersion;
    }

    public boolean isDebugAdditionalInfoWithAccessHistory() {
        return debugAdditionalInfoWithAccessHistory;
    }
}
