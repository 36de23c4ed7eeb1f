// Stand-in for Google Play services location (see LocationServices): the answer when the settings
// are met.
package com.google.android.gms.location;

public class LocationSettingsResponse {
}
