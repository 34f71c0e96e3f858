/*
 * Persists one module's enabled state and a door-state flag in Realm.
 */
package app.model;

import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;

public class FeatureToggle extends RealmObject {
    /**
     * Reads either isEnabled or enabled from JSON, so both spellings set the same flag.
     */
    @SerializedName(value = "isEnabled", alternate = "enabled")
    private boolean enabled;
    @SerializedName("doorStateEnabled")
    private boolean doorStateEnabled;

    public boolean getEnabledState() {
        return enabled;
    }

    public boolean getDoorStateEnabled() {
        return doorStateEnabled;
    }
}
