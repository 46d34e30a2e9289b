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

    private int[] previous;

    public int detect(byte[] frame, int width, int height) {
        int count = width * height;
        int[] luma = new int[count];
        long sum = 0;
        for (int i = 0; i < count; i++) {
            luma[i] = frame[i] & 0xFF;
            sum += luma[i];
        }
        if (sum / count < DARK_LUMA) {
            previous = null;
            return TOO_DARK;
        }
        int[] last = previous;
        previous = luma;
        if (last == null || last.length != count)
            return NONE;
        int changed = 0;
        for (int i = 0; i < count; i++) {
            if (Math.abs(luma[i] - last[i]) > PIXEL_CHANGE)
                changed++;
        }
        return changed > count * CHANGED_SHARE ? MOTION : NONE;
    }
}
