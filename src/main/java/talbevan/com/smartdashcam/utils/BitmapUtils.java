/*
 * Saves a bitmap as a JPEG at quality 90 to the given path; a write failure is only logged.
 */
package talbevan.com.smartdashcam.utils;

import android.graphics.Bitmap;

import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapUtils {

    public static void save_video_thumb(Bitmap bitmap, String path) {
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            Utils.LOG("save_video_thumb failed " + path);
        }
    }
}
