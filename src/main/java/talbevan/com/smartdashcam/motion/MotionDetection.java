package talbevan.com.smartdashcam.motion;

/**
 * Compares the luma plane of successive preview frames (NV21, so the first width * height bytes).
 */
public class MotionDetection {
    public static final int NONE = 0, MOTION = 1, TOO_DARK = 2;
    /**
     * A pixel whose luma moved by more than this counts as changed.
     */
    static final int PIXEL_CHANGE = 25;
    /**
     * Motion is more than this share of changed pixels.
     */
    static final float CHANGED_SHARE = 0.05f;
    /**
     * A frame whose mean luma is below this is too dark to compare.
     */
    static final int DARK_LUMA = 40;

    private byte[] previous;

    /**
     * Keeps the frame to compare the next one with, so the caller hands over its own copy.
     */
    public int detect(byte[] frame, int width, int height) {
        int count = width * height;
        long sum = 0;
        for (int i = 0; i < count; i++)
            sum += frame[i] & 0xFF;
        if (sum / count < DARK_LUMA) {
            previous = null;
            return TOO_DARK;
        }
        byte[] last = previous;
        previous = frame;
        if (last == null || last.length != frame.length)
            return NONE;
        int changed = 0;
        for (int i = 0; i < count; i++) {
            if (Math.abs((frame[i] & 0xFF) - (last[i] & 0xFF)) > PIXEL_CHANGE)
                changed++;
        }
        return changed > count * CHANGED_SHARE ? MOTION : NONE;
    }
}
