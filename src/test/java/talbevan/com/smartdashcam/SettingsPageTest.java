/*
 * Robolectric tests of the settings page. Before each test the shared setup runs, the app starts
 * and the settings tab opens. Each test then clicks or types into the page's controls and checks
 * both the value stored through Utils and what the screen shows. Several tests follow a setting to
 * its effect elsewhere: they record on the record page and read the MediaRecorder's width or
 * maximum file size, or they read the subtitle file saved with a clip. Tests that need saved
 * settings or billing state read at creation recreate the activity through the shared controller,
 * then reassign the activity field.
 */
package talbevan.com.smartdashcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static talbevan.com.smartdashcam.Device.*;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationManager;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.function.BooleanSupplier;

import billing.BillingStandIn;
import talbevan.com.smartdashcam.purchase.PurchaseUtils;
import talbevan.com.smartdashcam.utils.FileUtils;
import talbevan.com.smartdashcam.utils.Utils;

@RunWith(RobolectricTestRunner.class)
public class SettingsPageTest {
    /**
     * The activity under test, and the one the text and visibility helpers read from, so it must
     * be reassigned after every recreate or restart, or the helpers would read the old views.
     */
    private MainActivity activity;

    @Before
    public void openSettings() {
        setUp();
        activity = start();
        openPage(activity, R.id.tab_settings);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    @Test
    public void capacityButtonsStepByATenthDownTo0_1() {
        click(activity, R.id.btn_capacity_plus);
        // One plus click gives 2.1, so the page starts from a capacity of 2.0 and steps by 0.1.
        assertEquals(2.1f, Utils.getMaxCapacity(), 0);
        assertEquals("2.1", text(R.id.txt_capacity));
        Utils.setMaxCapacity(0.2f);
        // From 0.2 the first minus gives 0.1 and the second must not go below it, so the result
        // stays 0.1.
        click(activity, R.id.btn_capacity_minus);
        click(activity, R.id.btn_capacity_minus);
        assertEquals(0.1f, Utils.getMaxCapacity(), 0);
    }

    @Test
    public void loopTimeButtonsStayWithin1To30() {
        click(activity, R.id.btn_time_loop_plus);
        // The loop time starts at 3, since one plus click gives 4.
        assertEquals(4, Utils.getLoopTime());
        assertEquals("4", text(R.id.txt_time_loop));
        Utils.setLoopTime(2);
        // From 2 the first minus gives 1 and the second is held at the lower bound of 1.
        click(activity, R.id.btn_time_loop_minus);
        click(activity, R.id.btn_time_loop_minus);
        assertEquals(1, Utils.getLoopTime());
        // At a loop time of 1 the unit label reads in the singular.
        assertEquals("minute", text(R.id.txt_minute));
        Utils.setLoopTime(30);
        // At the upper bound of 30 a plus click leaves the value unchanged.
        click(activity, R.id.btn_time_loop_plus);
        assertEquals(30, Utils.getLoopTime());
    }

    @Test
    public void qualityPicksTheRecorderProfile() throws Exception {
        // Registers a 1080p profile for camera 0 with a width of 1920, so the recorder's width
        // shows which profile the high setting chose.
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_1080P, ShadowCamcorderProfile.createProfile(0, CamcorderProfile.QUALITY_1080P,
                MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264, 2000000, 30, 1920, 1080, MediaRecorder.AudioEncoder.AAC, 96000, 44100, 1));
        click(activity, R.id.btn_quality_high);
        assertEquals(2, Utils.getQualityImage());
        // The selected quality button is marked by white text.
        assertEquals(activity.getResources().getColor(R.color.white), ((TextView) activity.findViewById(R.id.btn_quality_high)).getCurrentTextColor());
        click(activity, R.id.tab_record);
        click(activity, R.id.btn_round_record);
        MediaRecorder recorder = field(recordPage(activity), "mediaRecorder");
        assertEquals("the back camera's own highest quality", 1920, shadowOf(recorder).getVideoWidth());
    }

