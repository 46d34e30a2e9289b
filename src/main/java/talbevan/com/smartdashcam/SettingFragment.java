/*
 * Settings page fragment: onCreateView picks one of two layouts by Utils.APP_PAGE and fills every
 * control from the values stored through Utils. It then attaches listeners that write each change
 * straight back through Utils setters, so there is no separate save step. Numbered messages go to
 * HandlerUtil.handler_main_activity for work done elsewhere. handler_page_setting is assigned to
 * HandlerUtil at the end of onCreateView, so other code can update the Google Drive rows and the
 * buy button. The theme colour is an index shared by Change_Theme, the Select_* painters and the
 * swatch row, and every view must be looked up before Change_Theme or the handler touches it.
 */
package talbevan.com.smartdashcam;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialog;
import android.support.v7.widget.SwitchCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import talbevan.com.smartdashcam.purchase.PurchaseUtils;
import talbevan.com.smartdashcam.utils.FileUtils;
import talbevan.com.smartdashcam.utils.HandlerUtil;
import talbevan.com.smartdashcam.utils.Utils;

import java.util.Locale;

/**
 * Implements View.OnClickListener so that one onClick serves the capacity, loop-time, quality,
 * unit and theme swatch buttons; every other control gets its own anonymous listener in
 * onCreateView.
 */
public class SettingFragment extends Fragment implements View.OnClickListener {

    private TextView btn_capacity_minus;
    private TextView btn_capacity_plus;
    private TextView txt_capacity;
    private TextView txt_time_loop;
    private TextView txt_minute;
    private TextView btn_timeloop_plus;

