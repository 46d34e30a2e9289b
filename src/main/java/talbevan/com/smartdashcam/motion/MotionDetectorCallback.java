/*
 * Receives motion detection results: motion seen, or frame too dark.
 */
package talbevan.com.smartdashcam.motion;

public interface MotionDetectorCallback {
    void onMotionDetected();

    void onTooDark();
}
