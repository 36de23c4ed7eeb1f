/*
 * Runs tracking as a started foreground service driven by two intent actions from Util: start
 * shows the ongoing notification and registers the listener, and stop removes it and ends the
 * service. Each fix the listener receives is stored in Util first, and a post follows only while
 * Util.postingLocation is set. Binding is not supported, since onBind returns null.
 */
package com.galdatec.deliveryapp.deliveryapp;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;

/**
 * Foreground service that hands every fix to Util, and to the location posting while it is on.
 */
public class LocationService extends Service {
    private static final String CHANNEL_ID = "CHANNEL_LOCATION";
    private LocationManager locationManager;

    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // Stored first, so PostLocation runs after Util already holds this fix.
            Util.setNewLocation(location);
            if (Util.postingLocation) {
                Util.PostLocation();
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Unknown actions, and the null intent a sticky restart delivers, leave the service as it
        // is.
        if (intent != null && Util.START_LOCATION_SERVICE.equals(intent.getAction())) {
            startLocationUpdates();
        } else if (intent != null && Util.STOP_LOCATION_SERVICE.equals(intent.getAction())) {
            stopLocationUpdates();
        }
        // START_STICKY asks the system to recreate the service if it is killed.
        return START_STICKY;
    }

    private void startLocationUpdates() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Build.VERSION_CODES.O on, and older versions post
        // without one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Location", NotificationManager.IMPORTANCE_LOW));
        }
        // The notification is shown before the permission check, so without permission the service
        // still runs in the foreground but never requests updates.
        startForeground(Util.LOCATION_SERVICE_ID, new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.mb_delivery_trans)
                .setContentTitle("Location service")
                .setContentText("Sharing your location while you deliver")
                .build());

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        criteria.setPowerRequirement(Criteria.POWER_LOW);
        // Only enabled providers are considered, and a null result means none qualifies, so no
        // updates are requested.
        String provider = locationManager.getBestProvider(criteria, true);
        if (provider != null) {
            // At most one update per 5000 ms, with no minimum distance, delivered to the shared
            // listener field.
            locationManager.requestLocationUpdates(provider, 5000, 0, locationListener);
        }
    }

    private void stopLocationUpdates() {
        // locationManager stays null if start never got past the permission check, and
        // removeUpdates needs the same listener instance that was registered.
        if (locationManager != null) {
            locationManager.removeUpdates(locationListener);
        }
        stopForeground(true);
        stopSelf();
    }
}