    @Test
    public void mphUnitAndSubtitleSpeedReachTheRecordPage() throws Exception {
        click(activity, R.id.btn_MPH);
        click(activity, R.id.switch_record_with_speed);
        openPage(activity, R.id.tab_record);
        assertEquals("0.0 MPH", text(R.id.txt_speed));
        drive(0, 0, 10);
        // 22.37 is 10 × 2.23694 (the metres-per-second to miles-per-hour factor), rounded to two
        // places.
        assertEquals("22.37 MPH", text(R.id.txt_speed));
        click(activity, R.id.btn_round_record);
        writeClip(100);
        advance(2000);
        click(activity, R.id.btn_round_record);
        waitForRows(1);
        String srt = new String(java.nio.file.Files.readAllBytes(new File(Utils.mVideosDatabase.get_all_videos().get(0).srtFilepath).toPath()));
        // The display uses MPH, but the subtitle file saved with the clip must not contain that
        // unit.
        assertFalse(srt, srt.contains("MPH"));
    }

    @Test
    public void switchesStoreTheirSettings() {
        int[] ids = {R.id.switch_record_with_speed, R.id.switch_record_when_motion_is_detected, R.id.switch_turn_off_monitor_while_driving,
                R.id.switch_cellular_data_upload, R.id.switch_record_when_moving, R.id.switch_record_on_impack};
        BooleanSupplier[] settings = {Utils::getRecordWithSpeed, Utils::getRecordWhenMotionIsDetected, Utils::getTurnOffMonitorWhileDriving,
                Utils::getCellularDataUpload, Utils::getRecordWhenMoving, Utils::getRecordOnImpact};
        // Each switch must flip its own stored setting. The two arrays are paired by index, so
        // they have to stay in the same order.
        for (int i = 0; i < ids.length; i++) {
            boolean before = settings[i].getAsBoolean();
            click(activity, ids[i]);
            assertEquals(!before, settings[i].getAsBoolean());
        }
        // Turning record on impact on also turns lock on impact on.
        assertTrue("record on impact turns lock on impact on", Utils.getLockVideoOnImpact());

        // This click undoes the loop's toggle. The next click, made with GPS disabled, is refused:
        // the setting stays off and the GPS dialog appears.
        click(activity, R.id.switch_record_when_moving);
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        click(activity, R.id.switch_record_when_moving);
        assertFalse("without GPS it stays off", Utils.getRecordWhenMoving());
        assertEquals(activity.getString(R.string.gps_network_not_enabled), dialogMessage());
    }

    @Test
    public void storagePlaceWithoutCardStaysOnDevice() {
        Utils.setSaveSdCard(true);
        // Recreating makes the page read the saved card choice again. With no removable card, the
        // card option is hidden and recordings still go under the app's own external files
        // directory.
        activity = controller.recreate().get();
        idle();
        assertEquals(View.GONE, visibility(R.id.radio_sd_card));
        assertEquals(activity.getExternalFilesDir(null), FileUtils.getFolderRootRecord().getParentFile());
        click(activity, R.id.radio_device_storage);
        assertFalse(Utils.getSaveSdCard());
    }

    /**
     * A phone with a removable card mounted beside its own storage.
     */
    @Implements(className = "android.app.ContextImpl")
    public static class ContextWithCard extends ShadowContextImpl {
        /**
         * A path under the JVM temp directory that stands for the removable card; ContextWithCard
         * and the test that uses it share it through this static field.
         */
        static final File card = new File(System.getProperty("java.io.tmpdir"), "sdcard1");

        /**
         * The first entry is the device's own external files directory and the second is the card,
         * which is how a phone with a removable card appears to the app.
         */
        @Implementation
        protected File[] getExternalFilesDirs(String type) {
            return new File[]{getExternalFilesDir(type), card};
        }
    }

