/*
 * Stand-in for Google Play services maps, whose served versions need AndroidX, not this app's
 * support library: the called members only.
 */
package com.google.android.gms.maps;

public final class UiSettings {
    private boolean myLocationButtonEnabled;

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButtonEnabled = enabled;
    }
}
