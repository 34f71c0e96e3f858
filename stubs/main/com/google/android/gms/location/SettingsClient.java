/*
 * Stand-in for Play services location's SettingsClient (see LocationServices): the check asks
 * Android's LocationManager whether location is on (Robolectric shadows it) instead of Play services.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.LocationManager;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class SettingsClient {
    /** Play services' LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE. */
    private static final int SETTINGS_CHANGE_UNAVAILABLE = 8502;
    private final Context context;

    SettingsClient(Context context) {
        this.context = context.getApplicationContext();
    }

    /** Satisfied when location is on; else fails with an exception that offers no resolution. */
    public Task<LocationSettingsResponse> checkLocationSettings(LocationSettingsRequest request) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager != null && manager.isLocationEnabled()) {
            return Tasks.forResult(new LocationSettingsResponse());
        }
        return Tasks.forException(new ApiException(new Status(SETTINGS_CHANGE_UNAVAILABLE)));
    }
}