    @Test
    @Config(shadows = ContextWithCard.class)
    public void storagePlaceOnTheCardWhenChosen() {
        // The card counts only once it is mounted, so this must come before the recreate that
        // builds the page.
        ShadowEnvironment.setExternalStorageState(ContextWithCard.card, android.os.Environment.MEDIA_MOUNTED);
        activity = controller.recreate().get();
        idle();
        assertEquals(View.VISIBLE, visibility(R.id.radio_sd_card));
        click(activity, R.id.radio_sd_card);
        assertTrue(Utils.getSaveSdCard());
        // With the card chosen, the record root is a SmartDashCam folder directly on the card.
        assertEquals(new File(ContextWithCard.card, "SmartDashCam"), FileUtils.getFolderRootRecord());
    }

    @Test
    public void maxCapacityOrAllFreeStorage() throws Exception {
        click(activity, R.id.radio_use_all_free_storage);
        assertTrue(Utils.get_use_free_storage());
        assertEquals(View.GONE, visibility(R.id.layout_capacity));
        click(activity, R.id.tab_record);
        click(activity, R.id.btn_round_record);
        MediaRecorder recorder = field(recordPage(activity), "mediaRecorder");
        // 10,000,000,000 rounded down to a multiple of 4096: 2,441,406 × 4096 = 9,999,998,976
        // bytes.
        assertEquals("the clip may fill the free space", 10_000_000_000L / 4096 * 4096, shadowOf(recorder).getMaxFileSize());
        click(activity, R.id.radio_max_capacity);
        assertFalse(Utils.get_use_free_storage());
        assertEquals(View.VISIBLE, visibility(R.id.layout_capacity));
    }

    @Test
    public void themeMarksSwatchAndColoursTabs() {
        click(activity, R.id.btn_color2);
        assertEquals(2, Utils.getThemeIndex());
        // The chosen swatch shows the done tick.
        assertEquals(R.drawable.ic_done_white_24dp, shadowOf(((ImageView) activity.findViewById(R.id.btn_color2)).getDrawable()).getCreatedFromResId());
        // An unchosen swatch's drawable has no bitmap, so it shows no tick.
        assertNull(((android.graphics.drawable.BitmapDrawable) ((ImageView) activity.findViewById(R.id.btn_color0)).getDrawable()).getBitmap());
        // Theme 2 colours the tab bar green_500.
        assertEquals(activity.getResources().getColor(R.color.green_500), ((ColorDrawable) activity.findViewById(R.id.layout_tabs).getBackground()).getColor());
    }

    @Test
    public void googleDriveAsksPermissionThenPicksAccount() {
        click(activity, R.id.switch_upload_google_drive);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        // Request code 5 is the one the activity uses for this permission, as the check further
        // down confirms.
        activity.onRequestPermissionsResult(5, new String[]{Manifest.permission.GET_ACCOUNTS}, new int[]{PackageManager.PERMISSION_DENIED});
        idle();
        assertFalse("a denial turns the switch off", ((android.widget.CompoundButton) activity.findViewById(R.id.switch_upload_google_drive)).isChecked());
        assertFalse(Utils.getAutoUploadGoogleDrive());

        click(activity, R.id.switch_upload_google_drive);
        // Turning the switch on a second time explains the accounts permission again.
        assertEquals(activity.getString(R.string.get_accounts_permission), dialogMessage());
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(5, shadowOf(activity).getLastRequestedPermission().requestCode);
        // The grant is recorded on the application before the result callback, so the activity's
        // own permission check agrees with the callback.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        activity.onRequestPermissionsResult(5, new String[]{Manifest.permission.GET_ACCOUNTS}, new int[]{PackageManager.PERMISSION_GRANTED});
        idle();
        // The account picker the grant started; its result carries the chosen account name.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "driver@mail.example"));
        idle();
        assertEquals("driver@mail.example", Utils.getAccountNameGGD());
        assertTrue(Utils.getAutoUploadGoogleDrive());
        assertEquals("driver@mail.example", text(R.id.txt_acount_name));
        assertEquals(View.VISIBLE, visibility(R.id.layout_account_infor));

        click(activity, R.id.btn_connect_google_drive);
        // Cancelling a later pick from the connect button turns upload off and hides the account
        // panel, but the stored account name is kept.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        idle();
        assertFalse("a cancelled pick turns upload off", Utils.getAutoUploadGoogleDrive());
        assertEquals(View.GONE, visibility(R.id.layout_account_infor));
        Utils.setAutoUploadGoogleDrive(true);
        // On resume the page shows the account panel again when upload is on and an account is
        // stored.
        controller.pause().resume();
        idle();
        assertEquals("resumed with a stored account", View.VISIBLE, visibility(R.id.layout_account_infor));
    }

