/*
 * Persists in Realm whether geo check-in is enabled, read from the geoCheckInEnabled key.
 */
package app.model;

import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;

public class GeoSettings extends RealmObject {

    @SerializedName("geoCheckInEnabled")
    private boolean geoCheckInEnabled;

    public boolean isGeoCheckInEnabled() {
        return geoCheckInEnabled;
    }
}
