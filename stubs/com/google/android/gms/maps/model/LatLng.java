/*
 * Stand-in for Google Play services maps, whose served versions need AndroidX, not this app's
 * support library: the called members only.
 */
package com.google.android.gms.maps.model;

public final class LatLng {
    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
