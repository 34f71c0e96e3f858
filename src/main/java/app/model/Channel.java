/*
 * Represents a channel from JSON and exposes both name and channelName; id and channelId are
 * stored without getters.
 */
package app.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Channel implements Serializable {

    @SerializedName("id")
    private int id;
    @SerializedName("name")
    private String name;
    @SerializedName("channelId")
    private int channelId;

    public String getChannelName() {
        return channelName;
    }

    /**
     * Declared after its getter; Gson maps by the SerializedName key, so field order does not
     * matter.
     */
    @SerializedName("channelName")
    private String channelName;

    public Channel() {
    }

    public String getName() {
        return name;
    }
}
