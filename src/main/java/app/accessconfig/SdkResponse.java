/*
 * Server reply for SDK data: an id and format version, the key pair id, an sdkData string, and
 * settings for debugging, timeouts, network time and NFC. Gson fills it through the implicit
 * no-argument constructor, so initialized fields keep their defaults for absent keys.
 */
package app.accessconfig;

import com.google.gson.annotations.SerializedName;
import java.util.ArrayList;
import java.util.List;

public class SdkResponse {

    @SerializedName("sdkDataId")
    private int sdkDataId;
    @SerializedName("sdkFormatVersion")
    private int sdkFormatVersion;
    @SerializedName("keyPairId")
    private String keyPairId;
    @SerializedName("sdkData")
    private String sdkData;
    /**
     * No initializer here or on error, so both are null when their keys are missing and callers of
     * getDebug and getError must check.
     */
    @SerializedName("debug")
    private DebugSettings debug;
    /**
     * The JSON key error carries a TimeoutSettings, the tap-to-access and proximity timeout block.
     */
    @SerializedName("error")
    private TimeoutSettings error;
    @SerializedName("debugAdditionalInfoWithAccessHistory")
    private boolean debugAdditionalInfoWithAccessHistory;
    @SerializedName("sdkVersion")
    private String sdkVersion;
    @SerializedName("deviceAccessDeniedDescriptions")
    private List<AccessDeniedDescription> deviceAccessDeniedDescriptions = new ArrayList<>();
    /**
     * Default-constructed, as is nfcSettings, so both getters return defaults when the server
     * omits the keys; an explicit JSON null would still replace them with null.
     */
    @SerializedName("networkTimeSettings")
    private NetworkTimeSettings networkTimeSettings = new NetworkTimeSettings();
    @SerializedName("nfcSettings")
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
