package talbevan.com.smartdashcam.utils;

public class Constants {
    /**
     * Metres per hour to km/h (index 0) and to mph (index 1).
     */
    public static final double[] UNIT_MULTIPLIERS = {0.001, 0.001 / 1.609344};
}
