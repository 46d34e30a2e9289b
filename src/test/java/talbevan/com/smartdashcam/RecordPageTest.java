/*
 * Exercises the record page of MainActivity end to end under Robolectric. startApp builds a fresh
 * simulated phone and started activity before every test. Each test acts through Device's helpers:
 * taps, GPS fixes, accelerometer events, preview frames or recorder info callbacks. It then checks
 * the shared state in Utils, view visibility and text, the shadow recorder's and camera's
 * settings, and the rows and subtitle files saved for clips. Saving runs on another thread, so
 * tests wait for rows before reading the database, and they reach the page's private recorder,
 * camera and map through reflection.
 */
package talbevan.com.smartdashcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static talbevan.com.smartdashcam.Device.*;

import android.hardware.Camera;
import android.location.LocationManager;
import android.media.MediaRecorder;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.GoogleMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import talbevan.com.smartdashcam.database.Video;
import talbevan.com.smartdashcam.utils.Utils;

@RunWith(RobolectricTestRunner.class)
public class RecordPageTest {
    private MainActivity activity;

    @Before
    public void startApp() {
        setUp();
        activity = start();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    private MediaRecorder recorder() throws Exception {
        // mediaRecorder is an instance field, and the page may swap it for a new recorder when one
        // clip ends and the next begins.
        return field(recordPage(activity), "mediaRecorder");
    }

    private Camera camera() throws Exception {
        // mCamera is read with a null owner, so it must be a static field of RecordFragment.
        return field(null, "mCamera");
    }

    @Test
    public void startShowsIdleRecordPage() {
        assertEquals("00:00", text(R.id.txt_timer));
        assertEquals("0.0 KM/h", text(R.id.txt_speed));
        // Only one view sits in the preview frame once the page has started.
        assertEquals(1, ((android.widget.FrameLayout) activity.findViewById(R.id.frame_preview)).getChildCount());
        assertEquals(0, Utils.current_page);
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions).contains(android.Manifest.permission.CAMERA));
    }

    @Test
    public void rotationReorientsPreviewOnlyWhenIdle() throws Exception {
        // With the back camera mounted at 90, rotation 90 gives a display orientation of (90 − 90)
        // mod 360 = 0. Rotation 180 would give 270, so the 0 that remains during recording shows
        // the preview was left alone.
        shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(android.view.Surface.ROTATION_90);
        controller.configurationChange();
        idle();
        assertEquals(0, shadowOf(camera()).getDisplayOrientation());
        click(activity, R.id.btn_round_record);
        shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(android.view.Surface.ROTATION_180);
        controller.configurationChange();
        idle();
        assertEquals("a clip keeps its orientation", 0, shadowOf(camera()).getDisplayOrientation());
    }

    @Test
    public void manualClipIsSavedWithSubtitlesAndRow() throws Exception {
        click(activity, R.id.btn_round_record);
        assertTrue(Utils.recording);
        assertEquals(View.GONE, visibility(R.id.layout_tabs));
        // The path is captured now because Utils.current_file is reassigned when a later clip
        // starts.
        File clip = Utils.current_file;
        writeClip(5000);
        // 3100 ms gives three whole seconds, so the timer reads 00:03 and the row's duration is 3.
        advance(3100);
        assertEquals("00:03", text(R.id.txt_timer));
        click(activity, R.id.btn_round_record);
        assertFalse(Utils.recording);
        assertEquals(View.VISIBLE, visibility(R.id.layout_tabs));
        waitForRows(1);
        Video video = Utils.mVideosDatabase.get_all_videos().get(0);
        assertEquals(clip.getPath(), video.path);
        assertEquals(3, video.duration);
        assertEquals(5000, video.size);
        String srt = new String(Files.readAllBytes(new File(video.srtFilepath).toPath()));
        // Subtitle cues are numbered from 0 and span one second each, with the speed line closing
        // each cue. The companion file with "map" appended holds one position line per cue.
        assertTrue(srt, srt.startsWith("0\n00:00:00,000 --> 00:00:01,000\n"));
        assertTrue(srt, srt.contains("  0.0 KM/h\n\n1\n00:00:01,000 --> 00:00:02,000\n"));
        String map = new String(Files.readAllBytes(new File(video.srtFilepath + "map").toPath()));
        assertTrue(map, map.contains("00:00:02,000 --> 00:00:03,000\n0.0  0.0\n"));
    }

    @Test
    public void clipReachingLoopTimeEndsAndNextStarts() throws Exception {
        click(activity, R.id.btn_round_record);
        // 3 × 60 × 1000 = 180,000 ms: each clip is limited to three minutes.
        assertEquals(3 * 60 * 1000, shadowOf(recorder()).getMaxDuration());
        File first = Utils.current_file;
        MediaRecorder firstRecorder = recorder();
        writeClip(1000);
        advance(2000);
        // Calling the recorder's info listener directly stands in for the recorder reaching its
        // maximum duration.
        shadowOf(firstRecorder).getInfoListener().onInfo(firstRecorder, MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, 0);
        idle();
        assertTrue(Utils.recording);
        // The page must move to a new recorder for the next clip and stay in the recording state.
        assertNotEquals(firstRecorder, recorder());
        waitForRows(1);
        assertEquals(first.getPath(), Utils.mVideosDatabase.get_all_videos().get(0).path);
        File second = Utils.current_file;
        writeClip(100);
        advance(2000);
        click(activity, R.id.btn_round_record);
        // The second clip's subtitle path is derived by replacing .mp4 with .srt. Its cues
        // restarting at 0 shows that the cue counter is reset per clip.
        String srt = new String(Files.readAllBytes(new File(second.getPath().replace(".mp4", ".srt")).toPath()));
        assertTrue("the next clip's cues start at zero: " + srt, srt.startsWith("0\n00:00:00,000 --> 00:00:01,000\n"));
    }

    @Test
    public void lockedClipsFillingCapacityOrLowStorageRefuseStart() {
        // The row exists only in the database; its paths point nowhere, so no file is involved. A
        // locked size of 3,000,000,000 bytes is enough to trip the capacity check here.
        Video locked = new Video();
        locked.id = "1";
        locked.path = locked.srtFilepath = locked.thumb = "/nonexistent";
        locked.size = 3_000_000_000L;
        locked.lock = 1;
        Utils.mVideosDatabase.insert_video(locked);
        click(activity, R.id.btn_round_record);
        assertFalse(Utils.recording);
        assertTrue(Utils.LOCK_RECORD);
        assertEquals(activity.getString(R.string.not_enough_max_capacity), dialogMessage());

        // With 5,000,000 free bytes, the free-storage setting still lets a clip start.
        Utils.set_use_free_storage(true);
        setFreeBytes(5_000_000);
        click(activity, R.id.btn_round_record);
        assertTrue("free-storage mode records until the disk is full", Utils.recording);
        advance(2000);
        click(activity, R.id.btn_round_record);

        // With the locked row gone and capacity mode back on, the same 5,000,000 free bytes now
        // refuse the start with the low-storage message.
        Utils.set_use_free_storage(false);
        Utils.mVideosDatabase.delete_video("1");
        click(activity, R.id.btn_round_record);
        assertFalse(Utils.recording);
        assertEquals(activity.getString(R.string.low_storage), dialogMessage());
    }

    @Test
    public void fullClipStopsLoopAndSaysWhy() throws Exception {
        // 1 GB converts to 1,000,000,000 bytes, which becomes the recorder's file-size limit while
        // free space is larger.
        Utils.setMaxCapacity(1f);
        click(activity, R.id.btn_round_record);
        advance(125_000);
        MediaRecorder recorder = recorder();
        assertEquals("capped by the capacity", 1_000_000_000L, shadowOf(recorder).getMaxFileSize());
        shadowOf(recorder).getInfoListener().onInfo(recorder, MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED, 0);
        idle();
        assertFalse(Utils.recording);
        // With no clip saved yet, a full clip ends the loop and shows the capacity message
        // formatted with 2, the value expected after 125 seconds.
        assertEquals(String.format(activity.getString(R.string.not_enough_max_capacity_3), 2), dialogMessage());

        setFreeBytes(500_000_000);
        click(activity, R.id.btn_round_record);
        recorder = recorder();
        // 500,000,000 free bytes are registered as 122070 whole 4096-byte blocks, so the limit is
        // 499,998,720 bytes, below the 1 GB capacity.
        assertEquals("capped by the free space", 500_000_000L / 4096 * 4096, shadowOf(recorder).getMaxFileSize());
        shadowOf(recorder).getInfoListener().onInfo(recorder, MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED, 0);
        idle();
        assertFalse(Utils.recording);
        assertEquals(activity.getString(R.string.low_storage), dialogMessage());

        setFreeBytes(10_000_000_000L);
        // Once one clip row exists, reaching the file-size limit ends the clip and starts the next
        // one instead of stopping.
        Video saved = new Video();
        saved.id = "1";
        saved.path = saved.srtFilepath = saved.thumb = "/nonexistent";
        Utils.mVideosDatabase.insert_video(saved);
        advance(2000);
        click(activity, R.id.btn_round_record);
        writeClip(100);
        recorder = recorder();
        shadowOf(recorder).getInfoListener().onInfo(recorder, MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED, 0);
        idle();
        assertTrue("with clips saved, the full clip ends and the next starts", Utils.recording);
        assertNotEquals(recorder, recorder());
        waitForRows(2);
        assertEquals(2, Utils.mVideosDatabase.get_total_files());
    }

    @Test
    public void manualStopHoldsOffMovingStartForFiveSeconds() {
        // 10 m/s is 36 km/h, enough for record-when-moving to start a clip.
        Utils.setRecordWhenMoving(true);
        click(activity, R.id.btn_round_record);
        advance(2000);
        click(activity, R.id.btn_round_record);
        // Each drive call adds one second before sending its fix. The first fix comes 1 s after
        // the manual stop and starts nothing. The second comes 1 + 4.1 + 1 = 6.1 s after the stop,
        // past the five-second hold-off.
        drive(0, 0, 10);
        assertFalse(Utils.recording);
        advance(4100);
        drive(0, 0, 10);
        assertTrue(Utils.recording);
    }

    @Test
    public void switchCameraTogglesFrontAndBack() throws Exception {
        // Re-registering id 1 with a mounting of 270 replaces the 90 set in setUp for this test.
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        ShadowCamera.addCameraInfo(1, front);
        click(activity, R.id.btn_switch_camera);
        assertEquals(1, Utils.getCameraID());
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        // The flash button is hidden while the front camera is active and shown again for the back
        // camera.
        assertEquals(View.GONE, visibility(R.id.btn_flash));
        // For a front camera at 270 and rotation 0, (270 + 0) mod 360 = 270, mirrored to (360 −
        // 270) mod 360 = 90. The raw mounting of 270 is passed on as the hint for the next clip.
        assertEquals(90, shadowOf(camera()).getDisplayOrientation());
        assertEquals("the next clip's orientation hint", 270, talbevan.com.smartdashcam.View.CameraPreview.rotate);
        click(activity, R.id.btn_switch_camera);
        assertEquals(0, Utils.getCameraID());
        assertEquals(View.VISIBLE, visibility(R.id.btn_flash));
    }

    @Test
    public void flashTogglesTorch() throws Exception {
        click(activity, R.id.btn_flash);
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera().getParameters().getFlashMode());
        assertEquals(R.drawable.ic_flash_on_black_24dp, shadowOf(((ImageButton) activity.findViewById(R.id.btn_flash)).getDrawable()).getCreatedFromResId());
        click(activity, R.id.btn_flash);
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera().getParameters().getFlashMode());
    }

    @Test
    public void micTurnsAudioOff() throws Exception {
        click(activity, R.id.btn_mic);
        assertFalse(Utils.getRecordWithAudio());
        assertEquals(R.drawable.ic_mic_off_black_24dp, shadowOf(((ImageButton) activity.findViewById(R.id.btn_mic)).getDrawable()).getCreatedFromResId());
        click(activity, R.id.btn_round_record);
        // With audio off the clip still uses the MPEG-4 container, but no audio source is set on
        // the recorder.
        assertEquals(MediaRecorder.OutputFormat.MPEG_4, shadowOf(recorder()).getOutputFormat());
        assertEquals(0, shadowOf(recorder()).getAudioSource());
    }

    @Test
    public void mapShowsLastPositionAndNeedsLocation() throws Exception {
        // A fix at speed 0 gives the map a last position without starting a clip.
        drive(52.5, 13.4, 0);
        click(activity, R.id.btn_round_map);
        assertEquals(View.VISIBLE, visibility(R.id.layout_map));
        CameraUpdate camera = ((GoogleMap) field(recordPage(activity), "mMap")).getCamera();
        assertEquals(52.5, camera.target.latitude, 0);
        assertEquals(13.4, camera.target.longitude, 0);
        // The map centres on the last fix at zoom 16.
        assertEquals(16f, camera.zoom, 0);
        click(activity, R.id.btn_round_map);
        assertEquals(View.GONE, visibility(R.id.layout_map));

        Utils.setRecordWhenMoving(true);
        // With record-when-moving on, the location check runs. One provider still on opens no
        // dialog; with both off, the map stays hidden and the dialog asks for location.
        shadowOf(locationManager()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        click(activity, R.id.btn_round_map);
        assertNull("one provider off: no map, no dialog", dialogMessage());
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        click(activity, R.id.btn_round_map);
        assertEquals(View.GONE, visibility(R.id.layout_map));
        assertEquals(activity.getString(R.string.gps_network_not_enabled), dialogMessage());
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(Utils.getRecordWhenMoving());
    }

    @Test
    public void brightnessDialogSetsScreenBrightness() {
        click(activity, R.id.btn_round_brightness);
        SeekBar seekBar = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), SeekBar.class);
        seekBar.setProgress(0);
        // Progress 0 is stored as 1, so the screen is never set to zero brightness.
        assertEquals("raised to 1", 1, Utils.CURRENT_BRIGHTNESS);
        seekBar.setProgress(51);
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        idle();
        // The new brightness is applied only when tracking stops: 51 / 255 = 0.2 of full.
        assertEquals(0.2f, activity.getWindow().getAttributes().screenBrightness, 0.001f);
    }

    @Test
    public void monitorTurnsOffAndCoverTapTurnsItOn() {
        click(activity, R.id.btn_round_turn_off_monitor);
        assertEquals(View.VISIBLE, visibility(R.id.layout_cover));
        click(activity, R.id.layout_cover);
        assertEquals(View.INVISIBLE, visibility(R.id.layout_cover));
    }

    @Test
    public void speedShowsAndMovingStartsAndStopsClip() {
        Utils.setRecordWhenMoving(true);
        Utils.setTurnOffMonitorWhileDriving(true);
        drive(0, 0, 10);
        // 10 m/s × 3.6 = 36.0 km/h, above the start threshold. With turn-off-monitor-while-driving
        // on, starting also brings up the cover.
        assertEquals("36.0 KM/h", text(R.id.txt_speed));
        assertTrue(Utils.recording);
        assertEquals(View.VISIBLE, visibility(R.id.layout_cover));
        drive(0, 0, 1.1f); // 3.96 km/h: inside the band, nothing changes
        assertTrue(Utils.recording);
        // 0.5 m/s × 3.6 = 1.8 km/h, below the band, so the clip stops and the cover goes away.
        drive(0, 0, 0.5f);
        assertFalse(Utils.recording);
        assertEquals(View.INVISIBLE, visibility(R.id.layout_cover));
    }

    @Test
    public void impactStartsClipAndLocksIt() throws Exception {
        accelerate(0, 0, 9.8f);
        accelerate(0, 0, 29.8f); // a jump of exactly 20 is no impact
        assertFalse(Utils.recording);
        // Impact recording is off until this point, so none of the readings above could start a
        // clip.
        Utils.setRecordOnImpact(true);
        Utils.setLockVideoOnImpact(true);
        // The drop from 29.8 to 9.7 is 20.1, just over the 20 that counts as an impact.
        accelerate(0, 0, 9.7f);
        assertTrue(Utils.recording);
        writeClip(100);
        advance(2000);
        click(activity, R.id.btn_round_record);
        waitForRows(1);
        // The clip started by the impact is saved locked, because lock-on-impact was on when it
        // began.
        assertEquals(1, Utils.mVideosDatabase.get_all_videos().get(0).lock);
    }

    @Test
    public void motionInFrontOfCameraStartsClip() throws Exception {
        RecordFragment page = recordPage(activity);
        // Motion detection is switched on from the settings page, reached by actually scrolling
        // the pager. The test then checks that returning reuses the same record page instance.
        openPage(activity, R.id.tab_settings);
        click(activity, R.id.switch_record_when_motion_is_detected);
        openPage(activity, R.id.tab_record);
        assertSame("the same record page comes back", page, recordPage(activity));
        Camera.Size size = camera().getParameters().getPreviewSize();
        // A preview frame is width × height bytes of luma plus half as many of chroma, the 4:2:0
        // layout of camera preview frames.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        // A dark frame, a first bright frame after the dark one, and an identical bright frame all
        // start nothing. Detection runs off the main thread, so each frame gets time and looper
        // turns before the check.
        for (byte luma : new byte[]{10, (byte) 200, (byte) 200}) {
            Arrays.fill(frame, luma);
            shadowOf(camera()).invokePreviewCallback(frame);
            for (int i = 0; i < 20; i++) {
                Thread.sleep(20);
                idle();
            }
            assertFalse("dark and still frames start nothing", Utils.recording);
        }
        // A uniform change from 200 to 100 on a lit frame counts as motion. The loop stops waiting
        // as soon as recording starts.
        Arrays.fill(frame, (byte) 100);
        shadowOf(camera()).invokePreviewCallback(frame);
        for (int i = 0; i < 50 && !Utils.recording; i++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue(Utils.recording);
    }

    @Test
    public void leavingMidClipSavesItAndReturningRecordsAgain() throws Exception {
        click(activity, R.id.btn_round_record);
        writeClip(100);
        advance(2000);
        // Stopping the activity ends the clip and saves it as a row.
        controller.pause().stop();
        assertFalse(Utils.recording);
        waitForRows(1);
        assertEquals(1, Utils.mVideosDatabase.get_total_files());
        controller.restart().start().resume();
        // After returning, the page starts recording again by itself within 1.1 s.
        advance(1100);
        assertTrue(Utils.recording);
        Camera held = camera();
        // A pause followed by a resume keeps the camera, and the recorder still uses that same
        // camera.
        controller.pause().resume();
        assertSame("a pause without a stop leaves the recorder's camera", held, camera());
        assertSame(held, shadowOf(recorder()).getCamera());
    }

    /**
     * Another app holds the camera, so it cannot be opened.
     */
    @org.robolectric.annotation.Implements(Camera.class)
    public static class CameraHeldElsewhere extends ShadowCamera {
        @org.robolectric.annotation.Implementation
        protected static Camera open(int id) {
            throw new RuntimeException("Fail to connect to camera service");
        }
    }

    @Test
    @org.robolectric.annotation.Config(shadows = CameraHeldElsewhere.class)
    public void cameraHeldElsewhereRefusesClip() {
        click(activity, R.id.btn_round_record);
        assertFalse(Utils.recording);
        // When the camera cannot be opened, no clip starts and the page shows a "Failed" toast.
        assertEquals("Failed", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void bernidaButtonsOpenSettingsAndVideos() {
        // The Bernida page style is read when the activity is created, so the running activity is
        // destroyed before a new one is started.
        controller.pause().stop().destroy();
        Utils.APP_PAGE = Utils.APP_PAGE_BERNIDA;
        activity = start();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.view_pager);
        assertEquals(View.GONE, visibility(R.id.layout_tabs));
        click(activity, R.id.btn_round_setting);
        // In this style the tabs are hidden and the round buttons move the pager instead: 0 is the
        // record page, 1 the videos page and 2 the settings page.
        assertEquals(2, pager.getCurrentItem());
        click(activity, R.id.btn_back);
        assertEquals(0, pager.getCurrentItem());
        click(activity, R.id.btn_round_video);
        assertEquals(1, pager.getCurrentItem());
    }
}
