/*
 * Holds the static state the pages share, such as the app context, the clip database and the
 * recording flags. It also keeps every user setting in the private "settings" SharedPreferences
 * file, each with a default, and provides small helpers. appContext must be set, as
 * MainActivity.onCreate does first, before any setting or database call. Setters use apply, which
 * updates the in-memory value at once and writes to disk later. lock_reach_max_capacity combines
 * the free-storage setting, the max capacity and the database to delete the oldest unlocked clips.
 */
package talbevan.com.smartdashcam.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.util.Log;
import android.view.Surface;

import talbevan.com.smartdashcam.R;
import talbevan.com.smartdashcam.View.CameraPreview;
import talbevan.com.smartdashcam.database.Video;
import talbevan.com.smartdashcam.database.VideosDatabase;

import java.io.File;
import java.util.List;
import java.util.Locale;

/**
 * Settings kept in SharedPreferences, the state the pages share and small helpers.
 */
public class Utils {
    /**
     * Two layouts of the same pages; APP_PAGE picks one.
     */
    public static final int APP_PAGE_TALBEVAN = 0;
    public static final int APP_PAGE_BERNIDA = 1;
    /**
     * MainActivity reads this to decide whether to show and colour the tab bar.
     */
    public static int APP_PAGE = APP_PAGE_TALBEVAN;

    /**
     * MainActivity.finish sets this to true.
     */
    public static boolean EXIT = false;
    public static boolean LOCK_RECORD = false;
    /**
     * While this is true, CameraPreview.surfaceChanged does not restart the preview.
     */
    public static boolean recording = false;
    /**
     * VideosFragment sets this to 1 when its page becomes visible.
     */
    public static int current_page = 0;
    /**
     * This runs from 0 to 255; MainActivity's code 11 divides it by 255 to get the window
     * brightness.
     */
    public static int CURRENT_BRIGHTNESS = 255;
    public static File current_file;
    public static int QUALITY_HIGH = CamcorderProfile.QUALITY_HIGH;
    public static int QUALITY_MEDIUM = CamcorderProfile.QUALITY_LOW;
    public static int QUALITY_LOW = CamcorderProfile.QUALITY_LOW;
    public static Context appContext;
    public static VideosDatabase mVideosDatabase;

    /**
     * Both arrays are indexed by getThemeIndex, so they must keep five entries in the same theme
     * order.
     */
    public static final int[] COLOR_500 = {R.color.blue_500, R.color.red_500, R.color.green_500, R.color.orange_500, R.color.purple_500};
    public static final int[] ROUND_CONNER_BACKGROUND = {R.drawable.round_conner_background_0, R.drawable.round_conner_background_1,
            R.drawable.round_conner_background_2, R.drawable.round_conner_background_3, R.drawable.round_conner_background_4};

    public static final boolean HAS_GOOGLE_DRIVE = true;
    public static final boolean IS_FULL_VERSION = false;

    public static void LOG(String message) {
        Log.d("SmartDashCam", message);
    }

