/*
 * A schedule trigger: a boolean state paired with a time kept as an unparsed string.
 */
package app.accessconfig;

import com.google.gson.annotations.SerializedName;

public class Trigger {

    @SerializedName("state")
    private boolean state;
    @SerializedName("time")
    private String time;


    public boolean isState() {
        return state;
    }

    public String getTime() {
        return time;
    }
}
