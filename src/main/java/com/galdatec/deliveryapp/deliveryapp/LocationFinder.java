/*
 * Gives one-shot access to the last known position without registering for updates. Each
 * getLocation call rechecks permission and providers through canGetLocation, which refreshes the
 * public flag, and caches the fix that getLatitude and getLongitude then read.
 */
package com.galdatec.deliveryapp.deliveryapp;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

import androidx.core.app.ActivityCompat;

/**
 * Reads the device's last known fix: GPS first, else the network provider.
 */
public class LocationFinder {
    private final Context context;
    private final LocationManager locationManager;
    private Location location;
    /**
     * Whether a provider is on and the permission is granted, as of the last check.
     */
    public boolean canGetLocation;

    public LocationFinder(Context context) {
        this.context = context;
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Sets the flag at construction, so it holds a value before any getLocation call.
        canGetLocation();
    }

    public boolean canGetLocation() {
        canGetLocation = ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
        return canGetLocation;
    }

    public Location getLocation() {
        if (canGetLocation()) {
            location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            // A null from GPS falls back to the network provider, and both may still be null.
            if (location == null) {
                location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
        }
        // When the check fails, the fix from an earlier call is returned unchanged, and that may
        // be null.
        return location;
    }

    public double getLatitude() {
        // Reads the fix cached by the last getLocation, so before any call or with no fix this is
        // 0.
        return location == null ? 0 : location.getLatitude();
    }

    public double getLongitude() {
        return location == null ? 0 : location.getLongitude();
    }

    public void showSettingsAlert() {
        Util.showSettingsAlertFused(context);
    }
}
