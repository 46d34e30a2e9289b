/*
 * Records dashcam clips from the device camera with MediaRecorder. A clip starts from the record
 * button, an accelerometer jolt, a GPS speed above 5 km/h, or the preview's motion callback.
 * Start_Record checks storage, lets prepareMediaRecorder open the camera and configure the
 * recorder, then starts runTimer, which adds one subtitle cue per second to two text builders.
 * Stop_Record writes those cues beside the video, releases the recorder, stores the Video record
 * on a background thread, and starts the next clip when is_Loop_Record is set. onStop stops any
 * clip and releases the camera; onResume reopens it and, when onStop cut a clip short, starts a
 * new one a second later.
 */
package talbevan.com.smartdashcam;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.media.ThumbnailUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import talbevan.com.smartdashcam.View.CameraPreview;
import talbevan.com.smartdashcam.View.TextViewCustom;
import talbevan.com.smartdashcam.database.Video;
import talbevan.com.smartdashcam.motion.MotionDetectorCallback;
import talbevan.com.smartdashcam.utils.BitmapUtils;
import talbevan.com.smartdashcam.utils.BrightnessListener;
import talbevan.com.smartdashcam.utils.Constants;
import talbevan.com.smartdashcam.utils.FileTxt;
import talbevan.com.smartdashcam.utils.FileUtils;
import talbevan.com.smartdashcam.utils.GPSCallback;
import talbevan.com.smartdashcam.utils.GPSManager;
import talbevan.com.smartdashcam.utils.HandlerUtil;
import talbevan.com.smartdashcam.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Màn hình quay video
 */
public class RecordFragment extends Fragment implements SensorEventListener, GPSCallback, OnMapReadyCallback {

    /**
     * Preview view created in initialize. It supplies the surface the recorder draws into and runs
     * the motion-detection thread that onResume and onPause start and stop.
     */
    private CameraPreview cameraPreview;
    /**
     * Id of the camera last chosen. chooseCamera sets it to -1 when no camera faces the other way.
     */
    public static int current_cameraId = -1;
    private boolean is_show_seekbar_bright = false;
    private FrameLayout frame_preview;
    private SeekBar seekBar_bright;
    private BrightnessListener brightnessListener;
    private boolean brightness = false;
    private boolean auto_record = false;

    private boolean cameraFront = false;

    /**
     * Static so the static oldOpenCamera can assign it. It is null whenever
     * releaseCameraAndPreview has run, and prepareMediaRecorder reopens the camera in that case.
     */
    private static Camera mCamera;

    /**
     * When is_Loop_Record is true, Stop_Record immediately calls Start_Record, so clips chain back
     * to back. is_turned_off_monitor marks that onGPSUpdate put the cover over the screen. The
     * delay flag blocks covering it again for 5 seconds after message 10.
     */
    private boolean is_Loop_Record = false, is_turned_off_monitor = false, delay_turn_off_monitor_while_moving = false;
    private boolean is_show_map = false;
    private Button btn_record, btn_round_map, btn_round_brightness, btn_round_record, btn_brightnest;
    private LinearLayout layout_map;

    private ImageButton btn_switch_camera, btn_flash, btn_mic;

    /**
     * Subtitle text for the clip, one cue per second with the wall-clock time and, optionally, the
     * speed. Stop_Record writes it to the .srt file.
     */
    private StringBuilder strBuilder = new StringBuilder();
    /**
     * Timestamps in the subtitle format hours:minutes:seconds,milliseconds. runTimer moves end
     * into start on each tick.
     */
    private String start_second = "00:00:00,000";
    private String end_second = "00:00:00,000";
    /**
     * Same cue timing as strBuilder, but each cue holds longitude and latitude. It is written to
     * the .srt path with "map" appended.
     */
    private StringBuilder strBuilder_map = new StringBuilder();


    Integer oldStreamVolume;
    /**
     * Shared by show_dialog and show_dialog_cant_record, so opening one dismisses whichever dialog
     * is still up.
     */
    AlertDialog dialog_page_record;

    /**
     * Mirrors the last setUserVisibleHint value. Impact, GPS and orientation messages act only
     * while this page is shown.
     */
    private boolean isVisibleToUser = true;

    private MediaRecorder mediaRecorder;
    private Video current_video;

    /**
     * Kept so a new "cannot record" toast can cancel the previous one instead of stacking.
     */
    private Toast toast_cant_record;

    private TextViewCustom txt_timer, txt_speed;

    private GPSManager gpsManager = null;
    /**
     * Set by onStop when it interrupts a clip, so onResume knows to restart recording.
     */
    private boolean is_pause_by_another_app = false;

    private SupportMapFragment mapFragment;
    private GoogleMap mMap;
    private FrameLayout frm_btn_settings, frm_btn_video;


    /**
     * Posts runTimer on the thread that created the fragment, so the tick can update txt_timer
     * directly.
     */
    Handler handlerTimer = new Handler();
    /**
     * Runs once per second while recording, from the first post in Start_Record until Stop_Record
     * removes it. Each run adds one cue to both builders and advances TIME_TICK.
     */
    Runnable runTimer = new Runnable() {
        @Override
        public void run() {
            SimpleDateFormat sdf = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss");
            String currentDateandTime = sdf.format(new Date());

            // The cue number is TIME_TICK before the increment, so cues are numbered from 0. The
            // first run writes cue 0 spanning "00:00:00,000" to the first new end_second, because
            // Start_Record resets end_second.
            strBuilder.append(TIME_TICK);
            strBuilder_map.append(TIME_TICK);
            start_second = end_second;
            TIME_TICK += 1;
            String str = Utils.parseToTimer_Minute(TIME_TICK);
            // The timer text is wrapped in a leading "00:" and a trailing ",000". For example, the
            // text shown after the first second becomes the end time of cue 0 and the start time
            // of cue 1.
            end_second = "00:" + str + ",000";
            txt_timer.setText(str);

            strBuilder.append(System.getProperty("line.separator"));
            strBuilder.append(start_second);
            strBuilder.append(" --> ");
            strBuilder.append(end_second);
            strBuilder.append(System.getProperty("line.separator"));
            strBuilder.append(currentDateandTime);
            strBuilder.append("  ");
            // record_with_speed is reread on each onResume. The speed text is the same string
            // shown in txt_speed, unit included.
            if (record_with_speed)
                strBuilder.append(txt_speed.getText());
            strBuilder.append(System.getProperty("line.separator"));
            strBuilder.append(System.getProperty("line.separator"));

            Utils.LOG(strBuilder.toString());


            strBuilder_map.append(System.getProperty("line.separator"));
            strBuilder_map.append(start_second);
            strBuilder_map.append(" --> ");
            strBuilder_map.append(end_second);
            strBuilder_map.append(System.getProperty("line.separator"));
            // Longitude is written before latitude. Both hold whatever onGPSUpdate or the map
            // listener last stored, and 0.0 before any fix.
            strBuilder_map.append(longitude);
            strBuilder_map.append("  ");
            strBuilder_map.append(latitude);
            strBuilder_map.append(System.getProperty("line.separator"));
            strBuilder_map.append(System.getProperty("line.separator"));

            Utils.LOG(strBuilder_map.toString());
            // Rescheduling itself is what keeps the ticks going. Stop_Record's removeCallbacks is
            // the only thing that ends the chain.
            handlerTimer.postDelayed(this, 1000);
        }
    };