    @Test
    public void buyFullVersionStaysUnpaidHere() {
        click(activity, R.id.btn_buy_full_version);
        assertEquals(activity.getString(R.string.purchase_not_completed), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, visibility(R.id.btn_buy_full_version));
        // The owned set is static and outlives this test, so the finally block clears it again
        // even if an assertion fails.
        BillingStandIn.setPurchasedForTest(PurchaseUtils.SKU_FULL_VERSION, true);
        try {
            activity = controller.recreate().get();
            idle();
            assertEquals(View.GONE, visibility(R.id.btn_buy_full_version));
        } finally {
            BillingStandIn.setPurchasedForTest(PurchaseUtils.SKU_FULL_VERSION, false);
        }
    }

    @Test
    public void accidentAgreementPrivacyAndVersion() {
        click(activity, R.id.btn_after_accident);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.after_a_Car_Accident), ((TextView) dialog.findViewById(R.id.title)).getText().toString());
        assertTrue(dialog.findViewById(R.id.title).isShown());
        dialog.findViewById(R.id.btn_close).performClick();
        assertFalse(dialog.isShowing());
        click(activity, R.id.btn_user_agreement);
        WebView webView = (WebView) ShadowDialog.getLatestDialog().findViewById(R.id.webView_accident);
        assertEquals("file:///android_asset/SDC_LICENSE.html", shadowOf(webView).getLastLoadedUrl());
        click(activity, R.id.btn_privacy);
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
        assertEquals("Version 1.0", text(R.id.txt_version));
    }

    @Test
    public void bernidaTypedCapacityLoopTimeMailAndBack() {
        // Ends the activity the setup opened, because the Bernida layout is chosen from
        // Utils.APP_PAGE only when the app starts again.
        controller.pause().stop().destroy();
        Utils.APP_PAGE = Utils.APP_PAGE_BERNIDA;
        activity = start();
        openPage(activity, R.id.btn_round_setting);
        ((EditText) activity.findViewById(R.id.edt_max_capacity)).setText("3.5");
        ((EditText) activity.findViewById(R.id.edt_time_loop)).setText("45");
        // Typed values are stored as soon as the text changes, with no button press.
        assertEquals(3.5f, Utils.getMaxCapacity(), 0);
        assertEquals("typed loop time has no upper bound", 45, Utils.getLoopTime());
        ((EditText) activity.findViewById(R.id.edt_max_capacity)).setText("0");
        ((EditText) activity.findViewById(R.id.edt_time_loop)).setText("x");
        // "0" as a capacity and "x" as a loop time are rejected, so the previous values 3.5 and 45
        // remain.
        assertEquals(3.5f, Utils.getMaxCapacity(), 0);
        assertEquals(45, Utils.getLoopTime());
        ((EditText) activity.findViewById(R.id.edt_max_capacity)).setText("2,5");
        assertEquals("a comma locale's decimal separator", 2.5f, Utils.getMaxCapacity(), 0);
        click(activity, R.id.txt_suport_email);
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());
        click(activity, R.id.btn_back);
        // Back returns to page 0.
        assertEquals(0, Utils.current_page);
    }
}
