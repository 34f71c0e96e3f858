/*
 * Two NFC and BLE preference flags, both true unless the JSON sets them false.
 */
package app.accessconfig;

import com.google.gson.annotations.SerializedName;

public class NfcSettings {

    @SerializedName("useNfcIfAvailable")
    private boolean useNfcIfAvailable = true;
    @SerializedName("useBleIfNfcIsDisabled")
    private boolean useBleIfNfcIsDisabled = true;


}
