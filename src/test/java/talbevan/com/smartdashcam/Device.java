/*
 * Builds a simulated phone under Robolectric and gives tests short verbs for acting on it: tapping
 * views, sending GPS fixes and accelerometer readings, letting time pass, and reading dialogs,
 * fields and saved rows back. setUp must run before start, because the activity reads the cameras,
 * storage, providers and sensors that setUp registers. Then start creates MainActivity and keeps
 * its controller in a static field so tests can drive the lifecycle. Most helpers end by idling
 * the main looper, so work the app posts in reply has run before the caller asserts anything.
 */
package talbevan.com.smartdashcam;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Looper;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;

import talbevan.com.smartdashcam.utils.FileUtils;
import talbevan.com.smartdashcam.utils.HandlerUtil;
import talbevan.com.smartdashcam.utils.Utils;

/**
 * The host's part: a phone with a back and a front camera, their recording profiles, 10 GB of free
 * storage, GPS, an accelerometer and the permissions the app asks for at start.
 */
public class Device {

    /**
     * Resets the static state in Utils and HandlerUtil, because those statics outlive a single
     * test. Every test then begins with the Talbevan page, no clip recording, no lock, no exit
     * request and no stale handlers from an earlier activity.
     */
    public static Application setUp() {
        Application app = RuntimeEnvironment.getApplication();
        Utils.appContext = app;
        Utils.APP_PAGE = Utils.APP_PAGE_TALBEVAN;
        Utils.recording = false;
        Utils.LOCK_RECORD = false;
        Utils.EXIT = false;
        HandlerUtil.handler_page_record = HandlerUtil.handler_page_setting = HandlerUtil.handler_main_activity = null;
        // Camera 0 faces back and camera 1 faces front, both mounted at 90 degrees; a test can
        // re-add id 1 with its own info to change that.
        for (int id = 0; id < 2; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = id == 0 ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
            info.orientation = 90;
            ShadowCamera.addCameraInfo(id, info);
            // Each camera gets three recording profiles: 720p, 480p and QVGA, all MPEG-4/H.264 at
            // 2,000,000 bit/s and 30 fps, with mono AAC at 96,000 bit/s and 44,100 Hz.
            int[][] sizes = {{CamcorderProfile.QUALITY_720P, 1280, 720}, {CamcorderProfile.QUALITY_480P, 720, 480},
                    {CamcorderProfile.QUALITY_QVGA, 320, 240}};
            for (int[] size : sizes)
                ShadowCamcorderProfile.addProfile(id, size[0], ShadowCamcorderProfile.createProfile(0, size[0],
                        MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264, 2000000, 30, size[1], size[2],
                        MediaRecorder.AudioEncoder.AAC, 96000, 44100, 1));
        }
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        // 10,000,000,000 free bytes, far above anything the recording tests need, so only tests
        // that call setFreeBytes again run short of space.
        setFreeBytes(10_000_000_000L);
        // The shadow records the app's permission request at start even though these are already
        // granted, and the record page test checks that request.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.ACCESS_FINE_LOCATION);
        // Both providers start enabled; the map test switches them off one at a time to reach the
        // location dialog.
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        SensorManager sensorManager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        return app;
    }

    /**
     * Free space is registered in whole blocks for the record root folder, with a total of twice
     * the free count. With 4096-byte blocks, 500,000,000 becomes 122070 blocks, so the app sees
     * 499,998,720 bytes. The int cast holds up to about 8.7 TB at that block size.
     */
    public static void setFreeBytes(long bytes) {
        int blocks = (int) (bytes / ShadowStatFs.BLOCK_SIZE);
        ShadowStatFs.registerStats(FileUtils.getFolderRootRecord(), blocks * 2, blocks, blocks);
    }

    /**
     * Kept static so tests can pause, stop, restart or reconfigure the activity that start
     * created.
     */
    public static org.robolectric.android.controller.ActivityController<MainActivity> controller;

