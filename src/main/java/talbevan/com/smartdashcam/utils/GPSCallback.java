/*
 * Receives each location fix that GPSManager passes on.
 */
package talbevan.com.smartdashcam.utils;

import android.location.Location;

public interface GPSCallback {
    void onGPSUpdate(Location location);
}
