/*
 * Stand-in for Play services location's LocationCallback: receives the fixes of
 * FusedLocationProviderClient.requestLocationUpdates.
 */
package com.google.android.gms.location;

public abstract class LocationCallback {
    public void onLocationResult(LocationResult result) {
    }
}