    /**
     * Called when this page becomes shown or hidden. Showing it marks page 0 as current and
     * reapplies the camera display orientation when no clip is running. Hiding it removes the
     * preview and the brightness seek bar from view.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        this.isVisibleToUser = isVisibleToUser;
        if (isVisibleToUser) {
            Utils.current_page = 0;

            Utils.LOG("Utils.CURRENT_BRIGHTNESS" + Utils.CURRENT_BRIGHTNESS);
            // Clearing the lock lets onGPSUpdate start automatic clips again after a capacity or
            // storage message blocked them.
            Utils.LOCK_RECORD = false;
            if (cameraPreview != null) {
                cameraPreview.setVisibility(View.VISIBLE);
                if (!Utils.recording) {
                    Utils.setCameraDisplayOrientation(getActivity(), current_cameraId, mCamera);
                }
            }
        } else {
            if (cameraPreview != null)
                cameraPreview.setVisibility(View.GONE);
            if (seekBar_bright != null && is_show_seekbar_bright) {
                is_show_seekbar_bright = false;
                seekBar_bright.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Publishes this page's handler through HandlerUtil so other components can post the numbered
     * messages that handler_record_page handles.
     */
    @Override
    public void onStart() {
        super.onStart();
        HandlerUtil.handler_page_record = handler_record_page;
    }

