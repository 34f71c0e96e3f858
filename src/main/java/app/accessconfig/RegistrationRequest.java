package app.accessconfig;

import a6.c_2;
import android.content.Context;

/**
 * Body sent when registering a key pair.
 */
public class RegistrationRequest {
    @c_2("sdkVersion")
    private String sdkVersion;
    @c_2("appPlatform")
    private String appPlatform;
    @c_2("keyPairId")
    private String keyPairId;
    @c_2("phoneData")
    private PhoneData phoneData;
    @c_2("systemId")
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
     * In this constructor keyId comes third and systemId last.
     */
    public RegistrationRequest(String sdkVersion, String appPlatform, String keyId, PhoneData phoneData, String systemId) {
        this.sdkVersion = sdkVersion;
        this.appPlatform = appPlatform;
        this.keyPairId = keyId;
        this.phoneData = phoneData;
        this.systemId = systemId;
    }
}
