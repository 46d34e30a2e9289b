/*
 * Stand-in for Google Play services maps, whose served versions need AndroidX, not this app's
 * support library. No map is drawn: it keeps the camera it is moved to, and with my-location on it
 * hands the device's GPS fixes to its listener.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

public final class GoogleMap {

    public interface OnMyLocationChangeListener {
        void onMyLocationChange(Location location);
    }

    private final LocationManager locationManager;
    private final UiSettings uiSettings = new UiSettings();
    private OnMyLocationChangeListener onMyLocationChangeListener;
    private CameraUpdate camera;

    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            if (onMyLocationChangeListener != null)
                onMyLocationChangeListener.onMyLocationChange(location);
        }
    };

    GoogleMap(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void setMyLocationEnabled(boolean enabled) {
        locationManager.removeUpdates(locationListener);
        if (enabled) {
            try {
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, locationListener);
            } catch (SecurityException e) {
                // no location permission yet: the layer stays off
            }
        }
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
        onMyLocationChangeListener = listener;
    }

    public void animateCamera(CameraUpdate update) {
        camera = update;
    }

    /**
     * Where the last animateCamera left the camera; null before any.
     */
    public CameraUpdate getCamera() {
        return camera;
    }
}
