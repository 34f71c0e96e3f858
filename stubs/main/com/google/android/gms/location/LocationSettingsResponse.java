/*
 * Stand-in for Play services location's LocationSettingsResponse (see LocationServices): the
 * answer of a satisfied settings check.
 */
package com.google.android.gms.location;

public class LocationSettingsResponse {
    LocationSettingsResponse() {
    }
}
