/*
 * Asks the GPS provider for fixes at most once a second, with no minimum distance, and passes each
 * one to the callback currently set. Fixes are dropped while no callback is set, and the callback
 * can be replaced at any time. stopListening does nothing until startListening has stored a
 * LocationManager.
 */
package talbevan.com.smartdashcam.utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

/**
 * Hands the GPS provider's fixes to its callback until stopListening.
 */
public class GPSManager {
    private LocationManager locationManager;
    private GPSCallback gpsCallback;

    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            if (gpsCallback != null)
                gpsCallback.onGPSUpdate(location);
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

    public void startListening(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        try {
            // Without location permission this throws SecurityException, which is logged, and no
            // fixes arrive; the updates are delivered on the calling thread's Looper.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, locationListener);
        } catch (SecurityException e) {
            Utils.LOG("no location permission");
        }
    }

    public void stopListening() {
        // This is null until startListening has run.
        if (locationManager != null)
            locationManager.removeUpdates(locationListener);
    }

    public void setGPSCallback(GPSCallback gpsCallback) {
        this.gpsCallback = gpsCallback;
    }
}