    /**
     * Seconds as "MM:SS"; e.g. 65 gives "01:05".
     */
    public static String parseToTimer_Minute(int seconds) {
        // Minutes do not wrap into hours, so 3600 gives "60:00".
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * Decimal gigabytes; e.g. 2 GB gives 2,000,000,000 bytes.
     */
    public static long GigaByte_to_Byte(float gigaByte) {
        // The product is computed in float, so results carry float precision; 2.5 gives
        // 2,500,000,000.
        return (long) (gigaByte * 1000000000L);
    }

    public static boolean check_flash_available() {
        return appContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
    }

    /**
     * Turns the preview to match the display rotation against the camera's mounting, and keeps
     * the angle in CameraPreview.rotate for the recorder's orientation hint.
     */
    public static void setCameraDisplayOrientation(Activity activity, int cameraId, Camera camera) {
        // Nothing changes for a missing activity or camera, or for a negative id such as
        // getCameraID's default of -1.
        if (activity == null || camera == null || cameraId < 0)
            return;
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        int degrees = 0;
        // ROTATION_0 leaves degrees at 0.
        switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }
        int result;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // A front camera mounted at 270 on an unrotated display stores 270 here and turns the
            // preview by (360 - 270) % 360 = 90.
            CameraPreview.rotate = (info.orientation + degrees) % 360;
            result = (360 - CameraPreview.rotate) % 360; // the front camera is mirrored
        } else {
            // A back camera mounted at 90 gives 90 on an unrotated display, and (90 - 90 + 360) %
            // 360 = 0 on a display turned 90 degrees.
            result = (info.orientation - degrees + 360) % 360;
            CameraPreview.rotate = result;
        }
        camera.setDisplayOrientation(result);
    }

    /**
     * With free-storage mode off, deletes the oldest unlocked clips while the saved clips fill the
     * max capacity. Returns true when the locked clips alone still fill it.
     */
    public static boolean lock_reach_max_capacity() {
        // In free-storage mode nothing is deleted and the result is false.
        if (get_use_free_storage())
            return false;
        long max_capacity_byte = GigaByte_to_Byte(getMaxCapacity());
        // get_all_videos returns clips oldest first, so deletion starts with the oldest.
        List<Video> videos = mVideosDatabase.get_all_videos();
        long total = 0;
        for (Video video : videos)
            total += video.size;
        for (Video video : videos) {
            // For example, with a 2 GB cap and clips of 800 MB (unlocked, oldest), 700 MB (locked)
            // and 900 MB: the total of 2.4e9 bytes deletes the 800 MB clip, leaving 1.6e9, below
            // the cap, so the loop stops and false is returned.
            if (total < max_capacity_byte)
                break;
            if (video.lock == 1)
                continue;
            // The clip file, its srt file, the file at the srt path plus "map", and the thumbnail
            // go first, then the row; File.delete returns false without throwing for a file that
            // is missing.
            new File(video.path).delete();
            new File(video.srtFilepath).delete();
            new File(video.srtFilepath + "map").delete();
            new File(video.thumb).delete();
            mVideosDatabase.delete_video(video.id);
            total -= video.size;
        }
        // True only when what remains still meets or exceeds the cap, which can happen only when
        // every clip the loop reached was locked.
        return total >= max_capacity_byte;
    }

    /////////////////////////Settings///////////////

    private static SharedPreferences preferences() {
        // The preferences are fetched again on every call, so appContext must already be set.
        return appContext.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    private static boolean getBoolean(String key, boolean defaultValue) {
        return preferences().getBoolean(key, defaultValue);
    }

    private static void setBoolean(String key, boolean value) {
        preferences().edit().putBoolean(key, value).apply();
    }

    private static int getInt(String key, int defaultValue) {
        return preferences().getInt(key, defaultValue);
    }

    private static void setInt(String key, int value) {
        preferences().edit().putInt(key, value).apply();
    }

    public static int getCameraID() {
        // The default of -1 means no camera has been chosen.
        return getInt("camera_id", -1);
    }

    public static void setCameraID(int cameraId) {
        setInt("camera_id", cameraId);
    }

    /**
     * Minutes per clip.
     */
    public static int getLoopTime() {
        // The default is a 3-minute clip.
        return getInt("loop_time", 3);
    }

    public static void setLoopTime(int minutes) {
        setInt("loop_time", minutes);
    }

    /**
     * Gigabytes.
     */
    public static float getMaxCapacity() {
        // The default is 2 GB, which lock_reach_max_capacity turns into 2,000,000,000 bytes.
        return preferences().getFloat("max_capacity", 2.0f);
    }

    public static void setMaxCapacity(float gigaByte) {
        preferences().edit().putFloat("max_capacity", gigaByte).apply();
    }

    /**
     * 0 low, 1 medium, 2 high.
     */
    public static int getQualityImage() {
        // The default is 1, medium.
        return getInt("quality", 1);
    }

    public static void setQualityImage(int quality) {
        setInt("quality", quality);
    }

    public static boolean getMeasurementMph() {
        return getBoolean("mph", false);
    }

    public static void setMeasurementMph(boolean mph) {
        setBoolean("mph", mph);
    }

    public static boolean getRecordWithAudio() {
        return getBoolean("record_with_audio", true);
    }

    public static void setRecordWithAudio(boolean on) {
        setBoolean("record_with_audio", on);
    }

    public static boolean getRecordWithSpeed() {
        return getBoolean("record_with_speed", true);
    }

    public static void setRecordWithSpeed(boolean on) {
        setBoolean("record_with_speed", on);
    }

    public static boolean getRecordOnImpact() {
        return getBoolean("record_on_impact", false);
    }

    public static void setRecordOnImpact(boolean on) {
        setBoolean("record_on_impact", on);
    }

    public static boolean getLockVideoOnImpact() {
        return getBoolean("lock_video_on_impact", false);
    }

    public static void setLockVideoOnImpact(boolean on) {
        setBoolean("lock_video_on_impact", on);
    }

    public static boolean getRecordWhenMotionIsDetected() {
        return getBoolean("record_when_motion", false);
    }

    public static void setRecordWhenMotionIsDetected(boolean on) {
        setBoolean("record_when_motion", on);
    }

    public static boolean getRecordWhenMoving() {
        return getBoolean("record_when_moving", false);
    }

    public static void setRecordWhenMoving(boolean on) {
        setBoolean("record_when_moving", on);
    }

    public static boolean getTurnOffMonitorWhileDriving() {
        return getBoolean("turn_off_monitor_while_driving", false);
    }

    public static void setTurnOffMonitorWhileDriving(boolean on) {
        setBoolean("turn_off_monitor_while_driving", on);
    }

    public static boolean getCellularDataUpload() {
        return getBoolean("cellular_data_upload", false);
    }

    public static void setCellularDataUpload(boolean on) {
        setBoolean("cellular_data_upload", on);
    }

    public static boolean getAutoUploadGoogleDrive() {
        return getBoolean("auto_upload_google_drive", false);
    }

    public static void setAutoUploadGoogleDrive(boolean on) {
        setBoolean("auto_upload_google_drive", on);
    }

    public static String getAccountNameGGD() {
        // The default is the empty string, which MainActivity's code 12 treats as no account.
        return preferences().getString("google_drive_account", "");
    }

    public static void setAccountNameGGD(String accountName) {
        preferences().edit().putString("google_drive_account", accountName).apply();
    }

    public static boolean getSaveSdCard() {
        // FileUtils.getFolderRootRecord reads this and falls back to device storage when no card
        // is mounted.
        return getBoolean("save_sd_card", false);
    }

    public static void setSaveSdCard(boolean on) {
        setBoolean("save_sd_card", on);
    }

    /**
     * 0 to 4, an index into COLOR_500 and ROUND_CONNER_BACKGROUND.
     */
    public static int getThemeIndex() {
        // The default is 0, the first colour in COLOR_500.
        return getInt("theme", 0);
    }

    public static void setThemeIndex(int theme) {
        setInt("theme", theme);
    }

    public static boolean get_use_free_storage() {
        // When this is on, lock_reach_max_capacity deletes nothing and reports false.
        return getBoolean("use_free_storage", false);
    }

    public static void set_use_free_storage(boolean on) {
        setBoolean("use_free_storage", on);
    }
}
