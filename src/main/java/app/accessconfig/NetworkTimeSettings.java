/*
 * Time-check settings; because SdkResponse default-constructs this object, a response without the
 * key still yields allowedTimeDelta 300 and denyAccessIfPhoneTimeIsWrong false.
 */
package app.accessconfig;

import com.google.gson.annotations.SerializedName;

public class NetworkTimeSettings {
    @SerializedName("allowedTimeDelta")
    private int allowedTimeDelta = 300;
    @SerializedName("denyAccessIfPhoneTimeIsWrong")
    private boolean denyAccessIfPhoneTimeIsWrong = false;

    public int getAllowedTimeDelta() {
        return allowedTimeDelta;
    }

    public boolean isDenyAccessIfPhoneTimeIsWrong() {
        return denyAccessIfPhoneTimeIsWrong;
    }
}
