/*
 * Stand-in for Google Play services maps, which no registry here serves: the called members only.
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
