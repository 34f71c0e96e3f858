/*
 * Carries app-wide settings from JSON: a force-logout flag, update rules and update link data.
 */
package app.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class AppConfig2 implements Serializable {
    /**
     * Defaults to false when the JSON has no forceLogout key.
     */
    @SerializedName("forceLogout")
    private boolean forceLogout;
    @SerializedName("update")
    private AccessRules update;
    @SerializedName("updateLinks")
    private Announcement updateLinks;

    public Announcement getUpdateLinks() {
        return updateLinks;
    }

    public AccessRules getUpdate() {
        return update;
    }

    public boolean isForceLogout() {
        return forceLogout;
    }
}
