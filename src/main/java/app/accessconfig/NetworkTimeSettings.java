package app.accessconfig;

import a6.c_2;

/**
 * Defaults to a 300 delta without denying access. The unit of the delta is not defined here.
 */
public class NetworkTimeSettings {
    @c_2("allowedTimeDelta")
    private int allowedTimeDelta = 300;
    @c_2("denyAccessIfPhoneTimeIsWrong")
    private boolean denyAccessIfPhoneTimeIsWrong = false;

    public int getAllowedTimeDelta() {
        return allowedTimeDelta;
    }

    public boolean isDenyAccessIfPhoneTimeIsWrong() {
        return denyAccessIfPhoneTimeIsWrong;
    }
}