    /**
     * setup() carries the activity through create, start and resume. The idle afterwards runs
     * whatever the activity posted to the main looper on the way.
     */
    public static MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller.get();
    }

    public static LocationManager locationManager() {
        return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * A GPS fix; speed in metres per second.
     */
    public static void drive(double latitude, double longitude, float speed) {
        android.location.Location location = new android.location.Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setSpeed(speed);
        // The clock moves before the fix is stamped, so each fix is one second newer than the one
        // before, and timed logic in the app sees that second pass.
        advance(1000); // the app asks for a fix a second
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        shadowOf(locationManager()).simulateLocation(location);
        idle();
    }

    /**
     * The event is sent to every registered listener as coming from the accelerometer that setUp
     * added. Without that sensor, getDefaultSensor would return null.
     */
    public static void accelerate(float x, float y, float z) {
        SensorManager sensorManager = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensorManager).sendSensorEventToListeners(org.robolectric.shadows.SensorEventBuilder.newBuilder()
                .setSensor(sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(new float[]{x, y, z}).build());
        idle();
    }

    /**
     * The message of the dialog shown last.
     */
    public static String dialogMessage() {
        // Returns null when no dialog was ever shown or the latest one has been dismissed.
        // Otherwise it reads the standard message view of an alert dialog.
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        return dialog == null || !dialog.isShowing() ? null : ((android.widget.TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Lets the app's clock run, as seconds pass on the phone.
     */
    public static void advance(long millis) {
        // Unlike idle, this moves the looper's clock forward and runs delayed tasks that fall due
        // within the span.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
    }

    public static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /**
     * Taps a control that turns the pager, then draws the frames that carry its scroll to the end,
     * as the screen would.
     */
    public static void openPage(Activity activity, int id) {
        // A ViewPager's smooth scroll advances only while the view is drawn. Fifty frames 16 ms
        // apart, 800 ms in all, let the page change finish before the caller looks.
        click(activity, id);
        View root = activity.getWindow().getDecorView();
        android.graphics.Canvas canvas = new android.graphics.Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 50; i++) {
            root.draw(canvas);
            advance(16);
        }
    }

    /**
     * Returns null when no RecordFragment is currently attached to the activity.
     */
    public static RecordFragment recordPage(MainActivity activity) {
        for (android.support.v4.app.Fragment fragment : activity.getSupportFragmentManager().getFragments())
            if (fragment instanceof RecordFragment)
                return (RecordFragment) fragment;
        return null;
    }

    /**
     * A private field of the app's object, as a debugger would read it.
     */
    @SuppressWarnings("unchecked")
    public static <T> T field(Object owner, String name) throws Exception {
        // The field is always looked up on RecordFragment, so owner must be a RecordFragment
        // instance, or null when the field is static.
        java.lang.reflect.Field field = RecordFragment.class.getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(owner);
    }

    /**
     * What the recorder would have written so far to the clip being recorded.
     */
    public static void writeClip(long bytes) throws Exception {
        // The shadow recorder writes nothing, so tests set the clip's length themselves. The saved
        // row's size is then that byte count, for example 5000.
        try (java.io.RandomAccessFile file = new java.io.RandomAccessFile(Utils.current_file, "rw")) {
            file.setLength(bytes);
        }
    }

    /**
     * Saving a clip runs on its own thread; waits until the table holds this many rows.
     */
    public static void waitForRows(int rows) throws Exception {
        // Polls at most 100 times, 50 ms apart, so about five seconds. On timeout it returns
        // quietly and the caller's assertion reports the failure.
        for (int i = 0; i < 100 && Utils.mVideosDatabase.get_total_files() != rows; i++)
            Thread.sleep(50);
    }

    /**
     * Depth-first, with the root itself checked first; returns the first match in child order, or
     * null.
     */
    public static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root))
            return type.cast(root);
        if (root instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
                T found = find(((android.view.ViewGroup) root).getChildAt(i), type);
                if (found != null)
                    return found;
            }
        return null;
    }

    /**
     * Draws the laid-out window into a bitmap of its own size and writes it as a PNG. A window of
     * zero width or height cannot be drawn this way.
     */
    public static void screenshot(Activity activity, String path) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(new File(path))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
