/*
 * Sets up the state the whole app shares, then hosts the three pages in a ViewPager. onCreate must
 * first store the application context and open the clip database in Utils, because every Utils
 * setting getter reads that context, and it must then register this activity's handler in
 * HandlerUtil. The fragments drive the activity by sending integer codes to that handler, and the
 * activity answers the settings and record pages the same way. Account picker and permission
 * results come back through Android callbacks and are passed on as codes 7, 8 or 15.
 */
package talbevan.com.smartdashcam;

import android.Manifest;
import android.accounts.AccountManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import billing.BillingStandIn;
import talbevan.com.smartdashcam.database.VideosDatabase;
import talbevan.com.smartdashcam.purchase.PurchaseUtils;
import talbevan.com.smartdashcam.utils.HandlerUtil;
import talbevan.com.smartdashcam.utils.Utils;

/**
 * Holds the three pages: 0 record, 1 videos, 2 settings.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Static so other classes can show it; a tap hides it again and sends code 10 to the record
     * page's handler.
     */
    public static View layout_cover;
    private static View layout_tabs;
    /**
     * Set in onCreate and read by the static Check_GPS_Open, which throws NullPointerException if
     * it is called before any activity has been created.
     */
    private static MainActivity mainActivity;
    private ViewPager viewPager;

    /**
     * Both this and PERMISSION_START_CODE are 1, but one is matched in onActivityResult and the
     * other in onRequestPermissionsResult, so they never meet.
     */
    private static final int REQUEST_ACCOUNT_PICKER = 1;
    private static final int PERMISSION_START_CODE = 1;
    private static final int PERMISSION_GET_ACCOUNTS_CODE = 5;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must run before the database is built and before paint_tabs, since both reach
        // SharedPreferences or SQLite through this context.
        Utils.appContext = getApplicationContext();
        Utils.mVideosDatabase = new VideosDatabase(Utils.appContext);
        mainActivity = this;
        // Once this is published, HandlerUtil.sendMessage from any page lands in
        // handler_main_activity; before that it is null, and sendMessage drops codes sent to a
        // null handler.
        HandlerUtil.handler_main_activity = handler_main_activity;
        setContentView(R.layout.activity_main);

        layout_cover = findViewById(R.id.layout_cover);
        layout_cover.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                layout_cover.setVisibility(View.INVISIBLE);
                HandlerUtil.sendMessage(HandlerUtil.handler_page_record, 10);
            }
        });

        viewPager = findViewById(R.id.view_pager);
        // FragmentPagerAdapter calls getItem only for positions it has no fragment for yet, so
        // each page is built once and then reused.
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                switch (position) {
                    case 0:
                        return new RecordFragment();
                    case 1:
                        return new VideosFragment();
                    default:
                        return new SettingFragment();
                }
            }

            @Override
            public int getCount() {
                // This count must match the three cases handled by getItem and the three tab ids
                // below.
                return 3;
            }
        });

        layout_tabs = findViewById(R.id.layout_tabs);
        // Tabs are wired and coloured only in the APP_PAGE_TALBEVAN layout; in the other layout
        // the bar is gone, and hide_layout_tabs and show_layout_tabs do nothing.
        if (Utils.APP_PAGE == Utils.APP_PAGE_TALBEVAN) {
            int[] tabs = {R.id.tab_record, R.id.tab_videos, R.id.tab_settings};
            for (int i = 0; i < tabs.length; i++) {
                // The listener needs a final copy of the loop index; tab i opens page i.
                final int page = i;
                findViewById(tabs[i]).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        viewPager.setCurrentItem(page);
                    }
                });
            }
            paint_tabs();
        } else
            layout_tabs.setVisibility(View.GONE);

        // These permissions are asked for on every create, and onRequestPermissionsResult takes no
        // action for PERMISSION_START_CODE.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSION_START_CODE);
    }

    public static void hide_layout_tabs() {
        // The null check covers calls made before onCreate has found the view.
        if (layout_tabs != null && Utils.APP_PAGE == Utils.APP_PAGE_TALBEVAN)
            layout_tabs.setVisibility(View.GONE);
    }

    public static void show_layout_tabs() {
        if (layout_tabs != null && Utils.APP_PAGE == Utils.APP_PAGE_TALBEVAN)
            layout_tabs.setVisibility(View.VISIBLE);
    }

    private void paint_tabs() {
        // getThemeIndex must stay within 0 to 4, or the COLOR_500 lookup throws
        // ArrayIndexOutOfBoundsException.
        layout_tabs.setBackgroundColor(getResources().getColor(Utils.COLOR_500[Utils.getThemeIndex()]));
    }

    /**
     * True when GPS is on. Otherwise, when asked, offers the location settings.
     */
    public static boolean Check_GPS_Open(boolean show_dialog) {
        LocationManager locationManager = (LocationManager) mainActivity.getSystemService(LOCATION_SERVICE);
        // Only the GPS provider counts, so network-only location still returns false.
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
            return true;
        if (show_dialog) {
            new AlertDialog.Builder(mainActivity)
                    .setMessage(R.string.gps_network_not_enabled)
                    .setPositiveButton(R.string.open_location_settings, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mainActivity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                        }
                    })
                    .setNegativeButton(R.string.cancel, null)
                    .show();
        }
        // The dialog does not block, so the result is false even when the user goes on to enable
        // GPS; callers must check again later.
        return false;
    }

    /**
     * 5 pick a Google Drive account, 9 recolour the tabs, 11 apply the brightness, 12 the settings
     * page resumed, 13 buy the full version, 16 settings page, 17 videos page, 18 record page.
     */
    private final Handler handler_main_activity = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 5:
                    // The chooser offers only accounts of type "com.google", and the choice
                    // arrives in onActivityResult under REQUEST_ACCOUNT_PICKER.
                    startActivityForResult(AccountManager.newChooseAccountIntent(null, null, new String[]{"com.google"},
                            null, null, null, null), REQUEST_ACCOUNT_PICKER);
                    break;
                case 9:
                    if (Utils.APP_PAGE == Utils.APP_PAGE_TALBEVAN)
                        paint_tabs();
                    break;
                case 11:
                    WindowManager.LayoutParams params = getWindow().getAttributes();
                    // This maps the 0–255 value onto the window's 0–1 range; 255 gives 1.0 and 128
                    // gives about 0.5.
                    params.screenBrightness = Utils.CURRENT_BRIGHTNESS / 255f;
                    getWindow().setAttributes(params);
                    break;
                case 12:
                    if (Utils.getAutoUploadGoogleDrive())
                        HandlerUtil.sendMessage(HandlerUtil.handler_page_setting, Utils.getAccountNameGGD().isEmpty() ? 8 : 7);
                    break;
                case 13:
                    // The purchase call answers at once: true sends code 14 to the settings page,
                    // and false shows a toast.
                    if (BillingStandIn.purchase(MainActivity.this, PurchaseUtils.SKU_FULL_VERSION))
                        HandlerUtil.sendMessage(HandlerUtil.handler_page_setting, 14);
                    else
                        Toast.makeText(MainActivity.this, R.string.purchase_not_completed, Toast.LENGTH_LONG).show();
                    break;
                case 16:
                    viewPager.setCurrentItem(2);
                    break;
                case 17:
                    viewPager.setCurrentItem(1);
                    break;
                case 18:
                    viewPager.setCurrentItem(0);
                    break;
            }
            // Returning false lets Handler also run its own handleMessage, which does nothing for
            // a plain Handler.
            return false;
        }
    });

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_ACCOUNT_PICKER)
            return;
        // A cancelled chooser, missing data or a missing account name all send 8; only a real name
        // is stored and sends 7.
        if (resultCode == RESULT_OK && data != null && data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME) != null) {
            Utils.setAccountNameGGD(data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME));
            HandlerUtil.sendMessage(HandlerUtil.handler_page_setting, 7);
        } else
            HandlerUtil.sendMessage(HandlerUtil.handler_page_setting, 8);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty grantResults array, which a cancelled request gives, is treated like a denial
        // and sends 8; a grant sends 15.
        if (requestCode == PERMISSION_GET_ACCOUNTS_CODE)
            HandlerUtil.sendMessage(HandlerUtil.handler_page_setting, grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED ? 15 : 8);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Code 4 is the same code CameraPreview sends on every surface change.
        HandlerUtil.sendMessage(HandlerUtil.handler_page_record, 4);
    }

    @Override
    public void finish() {
        // EXIT is set before super.finish() so it is already true while the activity closes.
        Utils.EXIT = true;
        super.finish();
    }
}
