package app.accessconfig;

import a6.c_2;

/**
 * Both options default to true and have no getters.
 */
public class NfcSettings {

    @c_2("useNfcIfAvailable")
    private boolean useNfcIfAvailable = true;
    @c_2("useBleIfNfcIsDisabled")
    private boolean useBleIfNfcIsDisabled = true;


}
