/*
 * Stand-in for Play services location's LocationSettingsResponse: the answer of a settings
 * check that passed (see SettingsClient).
 */
package com.google.android.gms.location;

public class LocationSettingsResponse {
}
