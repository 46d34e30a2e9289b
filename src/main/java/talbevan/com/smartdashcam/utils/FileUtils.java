package talbevan.com.smartdashcam.utils;

import android.os.Environment;
import android.os.StatFs;
import android.support.v4.content.ContextCompat;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Where clips and thumbnails are kept, and how much room is left there.
 */
public class FileUtils {

    /**
     * The removable card's app folder, or null when no card is mounted.
     */
    private static File getSdCardDir() {
        File[] dirs = ContextCompat.getExternalFilesDirs(Utils.appContext, null);
        for (int i = 1; i < dirs.length; i++) {
            if (dirs[i] != null && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState(dirs[i])))
                return dirs[i];
        }
        return null;
    }

    public static boolean check_SD_Card() {
        return getSdCardDir() != null;
    }

    /**
     * On the card when "save on SD card" is chosen and a card is there, else on the device.
     */
    public static File getFolderRootRecord() {
        File root = Utils.getSaveSdCard() ? getSdCardDir() : null;
        if (root == null)
            root = Utils.appContext.getExternalFilesDir(null);
        if (root == null)
            root = Utils.appContext.getFilesDir();
        File folder = new File(root, "SmartDashCam");
        folder.mkdirs();
        return folder;
    }

    public static File getFolderThumbVideos() {
        File folder = new File(getFolderRootRecord(), "thumbs");
        folder.mkdirs();
        return folder;
    }

    public static String Create_name_video() {
        return new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US).format(new Date());
    }

    public static long getAvailableSpace_Byte() {
        return new StatFs(getFolderRootRecord().getPath()).getAvailableBytes();
    }

    /**
     * Megabytes.
     */
    public static double getAvailableSpace() {
        return getAvailableSpace_Byte() / (1024.0 * 1024.0);
    }
}
