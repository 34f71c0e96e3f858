/*
 * Registration payload combining an SDK version, a platform, a key pair id, a PhoneData snapshot
 * and a system id.
 */
package app.accessconfig;

import com.google.gson.annotations.SerializedName;
import android.content.Context;

public class RegistrationRequest {
    @SerializedName("sdkVersion")
    private String sdkVersion;
    @SerializedName("appPlatform")
    private String appPlatform;
    @SerializedName("keyPairId")
    private String keyPairId;
    @SerializedName("phoneData")
    private PhoneData phoneData;
    @SerializedName("systemId")
    private String systemId;

    public RegistrationRequest(String keyId, String systemId, Context context) {
        this(
                "1.8.1.0",
                "android",
                keyId,
                PhoneData.collect(context),
                systemId
        );
    }

    /**
     * keyId is stored as keyPairId, and a ready PhoneData can be passed in instead of collected.
     */
    public RegistrationRequest(String sdkVersion, String appPlatform, String keyId, PhoneData phoneData, String systemId) {
        this.sdkVersion = sdkVersion;
        this.appPlatform = appPlatform;
        this.keyPairId = keyId;
        this.phoneData = phoneData;
        this.systemId = systemId;
    }
}