    /**
     * Pending messages 1 to 4 are dropped first so no dialog or orientation change fires while
     * stopped. Message 10 is left in the queue.
     */
    @Override
    public void onStop() {
        super.onStop();
        stop_handler_record_page();
        Utils.LOG("onPause");
        if (Utils.recording) {
            is_pause_by_another_app = true;
            // With looping off, Stop_Record does not start a new clip while the app goes to the
            // background. The pause flag makes onResume restart recording instead.
            is_Loop_Record = false;
            Stop_Record();
        }
        // The recorder is released before the camera, because releaseMediaRecorder relocks mCamera
        // and needs it still open.
        releaseMediaRecorder();
        releaseCameraAndPreview();
        mSensorManager.unregisterListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reread here so a change made on the settings page applies to the next clip's subtitles.
        record_with_speed = Utils.getRecordWithSpeed();
        // Only warns. The method still goes on to try opening a camera.
        if (!hasCamera(getActivity())) {
            Toast.makeText(getActivity(), "Sorry, your phone does not have a camera!", Toast.LENGTH_LONG).show();
        }

        // A saved camera id of -1 means none was chosen, so the back camera is used. A recorder
        // that kept recording through a pause keeps its camera.
        if (!Utils.recording)
            safeCameraOpen(Utils.getCameraID() == -1 ? findBackFacingCamera() : Utils.getCameraID());

        // mSensor is null on devices without an accelerometer, and impact detection is then never
        // registered.
        if (mSensor != null) {
            mSensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
        Utils.LOG("onResume page record " + Utils.getRecordWhenMotionIsDetected());
        // The motion thread follows the current setting each time the page resumes. onPause always
        // stops it.
        if (Utils.getRecordWhenMotionIsDetected()) {
            Utils.LOG("Start_Thread_Motion");
            cameraPreview.Start_Thread_Motion();
        } else {
            Utils.LOG("Stop_Thread_Motion");
            cameraPreview.Stop_Thread_Motion();
        }

        // The one-second delay gives the camera opened above time before Start_Record prepares the
        // recorder. is_Loop_Record is still false from onStop, so this restarted clip does not
        // chain into another.
        if (is_pause_by_another_app) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    is_pause_by_another_app = false;
                    Start_Record();
                }
            }, 1000);
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        cameraPreview.Stop_Thread_Motion();
    }

    /**
     * Stops location updates and detaches this fragment as the callback, so no onGPSUpdate reaches
     * a destroyed fragment.
     */
    @Override
    public void onDestroy() {
        gpsManager.stopListening();
        gpsManager.setGPSCallback(null);
        gpsManager = null;
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // The nested map fragment is removed unless the app is exiting. Any exception from the
        // transaction is swallowed.
        if (!Utils.EXIT) {
            try {
                if (mapFragment != null)
                    getChildFragmentManager().beginTransaction().remove(mapFragment).commit();
            } catch (Exception ex) {
            }

        }
        super.onDestroyView();
    }

    public RecordFragment() {

    }

    /**
     * Which of two layouts is inflated depends on Utils.APP_PAGE. Order matters here:
     * frame_preview must be found before initialize adds the preview to it, and the motion
     * callback can only be set after initialize creates cameraPreview.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(Utils.APP_PAGE == Utils.APP_PAGE_TALBEVAN ? R.layout.fragment_record : R.layout.fragment_record_bernida, container, false);

        // The map comes from the child fragment manager of the inflated layout. onMapReady fills
        // mMap once it is ready.
        mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);

        frame_preview = view.findViewById(R.id.frame_preview);
        layout_map = view.findViewById(R.id.layout_map);
        btn_round_record = view.findViewById(R.id.btn_round_record);
        btn_round_record.setOnClickListener(captureListener);
        btn_round_map = view.findViewById(R.id.btn_round_map);
        btn_round_map.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The map opens only when Check_GPS_Open reports both location providers enabled.
                // Otherwise that method may show its settings dialog, and the map stays hidden.
                if (!is_show_map) {
                    if (!Check_GPS_Open())
                        return;
                    layout_map.setVisibility(View.VISIBLE);
                    is_show_map = true;
                    // move the camera to the current position
                    LatLng latLng = new LatLng(latitude, longitude);
                    // The camera is zoomed to level 16 on the last stored coordinates, which are
                    // 0.0, 0.0 until a location arrives.
                    if (latLng != null)
                        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 16.0f));

                } else {
                    layout_map.setVisibility(View.GONE);
                    is_show_map = false;
                }
            }
        });
        btn_record = view.findViewById(R.id.btn_record);
        btn_round_brightness = view.findViewById(R.id.btn_round_brightness);
        btn_brightnest = view.findViewById(R.id.btn_brightnest);
        // On API 23 and above the brightness button frame is hidden, so the dialog below is
        // reachable only on older versions.
        if (Build.VERSION.SDK_INT >= 23) {
            FrameLayout frm_btn_bright = view.findViewById(R.id.frm_btn_bright);
            frm_btn_bright.setVisibility(View.GONE);
        }
        // Opens a dialog with a fresh seek bar from 0 to 255, set to the stored brightness. This
        // local seek bar is separate from the seekBar_bright field.
        btn_round_brightness.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                SeekBar seekBar_bright = new SeekBar(getActivity());
                seekBar_bright.setMax(255);
                seekBar_bright.setProgress(Utils.CURRENT_BRIGHTNESS);
                seekBar_bright.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Values are clamped to at least 1. For example, dragging to 0 stores 1.
                        Utils.CURRENT_BRIGHTNESS = progress;
                        if (Utils.CURRENT_BRIGHTNESS < 1)
                            Utils.CURRENT_BRIGHTNESS = 1;
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // Message 11 goes to the main activity only when the finger lifts, not on
                        // every progress step.
                        HandlerUtil.sendMessage(HandlerUtil.handler_main_activity, 11);

                    }
                });
                builder.setTitle(getResources().getString(R.string.screen_brightness));
                builder.setView(seekBar_bright);
                builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                    }
                });
                builder.create().show();
            }
        });

        btn_switch_camera = view.findViewById(R.id.btn_switch_camera);
        btn_switch_camera.setOnClickListener(switchCameraListener);


        btn_flash = view.findViewById(R.id.btn_flash);
        // The flash button is shown only where Utils reports a flash. chooseCamera hides it again
        // for the front camera.
        if (Utils.check_flash_available()) {
            btn_flash.setVisibility(View.VISIBLE);
            btn_flash.setOnClickListener(flashCameraListener);
        } else
            btn_flash.setVisibility(View.GONE);


        txt_timer = view.findViewById(R.id.txt_timer);
        txt_timer.setText("00:00");
        txt_speed = view.findViewById(R.id.txt_speed);
        // Type 1 means mph and 0 means km/h. The same index selects the label here and the
        // multiplier in convertSpeed.
        int type = Utils.getMeasurementMph() ? 1 : 0;
        String unit = measurementUnitString(type);
        txt_speed.setText("0.0 " + unit);


        btn_mic = view.findViewById(R.id.btn_mic);
        btn_mic.setImageResource(Utils.getRecordWithAudio() ? R.drawable.ic_mic_black_24dp : R.drawable.ic_mic_off_black_24dp);
        // Toggles the stored audio setting. prepareMediaRecorder reads it when the next clip is
        // prepared, and the button is hidden while a clip runs.
        btn_mic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Utils.getRecordWithAudio()) {
                    Utils.setRecordWithAudio(false);
                    btn_mic.setImageResource(R.drawable.ic_mic_off_black_24dp);
                } else {
                    Utils.setRecordWithAudio(true);
                    btn_mic.setImageResource(R.drawable.ic_mic_black_24dp);
                }
            }
        });


        // Shows the activity's cover layout over the screen. onGPSUpdate makes the same call when
        // covering while driving.
        view.findViewById(R.id.btn_round_turn_off_monitor).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.layout_cover.setVisibility(View.VISIBLE);
            }
        });

        initialize();

        // The sensor is looked up here, but it is registered only in onResume and unregistered in
        // onStop.
        mSensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
        mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);


        // get the GPS manager
        gpsManager = new GPSManager();

        // begin listening
        gpsManager.startListening(getActivity());

        // set the callback
        gpsManager.setGPSCallback(this);

        // Motion starts a clip only when nothing is recording and neither the 8-second post-stop
        // window nor the 1.5-second button window is active.
        cameraPreview.setMotionDetectorCallback(new MotionDetectorCallback() {
            @Override
            public void onMotionDetected() {
                Utils.LOG("Motion detected");
                if (Utils.recording || delay_press_record || delay_record_when_motion_detect)
                    return;
                Start_Record();
            }

            @Override
            public void onTooDark() {
                Utils.LOG("Too dark here");
            }
        });
        // The settings and video frames exist only in the Bernida layout, so these fields stay
        // null for the other layout. Their buttons send messages 16 and 17 to the main activity.
        if (Utils.APP_PAGE == Utils.APP_PAGE_BERNIDA) {
            frm_btn_settings = view.findViewById(R.id.frm_btn_setting);
            frm_btn_video = view.findViewById(R.id.frm_btn_video);
            view.findViewById(R.id.btn_round_setting).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    HandlerUtil.sendMessage(HandlerUtil.handler_main_activity, 16);
                }
            });
            view.findViewById(R.id.btn_round_video).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    HandlerUtil.sendMessage(HandlerUtil.handler_main_activity, 17);
                }
            });
        }
        return view;
    }


    /**
     * Record button handler that stops or starts a clip by hand.
     */
    View.OnClickListener captureListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (Utils.recording) {
                // Presses within 1.5 seconds of a start are ignored, because
                // delay_press_record_button set the flag.
                if (!delay_press_record) {
                    // After a manual stop, GPS speed cannot restart recording for 5 seconds and
                    // motion cannot for 8, so the user's stop is not undone right away.
                    delay_auto_record();
                    delay_auto_record_when_motion_detect();
                    is_Loop_Record = false;
                    Stop_Record();
                    btn_switch_camera.setVisibility(View.VISIBLE);
                    btn_mic.setVisibility(View.VISIBLE);
                }
            } else {
                if (!delay_press_record) {
                    // A clip started by hand loops: each time the duration limit ends it,
                    // Stop_Record begins the next one.
                    is_Loop_Record = true;
                    Start_Record();
                }
            }
        }
    };

    /**
     * Tracks whether the torch is on. Each tap flips between FLASH_MODE_TORCH and FLASH_MODE_OFF
     * on the open camera.
     */
    private boolean is_flash_on = false;
    View.OnClickListener flashCameraListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (is_flash_on) {
                is_flash_on = false;
                btn_flash.setImageResource(R.drawable.ic_flash_off_black_24dp);
                Camera.Parameters params = mCamera.getParameters();
                params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                mCamera.setParameters(params);
            } else {
                is_flash_on = true;
                btn_flash.setImageResource(R.drawable.ic_flash_on_black_24dp);
                Camera.Parameters params = mCamera.getParameters();
                params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                mCamera.setParameters(params);

            }
        }
    };
    /**
     * Switching is refused while recording. With more than one camera, the current camera is
     * released before chooseCamera opens the other one.
     */
    View.OnClickListener switchCameraListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!Utils.recording) {
                int numberOfCameras = Camera.getNumberOfCameras();
                if (numberOfCameras > 1) {
                    releaseCameraAndPreview();
                    chooseCamera();
                } else {
                    Toast.makeText(getActivity(), "Sorry, your phone has only one camera!", Toast.LENGTH_LONG).show();
                }
            }

        }
    };

    /**
     * Builds the preview with whatever mCamera holds, possibly null, and sets the id to 0.
     * safeCameraOpen in onResume then sets the real id and gives the preview a camera.
     */
    public void initialize() {
        cameraPreview = new CameraPreview(getActivity(), mCamera, handler_record_page);
        current_cameraId = 0;
        frame_preview.addView(cameraPreview);
    }

    /**
     * Returns true only when both the GPS and network providers are enabled. An exception from
     * isProviderEnabled counts as disabled.
     */
    private boolean Check_GPS_Open() {
        final Context context = getActivity();
        LocationManager locManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled = false;
        boolean network_enabled = false;

        try {
            gps_enabled = locManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception e) {
        }

        try {
            network_enabled = locManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception e) {
        }

        if (gps_enabled && network_enabled)
            return true;

        // The settings dialog appears only when both providers are off. When exactly one is on,
        // the method returns false without any dialog.
        if (!gps_enabled && !network_enabled) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(context);
            dialog.setMessage(getResources().getString(R.string.gps_network_not_enabled));
            dialog.setPositiveButton(getResources().getString(R.string.open_location_settings), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface paramDialogInterface, int paramInt) {
                    Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    context.startActivity(myIntent);
                }
            });
            dialog.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface paramDialogInterface, int paramInt) {
                    // Cancelling turns off the record-when-moving setting, so onGPSUpdate stops
                    // trying to start clips.
                    Utils.setRecordWhenMoving(false);
                }
            });
            dialog.show();
        }
        return false;
    }


    /**
     * Checks the mobile network, then Wi-Fi. Any exception reports offline.
     */
    public boolean isNetworkOnline() {
        boolean status = false;
        try {
            ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            // Only the CONNECTED state counts. A connecting or suspended mobile network falls
            // through to the Wi-Fi check.
            if (netInfo != null && netInfo.getState() == android.net.NetworkInfo.State.CONNECTED) {
                status = true;
            } else {
                netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                if (netInfo != null && netInfo.getState() == android.net.NetworkInfo.State.CONNECTED)
                    status = true;
                else {
                    status = false;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return status;

    }

    /**
     * Opens the camera with the given id and sizes the preview to the chosen quality profile. The
     * quality setting 0, 1 or 2 selects low, medium or high. For example, a camera reporting
     * 1080P, 720P and 480P with setting 1 gets the 720P profile. Returns true when the camera
     * opened; any exception is logged and gives false.
     */
    private boolean safeCameraOpen(int id) {
        boolean qOpened = false;
        current_cameraId = id;
        // findFrontFacingCamera recomputes Utils.QUALITY_* for the front camera id, so they are
        // recomputed for this id before the profile below reads them.
        cameraFront = id == findFrontFacingCamera();
        getSupportedVideoQuality(id);

        CamcorderProfile profile = null;
        switch (Utils.getQualityImage()) {
            case 0:
                profile = CamcorderProfile.get(Utils.QUALITY_LOW);
                break;
            case 1:
                profile = CamcorderProfile.get(Utils.QUALITY_MEDIUM);
                break;
            case 2:
                profile = CamcorderProfile.get(Utils.QUALITY_HIGH);
                break;
        }

        try {
            // Releasing first means Camera.open is not called while this app still holds a camera,
            // which would make it throw.
            releaseCameraAndPreview();
            mCamera = Camera.open(current_cameraId);

            // The preview gets the new camera and the profile's frame size together, so it matches
            // what the recorder will be set to.
            cameraPreview.refreshCamera(mCamera, profile.videoFrameWidth, profile.videoFrameHeight);
            qOpened = (mCamera != null);
        } catch (Exception e) {
            Utils.LOG("failed to open Camera");
            e.printStackTrace();
        }
        return qOpened;
    }

    /**
     * The preview drops its camera reference before the camera is released. Setting mCamera to
     * null is how prepareMediaRecorder later tells that the camera must be reopened.
     */
    private void releaseCameraAndPreview() {
        cameraPreview.releaseCamera();
        if (mCamera != null) {
            mCamera.release();
            mCamera = null;
        }
    }

    /**
     * Returns the first front-facing id, or -1. It also recomputes the Utils quality levels for
     * that id, so calling it overwrites levels computed for another camera.
     */
    private int findFrontFacingCamera() {
        int cameraId = -1;
        // Search for the front facing camera
        int numberOfCameras = Camera.getNumberOfCameras();
        for (int i = 0; i < numberOfCameras; i++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                cameraId = i;
                break;
            }
        }
        getSupportedVideoQuality(cameraId);
        return cameraId;
    }

    /**
     * Same search for the first back-facing camera. It also rewrites the quality levels for the id
     * it finds, or for -1.
     */
    private int findBackFacingCamera() {
        int cameraId = -1;
        // Search for the back facing camera
        int numberOfCameras = Camera.getNumberOfCameras();
        for (int i = 0; i < numberOfCameras; i++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                cameraId = i;
                break;
            }
        }
        getSupportedVideoQuality(cameraId);
        return cameraId;
    }

    /**
     * Checks the system feature FEATURE_CAMERA.
     */
    private boolean hasCamera(Context context) {
        if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA))
            return true;
        else
            return false;
    }


    /**
     * Builds a Video record and configures a new MediaRecorder for one clip. Returns false when no
     * camera can be opened or prepare throws, in which case the recorder is already released. The
     * video id is the current epoch time in milliseconds.
     */
    private boolean prepareMediaRecorder() {
        current_video = new Video();
        current_video.id = Long.toString(System.currentTimeMillis());
        if (mCamera == null)
            safeCameraOpen(current_cameraId);
        if (mCamera == null) return false;
        // MediaRecorder can use the camera only after Camera.unlock. releaseMediaRecorder later
        // calls lock to take it back.
        mediaRecorder = new MediaRecorder();
        // Step 1: Unlock and set mCamera to MediaRecorder
        mCamera.unlock();
        mediaRecorder.setCamera(mCamera);

        CamcorderProfile profile = null;

        switch (Utils.getQualityImage()) {
            case 0:
                profile = CamcorderProfile.get(Utils.QUALITY_LOW);
                break;
            case 1:
                profile = CamcorderProfile.get(Utils.QUALITY_MEDIUM);
                break;
            case 2:
                profile = CamcorderProfile.get(Utils.QUALITY_HIGH);
                break;
        }

        // The preview surface is passed on so the camera keeps showing frames on screen while
        // recording.
        mediaRecorder.setPreviewDisplay(cameraPreview.getsurface());
        // With audio, setProfile sets the output format, both encoders and the sizes in one call.
        // MediaRecorder requires the sources to be set before it.
        if (Utils.getRecordWithAudio()) {
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
            mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            mediaRecorder.setProfile(profile);
        } else {
            // Without audio, only the video fields of the profile are copied, in the order
            // MediaRecorder expects: source, format, encoder, then rates and size.
            mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            mediaRecorder.setOutputFormat(profile.fileFormat);
            mediaRecorder.setVideoEncoder(profile.videoCodec);
            mediaRecorder.setVideoEncodingBitRate(profile.videoBitRate);
            mediaRecorder.setVideoFrameRate(profile.videoFrameRate);
            mediaRecorder.setVideoSize(profile.videoFrameWidth, profile.videoFrameHeight);
        }

        // The .mp4, the thumbnail .jpg and the .srt share one generated name. The video and
        // subtitles go in the record folder, the thumbnail in the thumbs folder.
        current_video.name = FileUtils.Create_name_video();
        current_video.path = FileUtils.getFolderRootRecord().getAbsolutePath() + "/" + current_video.name + ".mp4";
        current_video.thumb = FileUtils.getFolderThumbVideos().getAbsolutePath() + "/" + current_video.name + ".jpg";
        current_video.srtFilepath = FileUtils.getFolderRootRecord().getAbsolutePath() + "/" + current_video.name + ".srt";
        mediaRecorder.setOutputFile(current_video.path);
        // For example, a loop time of 3 gives 180000 ms, after which onInfoListener receives
        // MAX_DURATION_REACHED.
        mediaRecorder.setMaxDuration(Utils.getLoopTime() * 60 * 1000); // loop time is in minutes

        Utils.LOG("(Utils.getLoopTime() " + Utils.getLoopTime());
        // The rotation hint comes from CameraPreview.rotate, so players show the clip upright for
        // the orientation the preview used.
        mediaRecorder.setOrientationHint(CameraPreview.rotate);

        // The file size cap is the free space, or the smaller of free space and the configured
        // capacity. may_low_storage records whether free space set the cap.
        long available_free_space_byte = FileUtils.getAvailableSpace_Byte(); // byte
        long max_capacity_byte = Utils.GigaByte_to_Byte(Utils.getMaxCapacity()); // byte
        if (Utils.get_use_free_storage()) {
            mediaRecorder.setMaxFileSize(available_free_space_byte);
            may_low_storage = true;
        } else {
            // For example, if free space is below the converted capacity, free space becomes the
            // cap and may_low_storage is true. If capacity is the smaller, it becomes the cap and
            // the flag is false.
            if (available_free_space_byte < max_capacity_byte) {
                mediaRecorder.setMaxFileSize(available_free_space_byte);
                may_low_storage = true;
            } else {
                mediaRecorder.setMaxFileSize(max_capacity_byte);
                may_low_storage = false;
            }
        }
        // Published before prepare. Stop_Record clears it again.
        Utils.current_file = new File(current_video.path);
        try {
            mediaRecorder.prepare();
        } catch (IllegalStateException e) {
            releaseMediaRecorder();
            return false;
        } catch (IOException e) {
            releaseMediaRecorder();
            return false;
        }
        return true;
    }

    /**
     * Does nothing when no recorder exists. Otherwise it resets and releases the recorder, then
     * relocks the camera that prepareMediaRecorder unlocked.
     */
    private void releaseMediaRecorder() {
        if (mediaRecorder != null) {
            mediaRecorder.reset();   // clear recorder configuration
            mediaRecorder.release(); // release the recorder object
            mediaRecorder = null;
            mCamera.lock(); // lock camera for later use
        }
    }

    /**
     * Opens a 5-second window during which onGPSUpdate will not put the cover back up.
     */
    private void delay_turn_off_monitor() {
        delay_turn_off_monitor_while_moving = true;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                delay_turn_off_monitor_while_moving = false;
            }
        }, 5000);
    }


    /**
     * For 5 seconds the whole fast-driving branch of onGPSUpdate is skipped, covering and
     * auto-start included.
     */
    private void delay_auto_record() {
        delay_record_on_moving = true;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                delay_record_on_moving = false;
            }
        }, 5000);
    }

    /**
     * Blocks motion-triggered starts for 8 seconds.
     */
    private void delay_auto_record_when_motion_detect() {
        delay_record_when_motion_detect = true;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                delay_record_when_motion_detect = false;
            }
        }, 8000);
    }

    /**
     * Disables the record button and blocks captureListener and motion starts for 1.5 seconds
     * after a clip starts.
     */
    private void delay_press_record_button() {
        delay_press_record = true;

        btn_round_record.setEnabled(false);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                delay_press_record = false;

                btn_round_record.setEnabled(true);
            }
        }, 1500);
    }

    /**
     * Opens the camera facing the other way from the current one. The caller must already have
     * released the old camera. If no such camera exists, the id stays -1 and mCamera is not
     * reopened. The resulting id is saved with Utils.setCameraID, and onResume maps a saved -1 to
     * the back camera.
     */
    public void chooseCamera() {
        if (cameraFront) {
            int cameraId = findBackFacingCamera();
            current_cameraId = cameraId;
            if (cameraId >= 0) {
                mCamera = Camera.open(cameraId);
                cameraPreview.refreshCamera(mCamera);
                current_cameraId = cameraId;
                if (Utils.check_flash_available())
                    btn_flash.setVisibility(View.VISIBLE);
                cameraFront = false;
            }
        } else {
            int cameraId = findFrontFacingCamera();
            current_cameraId = cameraId;
            if (cameraId >= 0) {
                mCamera = Camera.open(cameraId);
                cameraPreview.refreshCamera(mCamera);
                current_cameraId = cameraId;
                btn_flash.setVisibility(View.GONE);
                cameraFront = true;
            }
        }
        // Display orientation and the saved id are updated even when no camera of the other facing
        // was found.
        Utils.setCameraDisplayOrientation(getActivity(), current_cameraId, mCamera);
        Utils.setCameraID(current_cameraId);
    }

    /**
     * Opens the camera on a dedicated handler thread and blocks until that thread reports back.
     * The thread is created on first use.
     */
    private void newOpenCamera(final int id) {
        if (null == mThread) {
            mThread = new CameraHandlerThread();
        }

        // Holding mThread's monitor is required for the wait() inside openCamera. The posted
        // runnable's notify cannot run until wait releases it, so the notification is not missed.
        synchronized (mThread) {
            mThread.openCamera(id);
        }
    }

    /**
     * Static so the handler thread's runnable can call it. A RuntimeException from Camera.open
     * leaves mCamera as it was.
     */
    private static void oldOpenCamera(final int id) {
        try {
            mCamera = Camera.open(id);
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * Starts a clip unless one is running. Orientation is locked for the clip's length. A reached
     * capacity limit or, outside free-storage mode, less than 10 MB free blocks the start through
     * messages 2 or 3. A recorder that fails to prepare or start returns the UI to its idle state.
     */
    private void Start_Record() {
        if (Utils.recording)
            return;
        // Fresh builders, so each clip's subtitle files hold only its own cues.
        strBuilder = new StringBuilder();
        strBuilder_map = new StringBuilder();
        lock_orientation();
        // Message 2 shows the capacity dialog and sets LOCK_RECORD without calling Stop_Record,
        // since nothing has started yet.
        if (Utils.lock_reach_max_capacity()) {
            HandlerUtil.sendMessage(handler_record_page, 2);
            is_Loop_Record = false;
            Utils.recording = false;
            btn_record.setBackgroundResource(R.drawable.bg_btn_record);
            Utils.LOCK_RECORD = true;
            reset_orientation();
            return;
        }
        // The free-space floor applies only when the configured capacity, not all free storage, is
        // in use. For example, 9.5 available blocks the start and 10 does not.
        if (!Utils.get_use_free_storage()) {
            double availableMegs = FileUtils.getAvailableSpace();
            if (availableMegs < 10)// less than 10MB
            {
                HandlerUtil.sendMessage(handler_record_page, 3);
                is_Loop_Record = false;
                Utils.recording = false;
                btn_record.setBackgroundResource(R.drawable.bg_btn_record);
                Utils.LOCK_RECORD = true;
                reset_orientation();
                return;
            }
        }
        Utils.LOCK_RECORD = false;
        // A failed prepare leaves recording off and returns the orientation to sensor control.
        if (!prepareMediaRecorder()) {
            Toast.makeText(getActivity(), "Failed", Toast.LENGTH_LONG).show();
            releaseMediaRecorder();
            reset_orientation();

            return;
        }
        // A clip started by an impact is marked locked before recording begins when the
        // lock-on-impact setting is on.
        if (IMPACT_DETECTION && Utils.getLockVideoOnImpact())
            current_video.lock = 1;
        try {
            MainActivity.hide_layout_tabs();
            if (Utils.APP_PAGE == Utils.APP_PAGE_BERNIDA) {
                frm_btn_video.setVisibility(View.GONE);
                frm_btn_settings.setVisibility(View.GONE);
            }
            btn_switch_camera.setVisibility(View.GONE);
            btn_mic.setVisibility(View.GONE);

            btn_record.setBackgroundResource(R.drawable.bg_btn_stop_record);
            // The listener is set before start so the duration and size limits set in
            // prepareMediaRecorder are reported.
            mediaRecorder.setOnInfoListener(onInfoListener);
            mediaRecorder.start();


            Utils.recording = true;
            txt_timer.setText("00:00");
            // Counters reset so the first cue starts at zero. runTimer's first run comes one
            // second after start.
            TIME_TICK = 0;
            end_second = "00:00:00,000";
            handlerTimer.postDelayed(runTimer, 1000);

            delay_press_record_button();
        } catch (Exception e) {
            // If start throws, the recorder is released and buttons and tabs are shown again.
            e.printStackTrace();
            releaseMediaRecorder();
            is_Loop_Record = false;
            Utils.recording = false;
            btn_record.setBackgroundResource(R.drawable.bg_btn_record);
            MainActivity.show_layout_tabs();
            if (Utils.APP_PAGE == Utils.APP_PAGE_BERNIDA) {
                frm_btn_video.setVisibility(View.VISIBLE);
                frm_btn_settings.setVisibility(View.VISIBLE);
            }
            btn_switch_camera.setVisibility(View.VISIBLE);
            btn_mic.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Ends the current clip. It writes both subtitle files, stops and releases the recorder, saves
     * the Video record, and restores the idle UI. It then starts the next clip when is_Loop_Record
     * is set, otherwise it clears IMPACT_DETECTION. It is called from the button, the lifecycle,
     * the GPS slow-down check, the info listener and message 1.
     */
    private void Stop_Record() {
        Utils.LOG("STOP");
        Utils.current_file = null;
        if (Utils.APP_PAGE == Utils.APP_PAGE_TALBEVAN)
            MainActivity.show_layout_tabs();
        else {
            frm_btn_video.setVisibility(View.VISIBLE);
            frm_btn_settings.setVisibility(View.VISIBLE);
        }
        btn_switch_camera.setVisibility(View.VISIBLE);
        btn_mic.setVisibility(View.VISIBLE);
        // Clearing record_on_moving means a clip started later by hand is not stopped by the next
        // slow GPS reading.
        record_on_moving = false;
        // stop recording and release camera
        current_video.duration = TIME_TICK == 0 ? 1 : TIME_TICK;
        handlerTimer.removeCallbacks(runTimer);
        txt_timer.setText("00:00");
        TIME_TICK = 0;

        // Subtitles are written before the recorder stops, from the builders filled by runTimer.
        FileTxt.WriteToFile(strBuilder.toString(), current_video.srtFilepath);
        FileTxt.WriteToFile(strBuilder_map.toString(), current_video.srtFilepath + "map");

        // MediaRecorder.stop throws a RuntimeException when no valid data was recorded, for
        // example on a stop right after start. That is logged, and cleanup continues.
        try {
            if (mediaRecorder != null) {
                mediaRecorder.stop();  // stop the recording
                Utils.LOG("STOP 1");
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            Utils.LOG("STOP 2");
        }
        releaseMediaRecorder();
        // insert Video to Database ( Save File infor)
        Save_Video_infor();
        Utils.recording = false;
        btn_record.setBackgroundResource(R.drawable.bg_btn_record);

        reset_orientation();

        // Called after the recorder is released and the camera relocked.
        cameraPreview.Set_Preview_callback();

        // A looping clip restarts here at once, with new file names. A non-looping stop clears
        // IMPACT_DETECTION so the next jolt can start a clip.
        if (is_Loop_Record)
            Start_Record();
        else
            IMPACT_DETECTION = false;
    }

    /**
     * Handles the recorder's limit events. A duration limit ends the clip, and Stop_Record may
     * start the next one.
     */
    private MediaRecorder.OnInfoListener onInfoListener = new MediaRecorder.OnInfoListener() {
        @Override
        public void onInfo(MediaRecorder mediaRecorder, int what, int extra) {
            if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
                Stop_Record();
            } else if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED) {
                Utils.LOG("MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED");
                // Any size limit sets LOCK_RECORD, which makes onGPSUpdate refuse to auto-start
                // and show a toast instead.
                Utils.LOCK_RECORD = true;
                // When free space set the cap: in free-storage mode the clip simply ends and may
                // loop. Otherwise looping stops and message 3 shows the low-storage dialog.
                if (may_low_storage) {
                    if (Utils.get_use_free_storage())
                        Stop_Record();
                    else {
                        is_Loop_Record = false;
                        Stop_Record();
                        HandlerUtil.sendMessage(handler_record_page, 3);
                    }
                } else {
                    // Here the cap was the configured capacity. With saved files the clip just
                    // ends and Stop_Record may loop. With none, looping stops and the dialog
                    // reports whole minutes recorded; e.g. TIME_TICK 150 gives 2.
                    if (Utils.mVideosDatabase.get_total_files() == 0) {
                        int minutes = TIME_TICK / 60;
                        is_Loop_Record = false;
                        Stop_Record();
                        show_dialog(minutes);
                    } else
                        Stop_Record();
                }
            }
        }
    };


    /**
     * Static sensor state shared by every instance of this fragment.
     */
    private static SensorManager mSensorManager;
    private static Sensor mSensor;
    /**
     * Guards onSensorChanged so an event arriving while another is processed is dropped, not
     * queued.
     */
    private static final AtomicBoolean computing = new AtomicBoolean(false);
    /**
     * Holds the latest three axis readings.
     */
    private static final float[] grav = new float[3];
    /**
     * Sum of the previous event's three axes.
     */
    private static float prevGrav = 0f;
    /**
     * Set when a jolt started the clip. It stays set through looping and clears when a non-looping
     * Stop_Record runs, so only one impact start happens at a time.
     */
    private boolean IMPACT_DETECTION = false;
    private double speed = 0.0;
    /**
     * record_on_moving marks a clip started by GPS speed; only such clips stop when speed drops.
     */
    private boolean record_on_moving = false, record_with_speed;
    /**
     * Timed windows set by the delay methods. Each one blocks a kind of automatic or repeated
     * start.
     */
    boolean delay_record_on_moving = false, delay_record_when_motion_detect = false, delay_press_record = false;
    /**
     * True when free space, not the configured capacity, set the recorder's size cap.
     * onInfoListener uses it to pick the dialog.
     */
    private boolean may_low_storage = false;
    /**
     * Seconds recorded in the current clip, advanced by runTimer and reset at start and stop.
     */
    private int TIME_TICK = 0;
    /**
     * Treats a change of more than 20 in the sum of the three accelerometer axes between
     * consecutive events as an impact. For example, a previous sum of 9.8 and a new sum of 30.0
     * differ by 20.2, which counts.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        if (!computing.compareAndSet(false, true)) return;
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            grav[0] = event.values[0];
            grav[1] = event.values[1];
            grav[2] = event.values[2];
            float curG = grav[0] + grav[1] + grav[2];

            if (Math.abs(curG - prevGrav) > 20) {
                // While idle, with record-on-impact on and the page visible, an impact starts a
                // looping clip. While recording, with lock-on-impact on, the running clip is
                // marked locked instead.
                if (!Utils.recording && Utils.getRecordOnImpact() && isVisibleToUser && !IMPACT_DETECTION) {
                    Utils.LOG("IMPACT_DETECTION true");
                    IMPACT_DETECTION = true;
                    is_Loop_Record = true;
                    Start_Record();
                } else if (Utils.getLockVideoOnImpact() && Utils.recording) {
                    current_video.lock = 1;//database locked
                    Utils.LOG("" + Utils.getLockVideoOnImpact());
                }
            }
            // Updated on every accelerometer event, so the next comparison is against the reading
            // just before it.
            prevGrav = curG;
        }
        computing.set(false);
    }

    /**
     * Only unreliable magnetic-field accuracy is logged, and a null sensor throws.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        if (sensor == null) throw new NullPointerException();
        if (sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD && accuracy == SensorManager.SENSOR_STATUS_UNRELIABLE) {
            Utils.LOG("Compass data unreliable");
        }
    }
    /////////////////////////Save Video///////////////

    private void Save_Video_infor() {
        // The clip is captured in a final local because a looping Stop_Record calls Start_Record
        // right after, which replaces current_video.
        final Video video = current_video;
        new Thread(new Runnable() {
            @Override
            public void run() {
                File file = new File(video.path);
                // Nothing is stored when the recorder produced no file. Otherwise the size, the
                // database row and, when one can be made, a mini thumbnail are saved.
                if (file.exists()) {
                    video.size = file.length();
                    Utils.mVideosDatabase.insert_video(video);
                    Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(video.path, MediaStore.Images.Thumbnails.MINI_KIND);
                    if (bitmap != null)
                        BitmapUtils.save_video_thumb(bitmap, video.thumb);
                }
            }
        }).start();
    }

    // Get available video quality for the current camera
    private void getSupportedVideoQuality(int cameraId) {
        // Lists the profiles the camera supports, from highest to lowest.
        ArrayList<Integer> al = new ArrayList<>();
        if (CamcorderProfile.hasProfile(cameraId, CamcorderProfile.QUALITY_1080P)) {
            al.add(CamcorderProfile.QUALITY_1080P);
        }
        if (CamcorderProfile.hasProfile(cameraId, CamcorderProfile.QUALITY_720P)) {
            al.add(CamcorderProfile.QUALITY_720P);
        }
        if (CamcorderProfile.hasProfile(cameraId, CamcorderProfile.QUALITY_480P)) {
            al.add(CamcorderProfile.QUALITY_480P);
        }
        if (CamcorderProfile.hasProfile(cameraId, CamcorderProfile.QUALITY_QVGA)) {
            al.add(CamcorderProfile.QUALITY_QVGA);
        }
        if (CamcorderProfile.hasProfile(cameraId, CamcorderProfile.QUALITY_CIF)) {
            al.add(CamcorderProfile.QUALITY_CIF);
        }
        if (CamcorderProfile.hasProfile(cameraId, CamcorderProfile.QUALITY_QCIF)) {
            al.add(CamcorderProfile.QUALITY_QCIF);
        }
        Utils.LOG("getSupportedVideoQuality " + al.size());
        // The top three supported levels become high, medium and low. For example, 1080P, 720P,
        // 480P, QVGA and CIF map to 1080P, 720P and 480P. With two levels, low repeats medium;
        // with one, all three share it.
        if (al.size() >= 3) {
            Utils.QUALITY_HIGH = al.get(0);
            Utils.QUALITY_MEDIUM = al.get(1);
            Utils.QUALITY_LOW = al.get(2);
        } else if (al.size() == 2) {
            Utils.QUALITY_HIGH = al.get(0);
            Utils.QUALITY_MEDIUM = al.get(1);
            Utils.QUALITY_LOW = al.get(1);
        } else if (al.size() == 1) {
            Utils.QUALITY_HIGH = al.get(0);
            Utils.QUALITY_MEDIUM = al.get(0);
            Utils.QUALITY_LOW = al.get(0);
        } else {
            // With none of the listed levels supported, the generic QUALITY_HIGH and QUALITY_LOW
            // constants are used.
            Utils.QUALITY_HIGH = CamcorderProfile.QUALITY_HIGH;
            Utils.QUALITY_MEDIUM = CamcorderProfile.QUALITY_LOW;
            Utils.QUALITY_LOW = CamcorderProfile.QUALITY_LOW;
        }
    }

    //////////////////////////GPS///////////////////////////
    private Double latitude = 0.0, longitude = 0.0;

    /**
     * Stores the fix and shows the speed, which Location.getSpeed gives in metres per second,
     * rounded to 2 decimals. Thresholds use the km/h conversion: above 5 it may cover the screen
     * and auto-start, below 3 it stops a speed-started clip and uncovers. Between 3 and 5 nothing
     * changes. For example, slowing from 6 to 4 keeps recording until below 3.
     */
    @Override
    public void onGPSUpdate(Location location) {
        latitude = location.getLatitude();
        longitude = location.getLongitude();
        speed = (location.getSpeed());

        int type = Utils.getMeasurementMph() ? 1 : 0;
        String measurements = "" + roundDecimal(convertSpeed(speed), 2);
        String unit = measurementUnitString(type);
        txt_speed.setText(measurements + " " + unit);
        // During the 5-second window after a manual stop, both covering and auto-start are
        // skipped.
        if (convertSpeed_kmh(speed) > 5 && !delay_record_on_moving) {
            if (Utils.getTurnOffMonitorWhileDriving() && !is_turned_off_monitor && !delay_turn_off_monitor_while_moving) {
                MainActivity.layout_cover.setVisibility(View.VISIBLE);
                is_turned_off_monitor = true;
            }
            // While locked by a capacity or storage limit, each fast reading shows a toast and
            // returns before trying to record.
            if (Utils.LOCK_RECORD) {
                if (toast_cant_record != null)
                    toast_cant_record.cancel();
                toast_cant_record = Toast.makeText(getActivity(), "Not enough Max capacity to continue this process.", Toast.LENGTH_SHORT);
                toast_cant_record.show();
                return;
            }
            // The clip is marked as speed-started so the slow-down check can stop it, and a
            // hand-started clip is left alone.
            if (!Utils.recording && Utils.getRecordWhenMoving() && isVisibleToUser) {
                Start_Record();
                record_on_moving = true;
            }
        } else if (convertSpeed_kmh(speed) < 3) {

            if (Utils.recording && record_on_moving)
                Stop_Record();

            // The cover is removed only if this method put it up.
            if (Utils.getTurnOffMonitorWhileDriving() && is_turned_off_monitor) {
                MainActivity.layout_cover.setVisibility(View.INVISIBLE);
                is_turned_off_monitor = false;
            }
        }
    }


    /**
     * Worker thread whose Looper receives the camera-open runnable. It starts itself in the
     * constructor, so getLooper has a looper to return.
     */
    private static class CameraHandlerThread extends HandlerThread {
        Handler mHandler = null;

        CameraHandlerThread() {
            super("CameraHandlerThread");
            start();
            mHandler = new Handler(getLooper());
        }

        /**
         * Synchronized because notify requires holding the thread object's monitor, the same one
         * openCamera waits on.
         */
        synchronized void notifyCameraOpened() {
            notify();
        }

        /**
         * The caller must hold this object's monitor, as newOpenCamera does. wait releases it so
         * the posted runnable's notify can take it. An interrupt ends the wait and is ignored.
         */
        void openCamera(final int id) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    oldOpenCamera(id);
                    notifyCameraOpened();
                }
            });
            try {
                wait();
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Rounds half up at the given scale. BigDecimal(double) takes the exact binary value, so
     * 3.14159 gives 3.14, while 1.005 gives 1.0 because the stored double is just under 1.005.
     */
    private double roundDecimal(double value, final int decimalPlace) {
        BigDecimal bd = new BigDecimal(value);
        bd = bd.setScale(decimalPlace, RoundingMode.HALF_UP);
        value = bd.doubleValue();
        return value;
    }

    /**
     * Metres per second times 3600, times the multiplier for the unit chosen in settings: index 1
     * for mph, 0 otherwise.
     */
    private double convertSpeed(double speed) {
        return ((speed * 3600) * Constants.UNIT_MULTIPLIERS[Utils.getMeasurementMph() ? 1 : 0]);
    }

    /**
     * Always uses index 0, so the 3 and 5 thresholds stay the same whichever unit is displayed.
     */
    private double convertSpeed_kmh(double speed) {
        return ((speed * 3600) * Constants.UNIT_MULTIPLIERS[0]);
    }

    /**
     * Created on first use by newOpenCamera.
     */
    private CameraHandlerThread mThread = null;

    /**
     * Handles numbered messages for this page. 10 opens the 5-second no-cover window. 4 reapplies
     * orientation when idle. 1 stops any clip without looping and shows the capacity dialog. 2
     * shows the same dialog without stopping. 3 shows the low-storage dialog. Messages 1, 2 and 3
     * also set LOCK_RECORD and turn looping off. Returning false means Handler.handleMessage also
     * runs afterwards.
     */
    private final Handler handler_record_page = new Handler(new Handler.Callback() {
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 10:
                    if (isVisibleToUser) {
                        delay_turn_off_monitor();
                        is_turned_off_monitor = false;
                    }
                    break;
                case 4:
                    if (!Utils.recording && isVisibleToUser)
                        Utils.setCameraDisplayOrientation(getActivity(), current_cameraId, mCamera);
                    break;
                case 1: {
                    is_Loop_Record = false;
                    Utils.LOCK_RECORD = true;
                    if (Utils.recording)
                        Stop_Record();
                    String message = getResources().getString(R.string.not_enough_max_capacity);
                    show_dialog_cant_record(message);
                    break;
                }
                case 2: {
                    is_Loop_Record = false;
                    Utils.LOCK_RECORD = true;

                    String message = getResources().getString(R.string.not_enough_max_capacity);
                    show_dialog_cant_record(message);
                    break;
                }
                case 3:
                    is_Loop_Record = false;
                    Utils.LOCK_RECORD = true;
                    String message = getResources().getString(R.string.low_storage);
                    show_dialog_cant_record(message);
                    break;


            }
            return false;
        }
    });

    /*------------------------------------dialogs-------------------------------------*/
    private void stop_handler_record_page() {
        // Clears pending messages 1 to 4 when the fragment stops. Message 10 is not removed.
        handler_record_page.removeMessages(1);
        handler_record_page.removeMessages(2);
        handler_record_page.removeMessages(3);
        handler_record_page.removeMessages(4);
    }

    /**
     * Shown when the capacity cap ends a clip with no files saved. Zero minutes selects a message
     * without a number; otherwise the count fills the format string. Both buttons only dismiss.
     */
    private void show_dialog(int minutes) {
        if (dialog_page_record != null)
            dialog_page_record.dismiss();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        if (minutes == 0)
            builder.setMessage(getResources().getString(R.string.not_enough_max_capacity_2));
        else
            builder.setMessage(String.format(getResources().getString(R.string.not_enough_max_capacity_3), minutes));

        builder.setPositiveButton(getResources().getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });

        builder.setNegativeButton(getResources().getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        return;
                    }
                });

        dialog_page_record = builder.create();
        dialog_page_record.show();
    }

    /**
     * Single-button dialog for the capacity and storage messages. It replaces any dialog this page
     * already shows.
     */
    private void show_dialog_cant_record(String str_message) {
        if (dialog_page_record != null)
            dialog_page_record.dismiss();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(str_message);

        builder.setPositiveButton(getResources().getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });

        dialog_page_record = builder.create();
        dialog_page_record.show();
    }

    /**
     * Locks the activity to its current physical orientation so the picture does not rotate
     * mid-clip. For example, ROTATION_90 with width 1920 and height 1080 gives LANDSCAPE, while
     * ROTATION_270 with the same size gives REVERSE_LANDSCAPE. Checking width against height also
     * covers devices whose natural orientation is landscape.
     */
    private void lock_orientation() {
        Activity activity = getActivity();
        Display display = ((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x, height = size.y;
        if (activity != null) {
            if (activity.getWindowManager().getDefaultDisplay().getRotation() == Surface.ROTATION_0) {

                if (width > height)
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                else
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } else if (activity.getWindowManager().getDefaultDisplay().getRotation() == Surface.ROTATION_90) {

                if (height > width)
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                else
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            } else if (activity.getWindowManager().getDefaultDisplay().getRotation() == Surface.ROTATION_180) {
                if (width > height)
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                else
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
            } else if (activity.getWindowManager().getDefaultDisplay().getRotation() == Surface.ROTATION_270) {
                if (height > width)
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                else
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);

            }
        }
    }

    /**
     * Hands rotation back to the sensor in all four directions. The camera display orientation is
     * refreshed only while not recording.
     */
    private void reset_orientation() {
        Activity activity = getActivity();
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
        if (!Utils.recording)
            Utils.setCameraDisplayOrientation(getActivity(), current_cameraId, mCamera);

    }

    /**
     * Sets picture defaults on the open camera: JPEG at quality 100 when supported, else RGB_565.
     * It takes the last size in the camera's reported list and auto white balance, flash, scene
     * and focus.
     */
    private void setCameraDefaults() {
        Camera.Parameters params = mCamera.getParameters();
        if (params.getSupportedPictureFormats().contains(ImageFormat.JPEG)) {
            params.setPictureFormat(ImageFormat.JPEG);
            params.setJpegQuality(100);
        } else {
            params.setPictureFormat(ImageFormat.RGB_565);
        }
        List<Camera.Size> sizes = params.getSupportedPictureSizes();
        Camera.Size size = sizes.get(sizes.size() - 1);
        params.setPictureSize(size.width, size.height);
        params.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_AUTO);
        params.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
        params.setSceneMode(Camera.Parameters.SCENE_MODE_AUTO);
        params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        mCamera.setParameters(params);
    }

    /**
     * Stores the map and turns on the my-location layer and button. The listener below then keeps
     * the shared coordinates in step with the map's own location.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        mMap.setMyLocationEnabled(true);
        mMap.getUiSettings().setMyLocationButtonEnabled(true);
        mMap.setOnMyLocationChangeListener(myLocationChangeListener);
    }

    /**
     * Writes the same latitude and longitude fields as onGPSUpdate, so runTimer and the map button
     * use whichever source reported last.
     */
    private GoogleMap.OnMyLocationChangeListener myLocationChangeListener = new GoogleMap.OnMyLocationChangeListener() {
        @Override
        public void onMyLocationChange(Location location) {
            longitude = location.getLongitude();
            latitude = location.getLatitude();
        }

    };

    private void centerMapOnMyLocation() {
    }

    /**
     * Maps 0 to "KM/h" and 1 to "MPH"; any other value gives an empty string.
     */
    private String measurementUnitString(int speedUnit) {
        String str = "";

        switch (speedUnit) {
            case 0:
                str = "KM/h";
                break;
            case 1:
                str = "MPH";
                break;
        }

        return str;
    }

}