    private TextView btn_timeloop_minus;
    private TextView btn_quality_low;
    private TextView btn_quality_medium;
    private TextView btn_quality_high;
    private SwitchCompat switch_lock_on_impack;
    private SwitchCompat switch_record_on_impack;
    private SwitchCompat switch_record_when_motion_is_detected;
    private SwitchCompat switch_record_when_moving;
    /**
     * Looked up only for the APP_PAGE_TALBEVAN layout, so it stays null with the other layout.
     */
    private SwitchCompat switch_record_with_speed;
    private SwitchCompat switch_turn_off_monitor_while_driving;
    private LinearLayout layout_measurement, layout_plus_minus_capacity, layout_plus_minus_looprecord, layout_quality;
    private TextView btn_kmh;
    private TextView btn_mph;
    private TextView btn_buy_full_version;
    private TextView btn_after_accident;
    private TextView btn_user_agreement;
    private SwitchCompat switch_upload_google_drive;
    private TextView btn_connect_google_drive;
    private TextView txt_acount_name, txt_version;
    /**
     * Mirrors the last setUserVisibleHint value, and handler cases 7 and 8 touch the Drive views
     * only while it is true. It starts false, so messages that arrive before the page is first
     * shown skip the view updates.
     */
    private boolean this_visible = false;
    /**
     * Holds five theme swatches, indexed like the stored theme index. The swatch at
     * Utils.getThemeIndex() shows the check mark, and onClick moves that mark.
     */
    private ImageView[] btn_themes;
    private RelativeLayout layout_infor_account;
    private RelativeLayout layout_cellular_upload;
    private SwitchCompat switch_cellular_data_upload;
    private LinearLayout layout_btn_change;
    private ImageView image_info;
    /**
     * Built with the Looper-less Handler(Callback) constructor during field initialisation, so it
     * runs on the thread that creates the fragment. Its callback reads view fields filled by
     * onCreateView, and it is assigned to HandlerUtil.handler_page_setting only after those
     * lookups.
     */
    public final Handler handler_page_setting = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                // Case 8 does nothing at all while the page is hidden, including the
                // setAutoUploadGoogleDrive(false) call. When the page is visible it turns the
                // stored flag off, blanks the account name, and hides the account row, the
                // cellular-upload row and both dividers.
                case 8:
                    if (this_visible) {
                        Utils.setAutoUploadGoogleDrive(false);
                        txt_acount_name.setText("");
                        switch_upload_google_drive.setChecked(false);
                        layout_infor_account.setVisibility(View.GONE);
                        layout_cellular_upload.setVisibility(View.GONE);
                        line1_google_drive.setVisibility(View.GONE);
                        line2_google_drive.setVisibility(View.GONE);
                    }
                    break;
                // Case 7 stores the flag as on even while the page is hidden. It refreshes the
                // account name and reveals the Drive rows only when the page is visible.
                case 7:
                    Utils.setAutoUploadGoogleDrive(true);
                    if (this_visible) {
                        txt_acount_name.setText(Utils.getAccountNameGGD());
                        switch_upload_google_drive.setChecked(true);
                        layout_infor_account.setVisibility(View.VISIBLE);
                        layout_cellular_upload.setVisibility(View.VISIBLE);
                        line1_google_drive.setVisibility(View.VISIBLE);
                        line2_google_drive.setVisibility(View.VISIBLE);
                    }
                    break;
                // Case 14 hides the buy button and swallows any exception from that view. It then
                // falls through, so it also does everything case 15 does.
                case 14:
                    try {
                        if (btn_buy_full_version != null)
                            btn_buy_full_version.setVisibility(View.GONE);
                    } catch (Exception e) {
                    }
                    // fall through
                case 15:
                    // Cases 14 and 15 both send message 5 to the main activity and store
                    // auto-upload as on. The Drive switch and the connect button use the same pair
                    // of steps.
                    HandlerUtil.sendMessage(HandlerUtil.handler_main_activity, 5);
                    Utils.setAutoUploadGoogleDrive(true);
                    break;
            }
            // Returning false reports the message as not handled by this callback, so
            // Handler.handleMessage also runs; on a plain Handler that method does nothing.
            return false;
        }
    });
    private View line2_google_drive;
    private View line1_google_drive;
    /**
     * The editable capacity and loop fields exist only in the non-APP_PAGE_TALBEVAN layout and
     * stay null otherwise.
     */
    private EditText edt_capacity;

    private EditText edt_loop_record;
    private RadioButton radio_sd_card;
    private RadioButton radio_device_storage;
    private RadioButton radio_max_capacity;
    private RadioButton radio_use_all_free_storage;

    public SettingFragment() {

    }

    /**
     * Request code and permission list passed to ActivityCompat.requestPermissions in
     * show_dialog_google_drive. Because the activity makes the request, the result reaches the
     * activity's onRequestPermissionsResult with code 5.
     */
    private static int PERMISSION_GET_ACCOUNTS_CODE = 5;
    private static String[] PERMISSION_GET_ACCOUNTS = {Manifest.permission.GET_ACCOUNTS};

    /**
     * Re-reads the record-when-moving flag on every resume. If the stored value differs from the
     * switch, setChecked fires the switch listener, so turning the switch on here also runs the
     * GPS check in that listener.
     */
    @Override
    public void onResume() {
        super.onResume();
        switch_record_when_moving.setChecked(Utils.getRecordWhenMoving());
        Utils.LOG("onResume page setting");
        HandlerUtil.sendMessage(HandlerUtil.handler_main_activity, 12);
    }

    /**
     * May be called before onCreateView, so it touches only shared Utils state and the activity,
     * never the view fields. When the page is shown it records page index 2 in Utils.current_page
     * and lets the activity rotate with the sensor in every direction.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        this_visible = isVisibleToUser;
        if (this_visible) {
            Utils.current_page = 2;
            Activity activity = getActivity();
            if (activity != null)
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
            Utils.LOG("Utils.CURRENT_BRIGHTNESS" + Utils.CURRENT_BRIGHTNESS);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Later lookups depend on this choice. The editable capacity and loop fields, the back
        // button and the support link are used only with the non-APP_PAGE_TALBEVAN layout, while
        // the record-with-speed switch and the version text are looked up only for
        // APP_PAGE_TALBEVAN.
        final View view = inflater.inflate(Utils.APP_PAGE == Utils.APP_PAGE_TALBEVAN ? R.layout.fragment_setting : R.layout.fragment_setting_bernida, container, false);
        line2_google_drive = view.findViewById(R.id.line_2_gooogle_drive);
        line1_google_drive = view.findViewById(R.id.line_1_gooogle_drive);
        btn_capacity_minus = view.findViewById(R.id.btn_capacity_minus);
        btn_capacity_minus.setOnClickListener(this);
        btn_capacity_plus = view.findViewById(R.id.btn_capacity_plus);
        btn_capacity_plus.setOnClickListener(this);
        btn_timeloop_minus = view.findViewById(R.id.btn_time_loop_minus);
        btn_timeloop_minus.setOnClickListener(this);
        btn_timeloop_plus = view.findViewById(R.id.btn_time_loop_plus);
        btn_timeloop_plus.setOnClickListener(this);
        btn_quality_low = view.findViewById(R.id.btn_quality_low);
        btn_quality_low.setOnClickListener(this);
        btn_quality_medium = view.findViewById(R.id.btn_quality_medium);
        btn_quality_medium.setOnClickListener(this);
        btn_quality_high = view.findViewById(R.id.btn_quality_high);
        btn_quality_high.setOnClickListener(this);
        btn_kmh = view.findViewById(R.id.btn_KMH);
        btn_kmh.setOnClickListener(this);
        btn_mph = view.findViewById(R.id.btn_MPH);
        btn_mph.setOnClickListener(this);
        txt_capacity = view.findViewById(R.id.txt_capacity);
        txt_time_loop = view.findViewById(R.id.txt_time_loop);
        txt_minute = view.findViewById(R.id.txt_minute);

        // String.format without a Locale uses the device default, so 2.5 shows as "2,5" where a
        // comma is the decimal separator. Values written to storage go through Locale.US instead.
        txt_capacity.setText("" + String.format("%.1f", (Utils.getMaxCapacity())));

        // The singular is used for a loop time of 1 or less: 1 gives "minute" and 2 gives
        // "minutes". This first fill uses literal English words, while Time_Loop_Plus and
        // Time_Loop_Minus later use string resources.
        txt_minute.setText(Utils.getLoopTime() > 1 ? "minutes" : "minute");
        txt_time_loop.setText("" + Utils.getLoopTime());

        if (Utils.APP_PAGE == Utils.APP_PAGE_BERNIDA) {
            // This back button is wired only for the non-APP_PAGE_TALBEVAN layout and sends
            // message 18 to the main activity.
            view.findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    HandlerUtil.sendMessage(HandlerUtil.handler_main_activity, 18);
                }
            });
            edt_capacity = view.findViewById(R.id.edt_max_capacity);
            edt_loop_record = view.findViewById(R.id.edt_time_loop);
            // Both fields are filled before their TextWatchers are attached, so this initial
            // setText does not fire afterTextChanged and write the values back.
            edt_capacity.setText("" + String.format("%.1f", (Utils.getMaxCapacity())));
            edt_loop_record.setText("" + Utils.getLoopTime());
            edt_capacity.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Text that fails to parse leaves capacity at 0, and only positive values are
                    // stored. Empty, partial or zero input therefore keeps the last stored
                    // capacity. A comma, the decimal separator of the prefilled "%.1f" in some
                    // locales, is read as a '.'.
                    float capacity = 0;
                    try {
                        capacity = Float.parseFloat(edt_capacity.getText().toString().replace(',', '.'));
                    } catch (Exception e) {

                    }
                    if (capacity > 0) {
                        // Rounds to one decimal through a Locale.US string so that the stored
                        // float matches what the plus and minus buttons produce. Typing "2.46"
                        // stores 2.5, though the field still shows "2.46".
                        Utils.setMaxCapacity(Float.parseFloat(String.format(Locale.US, "%.1f", capacity)));
                    }
                }
            });
            edt_loop_record.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Any text that is not a plain integer, such as "", "1.5" or "abc", leaves
                    // loop at 0, so nothing is stored; zero and negative numbers are skipped too.
                    // There is no upper limit here, so "45" stores 45, while Time_Loop_Plus stops
                    // at 30.
                    int loop = 0;
                    try {
                        loop = Integer.parseInt(edt_loop_record.getText().toString());
                    } catch (Exception e) {

                    }
                    if (loop > 0) {
                        Utils.setLoopTime(loop);
                    }
                }
            });

            view.findViewById(R.id.txt_suport_email).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens a chooser over the apps that handle ACTION_SEND, prefilled with the
                    // support recipient and a feedback subject.
                    final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                    emailIntent.setType("plain/text");
                    emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"support@mail.example"});
                    emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Dash Cam Feedback");
                    getActivity().startActivity(Intent.createChooser(emailIntent, "Send mail..."));
                }
            });
        }


        // Quality is stored as 0 for low, 1 for medium and 2 for high. Any other stored value
        // leaves all three buttons in their layout defaults.
        switch (Utils.getQualityImage()) {
            case 0:
                Select_Quality_Low();
                break;
            case 1:
                Select_Quality_Medium();
                break;
            case 2:
                Select_Quality_High();
                break;
        }

        if (Utils.getMeasurementMph()) {
            Select_MPH();
        } else {
            Select_KMH();
        }

        // The button starts visible only while PurchaseUtils.get_purchase_status returns false.
        btn_buy_full_version = view.findViewById(R.id.btn_buy_full_version);

        if (!PurchaseUtils.get_purchase_status(getActivity())) {
            if (btn_buy_full_version != null)
                btn_buy_full_version.setVisibility(View.VISIBLE);
        } else {
            if (btn_buy_full_version != null)
                btn_buy_full_version.setVisibility(View.GONE);
        }

        btn_buy_full_version.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Purchase status is checked again on each tap. If unpurchased, the tap sends
                // message 13 to the main activity; otherwise the button just hides itself.
                if (!PurchaseUtils.get_purchase_status(getActivity())) {
                    HandlerUtil.sendMessage(HandlerUtil.handler_main_activity, 13);
                } else {
                    btn_buy_full_version.setVisibility(View.GONE);
                }
            }
        });
        switch_lock_on_impack = view.findViewById(R.id.switch_lock_on_impack);
        // Lock-on-impact is shown from storage and written on every change. The record-on-impact
        // listener below can also switch it on.
        switch_lock_on_impack.setChecked(Utils.getLockVideoOnImpact());
        switch_lock_on_impack.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Utils.setLockVideoOnImpact(isChecked);
            }
        });
        if (Utils.APP_PAGE == Utils.APP_PAGE_TALBEVAN) {
            switch_record_with_speed = view.findViewById(R.id.switch_record_with_speed);
            switch_record_with_speed.setChecked(Utils.getRecordWithSpeed());
            switch_record_with_speed.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    Utils.setRecordWithSpeed(isChecked);
                }
            });
        }

        switch_record_on_impack = view.findViewById(R.id.switch_record_on_impack);
        switch_record_on_impack.setChecked(Utils.getRecordOnImpact());
        // Turning record-on-impact on also forces lock-on-impact on, both in storage and on its
        // switch, whose own listener then stores true again. Turning it off leaves the lock
        // setting as it was.
        switch_record_on_impack.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Utils.setRecordOnImpact(isChecked);
                if (isChecked) {
                    Utils.setLockVideoOnImpact(isChecked);
                    switch_lock_on_impack.setChecked(true);
                }
            }
        });

        switch_record_when_motion_is_detected = view.findViewById(R.id.switch_record_when_motion_is_detected);
        switch_record_when_motion_is_detected.setChecked(Utils.getRecordWhenMotionIsDetected());
        switch_record_when_motion_is_detected.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Utils.setRecordWhenMotionIsDetected(isChecked);
            }
        });

        switch_record_when_moving = view.findViewById(R.id.switch_record_when_moving);
        // Filled from storage before the listener is attached, so this fill does not trigger the
        // GPS check; a later setChecked in onResume can.
        switch_record_when_moving.setChecked(Utils.getRecordWhenMoving());
        switch_record_when_moving.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Turning the switch on requires MainActivity.Check_GPS_Open to return true. The
                // stored flag still holds the old value at this point, so the argument is true
                // when the switch moves from a stored false. On failure the switch is reset, which
                // re-enters this listener with isChecked false and stores false once more.
                if (isChecked && !MainActivity.Check_GPS_Open(!Utils.getRecordWhenMoving())) {
                    Utils.setRecordWhenMoving(false);
                    switch_record_when_moving.setChecked(false);
                } else
                    Utils.setRecordWhenMoving(isChecked);
            }
        });


        switch_turn_off_monitor_while_driving = view.findViewById(R.id.switch_turn_off_monitor_while_driving);
        switch_turn_off_monitor_while_driving.setChecked(Utils.getTurnOffMonitorWhileDriving());
        switch_turn_off_monitor_while_driving.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Utils.setTurnOffMonitorWhileDriving(isChecked);
            }
        });

        switch_cellular_data_upload = view.findViewById(R.id.switch_cellular_data_upload);
        switch_cellular_data_upload.setChecked(Utils.getCellularDataUpload());
        switch_cellular_data_upload.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Utils.setCellularDataUpload(isChecked);
            }
        });

        // Without Google Drive support, the Drive and cellular-data sections and both dividers are
        // hidden. switch_upload_google_drive is then never looked up and stays null.
        if (!Utils.HAS_GOOGLE_DRIVE) {
            view.findViewById(R.id.layout_google_drive).setVisibility(View.GONE);
            view.findViewById(R.id.layout_cellular_data).setVisibility(View.GONE);
            line1_google_drive.setVisibility(View.GONE);
            line2_google_drive.setVisibility(View.GONE);
        } else {
            switch_upload_google_drive = view.findViewById(R.id.switch_upload_google_drive);
            switch_upload_google_drive.setChecked(Utils.getAutoUploadGoogleDrive());
            switch_upload_google_drive.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        // Without GET_ACCOUNTS, the explanation dialog is shown, nothing is stored
                        // and the switch stays checked on screen. With the permission granted,
                        // message 5 goes to the main activity and the flag is stored as on. The
                        // Drive rows are not revealed here; in this file, handler case 7 reveals
                        // them.
                        int permission_result = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.GET_ACCOUNTS);
                        if (permission_result != PackageManager.PERMISSION_GRANTED) {
                            show_dialog_google_drive();
                        } else {
                            HandlerUtil.sendMessage(HandlerUtil.handler_main_activity, 5);
                            Utils.setAutoUploadGoogleDrive(true);
                        }
                    } else {
                        // Switching off hides the account and cellular rows and both dividers,
                        // then stores the flag as off.
                        view.findViewById(R.id.layout_account_infor).setVisibility(View.GONE);
                        view.findViewById(R.id.layout_cellular_data).setVisibility(View.GONE);
                        line1_google_drive.setVisibility(View.GONE);
                        line2_google_drive.setVisibility(View.GONE);
                        Utils.setAutoUploadGoogleDrive(false);
                    }
                }
            });
        }
        // IS_FULL_VERSION hides the buy button and its divider whatever purchase status was
        // checked above.
        if (Utils.IS_FULL_VERSION) {
            view.findViewById(R.id.btn_buy_full_version).setVisibility(View.GONE);
            view.findViewById(R.id.line_buy_full_version).setVisibility(View.GONE);
        }
        view.findViewById(R.id.btn_privacy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the privacy policy page in whichever app handles ACTION_VIEW for that URI.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor.example/?index&policy"));
                startActivity(browserIntent);
            }
        });

        btn_connect_google_drive = view.findViewById(R.id.btn_connect_google_drive);
        // Unlike the Drive switch, this button does no GET_ACCOUNTS check before sending message 5
        // and storing auto-upload as on.
        btn_connect_google_drive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HandlerUtil.sendMessage(HandlerUtil.handler_main_activity, 5);
                Utils.setAutoUploadGoogleDrive(true);
            }
        });
        txt_acount_name = view.findViewById(R.id.txt_acount_name);
        txt_acount_name.setText(Utils.getAccountNameGGD());

        layout_infor_account = view.findViewById(R.id.layout_account_infor);
        // The account row and dividers follow the stored auto-upload flag, so they start hidden
        // when it is off. The cellular row below follows the same flag.
        if (Utils.getAutoUploadGoogleDrive()) {
            layout_infor_account.setVisibility(View.VISIBLE);
            line1_google_drive.setVisibility(View.VISIBLE);
            line2_google_drive.setVisibility(View.VISIBLE);
        } else {
            layout_infor_account.setVisibility(View.GONE);
            line1_google_drive.setVisibility(View.GONE);
            line2_google_drive.setVisibility(View.GONE);
        }

        layout_cellular_upload = view.findViewById(R.id.layout_cellular_data);
        if (Utils.getAutoUploadGoogleDrive()) {
            layout_cellular_upload.setVisibility(View.VISIBLE);
        } else {
            layout_cellular_upload.setVisibility(View.GONE);
        }

        // The five swatches map to theme indexes 0 to 4, so the stored theme index must lie in
        // that range. Any other value throws ArrayIndexOutOfBoundsException when the check mark is
        // placed.
        btn_themes = new ImageView[5];
        btn_themes[0] = view.findViewById(R.id.btn_color0);
        btn_themes[1] = view.findViewById(R.id.btn_color1);
        btn_themes[2] = view.findViewById(R.id.btn_color2);
        btn_themes[3] = view.findViewById(R.id.btn_color3);
        btn_themes[4] = view.findViewById(R.id.btn_color4);

        for (ImageView imageView : btn_themes) {
            imageView.setOnClickListener(this);
        }
        // Marks the stored theme's swatch; onClick moves the mark afterwards.
        btn_themes[Utils.getThemeIndex()].setImageResource(R.drawable.ic_done_white_24dp);

        btn_after_accident = view.findViewById(R.id.btn_after_accident);
        btn_after_accident.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                show_dialog_accident();
            }
        });

        btn_user_agreement = view.findViewById(R.id.btn_user_agreement);
        btn_user_agreement.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                show_user_agreement();
            }
        });

        // These containers are needed only by Change_Theme, so they must be looked up before the
        // call at the end of this method.
        image_info = view.findViewById(R.id.image_info);
        layout_plus_minus_capacity = view.findViewById(R.id.layout_plus_minus_capacity);
        layout_plus_minus_looprecord = view.findViewById(R.id.layout_plus_minus_looprecord);
        layout_quality = view.findViewById(R.id.layout_quality);
        layout_measurement = view.findViewById(R.id.layout_measurement);
        layout_btn_change = view.findViewById(R.id.layout_btn_change);

        if (Utils.APP_PAGE == Utils.APP_PAGE_TALBEVAN) {
            txt_version = view.findViewById(R.id.txt_version);
            PackageManager manager = getActivity().getPackageManager();
            PackageInfo info;
            try {
                info = manager.getPackageInfo(getActivity().getPackageName(), 0);
                // Shows the localized version string followed by the package's versionName. If the
                // package lookup fails, the line is hidden instead.
                String version_name = getResources().getString(R.string.version) + " " + info.versionName;
                txt_version.setVisibility(View.VISIBLE);
                txt_version.setText(version_name);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                txt_version.setVisibility(View.GONE);
            }
        }

        radio_sd_card = view.findViewById(R.id.radio_sd_card);
        radio_device_storage = view.findViewById(R.id.radio_device_storage);
        // The SD card choice is hidden when FileUtils.check_SD_Card returns false, but it is still
        // checked from the stored flag.
        if (!FileUtils.check_SD_Card())
            radio_sd_card.setVisibility(View.GONE);
        radio_device_storage.setChecked(!Utils.getSaveSdCard());
        radio_sd_card.setChecked(Utils.getSaveSdCard());
        // Each storage radio stores a value only when it becomes checked; its unchecked event
        // writes nothing. The listeners are attached after the initial setChecked calls, so
        // filling the page writes nothing.
        radio_sd_card.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    Utils.setSaveSdCard(true);
                }
            }
        });
        radio_device_storage.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    Utils.setSaveSdCard(false);
                }
            }
        });

        radio_max_capacity = view.findViewById(R.id.radio_max_capacity);
        radio_use_all_free_storage = view.findViewById(R.id.radio_use_all_free_storage);
        radio_max_capacity.setChecked(!Utils.get_use_free_storage());
        radio_use_all_free_storage.setChecked(Utils.get_use_free_storage());
        // When all free storage is selected, the capacity rows start hidden.
        if (Utils.get_use_free_storage()) {
            view.findViewById(R.id.layout_plus_minus_capacity).setVisibility(View.GONE);
            view.findViewById(R.id.layout_capacity).setVisibility(View.GONE);
        }
        // This radio only reveals rows: the plus/minus and capacity rows in the APP_PAGE_TALBEVAN
        // layout, or the capacity row alone in the other layout. It stores nothing. The
        // free-storage flag is written only by the listener on radio_use_all_free_storage.
        radio_max_capacity.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    if (Utils.APP_PAGE == Utils.APP_PAGE_TALBEVAN) {
                        view.findViewById(R.id.layout_plus_minus_capacity).setVisibility(View.VISIBLE);
                        view.findViewById(R.id.layout_capacity).setVisibility(View.VISIBLE);
                    } else {
                        view.findViewById(R.id.layout_capacity).setVisibility(View.VISIBLE);
                    }
                }
            }
        });
        // Stores isChecked on every transition, true or false, but hides the rows only when it
        // becomes checked.
        radio_use_all_free_storage.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    view.findViewById(R.id.layout_plus_minus_capacity).setVisibility(View.GONE);
                    view.findViewById(R.id.layout_capacity).setVisibility(View.GONE);
                }
                Utils.set_use_free_storage(isChecked);
            }
        });
        // Runs last because it recolours views looked up throughout this method. Its message to
        // the main activity is skipped here, because isVisible() is false while the view is still
        // being created.
        Change_Theme(Utils.getThemeIndex());
        // Published after every lookup so that handler messages find the view fields filled. Each
        // new view creation publishes this fragment's handler again.
        HandlerUtil.handler_page_setting = handler_page_setting;
        Utils.LOG("ON createview setting");
        return view;
    }

    /**
     * Adds 0.1 to the stored value with no upper limit, then rounds through a Locale.US string so
     * that float error does not build up. For example, 2.0 + 0.1f gives about 2.1000001, which is
     * stored as 2.1. The label uses the default locale.
     */
    private void Capacity_Plus() {
        Utils.LOG("Capacity_Plus");

        float capacity = Utils.getMaxCapacity();
        capacity += 0.1f;
        txt_capacity.setText("" + String.format("%.1f", (capacity)));
        Utils.setMaxCapacity(Float.parseFloat(String.format(Locale.US, "%.1f", capacity)));
    }

    /**
     * The lower limit is 0.1. From 0.2 it steps to 0.1, and at a stored 0.1 the test 0.1f > 0.1f
     * fails, so nothing changes.
     */
    private void Capacity_Minus() {
        Utils.LOG("Capacity_Minus");
        float capacity = Utils.getMaxCapacity();
        if (capacity > 0.1f) {
            capacity -= 0.1f;
            txt_capacity.setText("" + String.format("%.1f", (capacity)));
            Utils.setMaxCapacity(Float.parseFloat(String.format(Locale.US, "%.1f", capacity)));
        }
    }

    /**
     * Keeps the loop time between 1 and 30 minutes. At 30 a tap does nothing; from 1 it goes to 2
     * and the label turns plural.
     */
    private void Time_Loop_Plus() {
        int time = Utils.getLoopTime();
        if (time < 30) {
            time++;
            txt_minute.setText(time > 1 ? getResources().getString(R.string.minutes) : getResources().getString(R.string.minute_1));
            txt_time_loop.setText("" + time);
            Utils.setLoopTime(time);
        }
    }

    /**
     * Applies the lower limit of 1. From 2 it goes to 1 with the singular label, and at 1 a tap
     * does nothing.
     */
    private void Time_Loop_Minus() {
        Utils.LOG("Time_Loop_Minus");
        int time = Utils.getLoopTime();
        if (time > 1) {
            time--;
            txt_minute.setText(time > 1 ? getResources().getString(R.string.minutes) : getResources().getString(R.string.minute_1));
            txt_time_loop.setText("" + time);
            Utils.setLoopTime(time);
        }
    }

    /**
     * Each quality click stores the index first and then repaints, so a later Change_Theme_quality
     * repaints the same choice.
     */
    private void Quality_Low_Click() {
        Utils.setQualityImage(0);
        Select_Quality_Low();
    }

    private void Quality_Medium_Click() {
        Utils.setQualityImage(1);
        Select_Quality_Medium();
    }

    private void Quality_High_Click() {
        Utils.setQualityImage(2);
        Select_Quality_High();
    }

    /**
     * Highlights the low button. In the APP_PAGE_TALBEVAN layout it is filled with the theme
     * colour and the others are cleared; in the other layout only the text colours change.
     */
    private void Select_Quality_Low() {
        Utils.LOG("Select_Quality_Low");
        if (Utils.APP_PAGE == Utils.APP_PAGE_TALBEVAN) {
            btn_quality_low.setTextColor((Utils.appContext.getResources().getColor(R.color.white)));
            btn_quality_medium.setTextColor(getResources().getColor(Utils.COLOR_500[Utils.getThemeIndex()]));
            btn_quality_high.setTextColor(getResources().getColor(Utils.COLOR_500[Utils.getThemeIndex()]));
            btn_quality_low.setBackgroundColor(getResources().getColor(Utils.COLOR_500[Utils.getThemeIndex()]));
            btn_quality_medium.setBackgroundColor((Utils.appContext.getResources().getColor(R.color.transparent)));
            btn_quality_high.setBackgroundColor((Utils.appContext.getResources().getColor(R.color.transparent)));
        } else {
            btn_quality_low.setTextColor(getResources().getColor(Utils.COLOR_500[Utils.getThemeIndex()]));
            btn_quality_medium.setTextColor(Utils.appContext.getResources().getColor(R.color.black));
            btn_quality_high.setTextColor(Utils.appContext.getResources().getColor(R.color.black));
        }
    }

    /**
     * Uses the same two styles as Select_Quality_Low, with medium as the highlighted button.
     */
    private void Select_Quality_Medium() {
        Utils.LOG("Select_Quality_Medium");
        if (Utils.APP_PAGE == Utils.APP_PAGE_TALBEVAN) {
            btn_quality_medium.setTextColor(Utils.appContext.getResources().getColor(R.color.white));
            btn_quality_low.setTextColor(getResources().getColor(Utils.COLOR_500[Utils.getThemeIndex()]));
            btn_quality_high.setTextColor(getResources().getColor(Utils.COLOR_500[Utils.getThemeIndex()]));
            btn_quality_medium.setBackgroundColor(getResources().getColor(Utils.COLOR_500[Utils.getThemeIndex()]));
            btn_quality_low.setBackgroundColor((Utils.appContext.getResources().getColor(R.color.transparent)));
            btn_quality_high.setBackgroundColor((Utils.appContext.getResources().getColor(R.color.transparent)));
        } else {
            btn_quality_medium.setTextColor(getResources().getColor(Utils.COLOR_500[Utils.getThemeIndex()]));
            btn_quality_low.setTextColor(Utils.appContext.getResources().getColor(R.color.black));
            btn_quality_high.setTextColor(Utils.appContext.getResources().getColor(R.color.black));
        }
    }

    /**
     * Uses the same two styles, with high as the highlighted button.
     */
    private void Select_Quality_High() {
        Utils.LOG("Select_Quality_High");
        if (Utils.APP_PAGE == Utils.APP_PAGE_TALBEVAN) {
            btn_quality_high.setTextColor(Utils.appContext.getResources().getColor(R.color.white));
            btn_quality_medium.setTextColor(getResources().getColor(Utils.COLOR_500[Utils.getThemeIndex()]));
            btn_quality_low.setTextColor(getResources().getColor(Utils.COLOR_500[Utils.getThemeIndex()]));
            btn_quality_high.setBackgroundColor(getResources().getColor(Utils.COLOR_500[Utils.getThemeIndex()]));
            btn_quality_medium.setBackgroundColor((Utils.appContext.getResources().getColor(R.color.transparent)));
            btn_quality_low.setBackgroundColor((Utils.appContext.getResources().getColor(R.color.transparent)));
        } else {
            btn_quality_high.setTextColor(getResources().getColor(Utils.COLOR_500[Utils.getThemeIndex()]));
            btn_quality_medium.setTextColor(Utils.appContext.getResources().getColor(R.color.black));
            btn_quality_low.setTextColor(Utils.appContext.getResources().getColor(R.color.black));
        }
    }

    /**
     * The unit is stored as a boolean, true for mph, and is stored before the buttons are
     * repainted.
     */
    private void KMH_Click() {
        Utils.setMeasurementMph(false);
        Select_KMH();
    }

    private void MPH_Click() {
        Utils.setMeasurementMph(true);
        Select_MPH();
    }

    /**
     * In the APP_PAGE_TALBEVAN layout, the selected unit is filled with the theme colour and gets
     * white text. In the other layout only text colours change: the theme colour for the selected
     * unit and black for the other.
     */
    private void Select_KMH() {
        Utils.LOG("Select_KMH");
        if (Utils.APP_PAGE == Utils.APP_PAGE_TALBEVAN) {
            btn_kmh.setTextColor((Utils.appContext.getResources().getColor(R.color.white)));
            btn_mph.setTextColor(getResources().getColor(Utils.COLOR_500[Utils.getThemeIndex()]));
            btn_kmh.setBackgroundColor(getResources().getColor(Utils.COLOR_500[Utils.getThemeIndex()]));
            btn_mph.setBackgroundColor((Utils.appContext.getResources().getColor(R.color.transparent)));
        } else {
            btn_kmh.setTextColor(getResources().getColor(Utils.COLOR_500[Utils.getThemeIndex()]));
            btn_mph.setTextColor(Utils.appContext.getResources().getColor(R.color.black));
        }
    }

    private void Select_MPH() {
        Utils.LOG("Select_MPH");
        if (Utils.APP_PAGE == Utils.APP_PAGE_TALBEVAN) {
            btn_kmh.setTextColor(getResources().getColor(Utils.COLOR_500[Utils.getThemeIndex()]));
            btn_mph.setTextColor(Utils.appContext.getResources().getColor(R.color.white));
            btn_kmh.setBackgroundColor(Utils.appContext.getResources().getColor(R.color.transparent));
            btn_mph.setBackgroundColor(getResources().getColor(Utils.COLOR_500[Utils.getThemeIndex()]));
        } else {
            btn_kmh.setTextColor(Utils.appContext.getResources().getColor(R.color.black));
            btn_mph.setTextColor(getResources().getColor(Utils.COLOR_500[Utils.getThemeIndex()]));
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.btn_capacity_minus:
                Capacity_Minus();
                break;
            case R.id.btn_capacity_plus:
                Capacity_Plus();
                break;
            case R.id.btn_time_loop_minus:
                Time_Loop_Minus();
                break;
            case R.id.btn_time_loop_plus:
                Time_Loop_Plus();
                break;
            case R.id.btn_quality_low:
                Quality_Low_Click();
                break;
            case R.id.btn_quality_medium:
                Quality_Medium_Click();
                break;
            case R.id.btn_quality_high:
                Quality_High_Click();
                break;
            case R.id.btn_KMH:
                KMH_Click();
                break;
            case R.id.btn_MPH:
                MPH_Click();
                break;
            case R.id.btn_color0:
                // The old check mark is cleared at the still-stored index before the new index is
                // stored; swapping these steps would clear the new swatch and leave the old mark.
                // Tapping the current swatch clears and then re-sets the same mark.
                btn_themes[Utils.getThemeIndex()].setImageBitmap(null);
                ((ImageView) v).setImageResource(R.drawable.ic_done_white_24dp);
                Utils.setThemeIndex(0);
                Change_Theme(0);
                break;
            case R.id.btn_color1:
                btn_themes[Utils.getThemeIndex()].setImageBitmap(null);
                ((ImageView) v).setImageResource(R.drawable.ic_done_white_24dp);
                Utils.setThemeIndex(1);
                Change_Theme(1);
                break;
            case R.id.btn_color2:
                btn_themes[Utils.getThemeIndex()].setImageBitmap(null);
                ((ImageView) v).setImageResource(R.drawable.ic_done_white_24dp);
                Utils.setThemeIndex(2);
                Change_Theme(2);

                break;
            case R.id.btn_color3:
                btn_themes[Utils.getThemeIndex()].setImageBitmap(null);
                ((ImageView) v).setImageResource(R.drawable.ic_done_white_24dp);
                Utils.setThemeIndex(3);
                Change_Theme(3);
                break;
            case R.id.btn_color4:
                btn_themes[Utils.getThemeIndex()].setImageBitmap(null);
                ((ImageView) v).setImageResource(R.drawable.ic_done_white_24dp);
                Utils.setThemeIndex(4);
                Change_Theme(4);
                break;
        }
    }

    /**
     * Applies the theme colour index to every themed control. Rounded backgrounds are set only for
     * the APP_PAGE_TALBEVAN layout.
     */
    private void Change_Theme(int theme) {
        if (Utils.APP_PAGE == Utils.APP_PAGE_TALBEVAN) {
            layout_measurement.setBackgroundResource(Utils.ROUND_CONNER_BACKGROUND[theme]);
            layout_quality.setBackgroundResource(Utils.ROUND_CONNER_BACKGROUND[theme]);
            layout_plus_minus_capacity.setBackgroundResource(Utils.ROUND_CONNER_BACKGROUND[theme]);
            layout_plus_minus_looprecord.setBackgroundResource(Utils.ROUND_CONNER_BACKGROUND[theme]);
            layout_btn_change.setBackgroundResource(Utils.ROUND_CONNER_BACKGROUND[theme]);
        }
        // Text colours are applied in both layouts, taken from Utils.COLOR_500 at the passed index
        // rather than the stored one.
        btn_capacity_minus.setTextColor(getResources().getColor(Utils.COLOR_500[theme]));
        btn_capacity_plus.setTextColor(getResources().getColor(Utils.COLOR_500[theme]));
        btn_timeloop_minus.setTextColor(getResources().getColor(Utils.COLOR_500[theme]));
        btn_timeloop_plus.setTextColor(getResources().getColor(Utils.COLOR_500[theme]));
        txt_capacity.setTextColor(getResources().getColor(Utils.COLOR_500[theme]));
        txt_time_loop.setTextColor(getResources().getColor(Utils.COLOR_500[theme]));
        txt_acount_name.setTextColor(getResources().getColor(Utils.COLOR_500[theme]));
        btn_connect_google_drive.setTextColor(getResources().getColor(Utils.COLOR_500[theme]));
        image_info.setColorFilter(getResources().getColor(Utils.COLOR_500[theme]));
        // The selected unit and quality buttons carry the theme colour, so they are repainted with
        // the new index too.
        Change_Theme_measurement(theme);
        Change_Theme_quality(theme);
        // isVisible() is false until the view is attached and shown, so only swatch taps on a
        // visible page send message 9 to the main activity.
        if (isVisible())
            HandlerUtil.sendMessage(HandlerUtil.handler_main_activity, 9);


    }

    /**
     * Repaints the unit buttons as Select_KMH and Select_MPH do, but with the passed theme index
     * instead of reading the stored one.
     */
    private void Change_Theme_measurement(int theme) {
        if (Utils.APP_PAGE == Utils.APP_PAGE_TALBEVAN) {
            if (Utils.getMeasurementMph()) {
                btn_kmh.setTextColor(getResources().getColor(Utils.COLOR_500[theme]));
                btn_mph.setTextColor(Utils.appContext.getResources().getColor(R.color.white));
                btn_kmh.setBackgroundColor(Utils.appContext.getResources().getColor(R.color.transparent));
                btn_mph.setBackgroundColor(getResources().getColor(Utils.COLOR_500[theme]));
            } else {
                btn_mph.setTextColor(getResources().getColor(Utils.COLOR_500[theme]));
                btn_kmh.setTextColor(Utils.appContext.getResources().getColor(R.color.white));
                btn_mph.setBackgroundColor(Utils.appContext.getResources().getColor(R.color.transparent));
                btn_kmh.setBackgroundColor(getResources().getColor(Utils.COLOR_500[theme]));
            }
        } else {
            if (Utils.getMeasurementMph()) {
                btn_kmh.setTextColor(Utils.appContext.getResources().getColor(R.color.black));
                btn_mph.setTextColor(getResources().getColor(Utils.COLOR_500[theme]));
            } else {
                btn_mph.setTextColor(Utils.appContext.getResources().getColor(R.color.black));
                btn_kmh.setTextColor(getResources().getColor(Utils.COLOR_500[theme]));
            }
        }
    }

    /**
     * Repaints the quality buttons as the Select_Quality_* methods do, using the passed theme
     * index. A stored quality outside 0 to 2 leaves the buttons untouched.
     */
    private void Change_Theme_quality(int theme) {
        Utils.LOG("Select_Quality_High");
        if (Utils.getQualityImage() == 2) {
            if (Utils.APP_PAGE == Utils.APP_PAGE_TALBEVAN) {
                btn_quality_high.setTextColor((Utils.appContext.getResources().getColor(R.color.white)));
                btn_quality_medium.setTextColor(getResources().getColor(Utils.COLOR_500[theme]));
                btn_quality_low.setTextColor(getResources().getColor(Utils.COLOR_500[theme]));
                btn_quality_high.setBackgroundColor(getResources().getColor(Utils.COLOR_500[theme]));
                btn_quality_medium.setBackgroundColor((Utils.appContext.getResources().getColor(R.color.transparent)));
                btn_quality_low.setBackgroundColor((Utils.appContext.getResources().getColor(R.color.transparent)));
            } else {
                btn_quality_high.setTextColor(Utils.appContext.getResources().getColor(Utils.COLOR_500[theme]));
                btn_quality_medium.setTextColor(getResources().getColor(R.color.black));
                btn_quality_low.setTextColor(getResources().getColor(R.color.black));
            }
        } else if (Utils.getQualityImage() == 1) {
            if (Utils.APP_PAGE == Utils.APP_PAGE_TALBEVAN) {
                btn_quality_medium.setTextColor(Utils.appContext.getResources().getColor(R.color.white));
                btn_quality_low.setTextColor(getResources().getColor(Utils.COLOR_500[theme]));
                btn_quality_high.setTextColor(getResources().getColor(Utils.COLOR_500[theme]));
                btn_quality_medium.setBackgroundColor(getResources().getColor(Utils.COLOR_500[theme]));
                btn_quality_low.setBackgroundColor((Utils.appContext.getResources().getColor(R.color.transparent)));
                btn_quality_high.setBackgroundColor((Utils.appContext.getResources().getColor(R.color.transparent)));
            } else {
                btn_quality_medium.setTextColor(Utils.appContext.getResources().getColor(Utils.COLOR_500[theme]));
                btn_quality_low.setTextColor(Utils.appContext.getResources().getColor(R.color.black));
                btn_quality_high.setTextColor(Utils.appContext.getResources().getColor(R.color.black));
            }
        } else if (Utils.getQualityImage() == 0) {
            if (Utils.APP_PAGE == Utils.APP_PAGE_TALBEVAN) {
                btn_quality_low.setTextColor((Utils.appContext.getResources().getColor(R.color.white)));
                btn_quality_medium.setTextColor(getResources().getColor(Utils.COLOR_500[theme]));
                btn_quality_high.setTextColor(getResources().getColor(Utils.COLOR_500[theme]));
                btn_quality_low.setBackgroundColor(getResources().getColor(Utils.COLOR_500[theme]));
                btn_quality_medium.setBackgroundColor((Utils.appContext.getResources().getColor(R.color.transparent)));
                btn_quality_high.setBackgroundColor((Utils.appContext.getResources().getColor(R.color.transparent)));
            } else {
                btn_quality_low.setTextColor(getResources().getColor(Utils.COLOR_500[theme]));
                btn_quality_medium.setTextColor(Utils.appContext.getResources().getColor(R.color.black));
                btn_quality_high.setTextColor(Utils.appContext.getResources().getColor(R.color.black));
            }
        }

    }

    /**
     * Shows a dialog built from the accident guidance layout; its close button dismisses it.
     */
    private void show_dialog_accident() {
        final AppCompatDialog dialog = new AppCompatDialog(getActivity());
        dialog.setTitle(getResources().getString(R.string.after_a_Car_Accident));
        dialog.setContentView(R.layout.layout_accident);
        dialog.findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();

    }

    /**
     * The dialog cannot be cancelled, so OK is the only way out, and OK always leads to the system
     * permission request through the activity. Meanwhile the Drive switch stays checked without
     * anything being stored.
     */
    private void show_dialog_google_drive() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getResources().getString(R.string.get_accounts_permission));
        builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ActivityCompat.requestPermissions(getActivity(), PERMISSION_GET_ACCOUNTS, PERMISSION_GET_ACCOUNTS_CODE);
            }
        });
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * Shows the bundled licence HTML from the app's assets in the dialog's WebView; the close
     * button dismisses it.
     */
    private void show_user_agreement() {
        final AppCompatDialog dialog = new AppCompatDialog(getActivity());
        dialog.setTitle(getResources().getString(R.string.user_agreement));
        dialog.setContentView(R.layout.layout_agreement);
        WebView mWebView = dialog.findViewById(R.id.webView_accident);
        mWebView.loadUrl("file:///android_asset/SDC_LICENSE.html");
        dialog.findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();

    }
}
