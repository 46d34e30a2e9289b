/*
 * Declares an interface with no methods for implementers to take.
 */
package talbevan.com.smartdashcam.utils;

public interface BrightnessListener {
}
