/*
 * Gson-mapped key registration payload that is set only through its constructor and has no
 * getters.
 */
package app.accessconfig;

import com.google.gson.annotations.SerializedName;

public final class KeyRegistration {
    @SerializedName("keyPairId")
    private String keyPairId;
    @SerializedName("publicKey")
    private String publicKey;
    @SerializedName("algorithm")
    private String algorithm;
    @SerializedName("mobileId")
    private int mobileId;
    @SerializedName("sdkFormatVersion")
    private int sdkFormatVersion;

    /**
     * Arguments are positional: keyPairId, publicKey, algorithm, then mobileId and
     * sdkFormatVersion; swapping two of the same type still compiles.
     */
    public KeyRegistration(String s, String s1, String s2, int i, int j) {
        keyPairId = s;
        publicKey = s1;
        algorithm = s2;
        mobileId = i;
        sdkFormatVersion = j;
    }
}
