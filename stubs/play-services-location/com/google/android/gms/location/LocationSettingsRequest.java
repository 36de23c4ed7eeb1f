// Stand-in for Google Play services location (see LocationServices): the requests whose settings
// are checked. SettingsClient checks the GPS provider whatever they ask.
package com.google.android.gms.location;

public class LocationSettingsRequest {
    public static class Builder {
        public Builder addLocationRequest(LocationRequest request) {
            return this;
        }

        public LocationSettingsRequest build() {
            return new LocationSettingsRequest();
        }
    }
}
