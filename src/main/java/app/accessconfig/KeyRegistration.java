package app.accessconfig;

import a6.c_2;

/**
 * Registration payload with no getters.
 */
public final class KeyRegistration {
    @c_2("keyPairId")
    private String keyPairId;
    @c_2("publicKey")
    private String publicKey;
    @c_2("algorithm")
    private String algorithm;
    @c_2("mobileId")
    private int mobileId;
    @c_2("sdkFormatVersion")
    private int sdkFormatVersion;

    /**
     * Arguments follow field order: keyPairId, publicKey, algorithm, mobileId, sdkFormatVersion.
     * The three Strings can be swapped without any compile error.
     */
    public KeyRegistration(String s, String s1, String s2, int i, int j) {
        keyPairId = s;
        publicKey = s1;
        algorithm = s2;
        mobileId = i;
        sdkFormatVersion = j;
    }
}
