/*
 * Shows a camera's live preview on a SurfaceView and can check its preview frames for motion.
 * refreshCamera(camera) stops the old preview and starts the new one, hooking up the frame
 * callback before startPreview. While Start_Thread_Motion's thread runs, at most one copied frame
 * at a time is compared there by MotionDetection. A MOTION or TOO_DARK result is posted back to
 * the main thread for the callback. Surface callbacks restart or stop the preview, except that a
 * surface change during recording leaves the camera alone.
 */
package talbevan.com.smartdashcam.View;

import android.content.Context;
import android.hardware.Camera;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import talbevan.com.smartdashcam.motion.MotionDetection;
import talbevan.com.smartdashcam.motion.MotionDetectorCallback;
import talbevan.com.smartdashcam.utils.HandlerUtil;
import talbevan.com.smartdashcam.utils.Utils;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Shows the camera's preview and, while the motion thread runs, compares its frames.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback, Camera.PreviewCallback {
    /**
     * The recorder's orientation hint, set by Utils.setCameraDisplayOrientation.
     */
    public static int rotate = 0;

    private final SurfaceHolder mHolder;
    /**
     * Receives code 4 on every surface change.
     */
    private final Handler handler;
    private Camera mCamera;
    /**
     * These are read on each refresh and tell MotionDetection how many luma bytes a frame holds.
     */
    private int previewWidth, previewHeight;
    private MotionDetectorCallback motionDetectorCallback;
    private final MotionDetection motionDetection = new MotionDetection();
    private HandlerThread motionThread;
    private Handler motionHandler;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * This is true from the moment a frame is queued until its comparison ends, so frames arriving
     * in between are skipped, not queued.
     */
    private final AtomicBoolean comparing = new AtomicBoolean(false);

    public CameraPreview(Context context, Camera camera, Handler handler) {
        super(context);
        mCamera = camera;
        this.handler = handler;
        mHolder = getHolder();
        mHolder.addCallback(this);
    }

    public Surface getsurface() {
        return mHolder.getSurface();
    }

    public void refreshCamera(Camera camera) {
        // The old camera's preview is stopped before the swap, even when the new camera is the
        // same one.
        if (mCamera != null)
            mCamera.stopPreview();
        mCamera = camera;
        // A null camera leaves the preview stopped.
        if (mCamera == null)
            return;
        try {
            Camera.Size size = mCamera.getParameters().getPreviewSize();
            previewWidth = size.width;
            previewHeight = size.height;
            // setPreviewDisplay throws IOException if the surface is not usable, and the preview
            // then stays stopped.
            mCamera.setPreviewDisplay(mHolder);
            // The frame callback is set before startPreview so the first frames already reach
            // onPreviewFrame.
            Set_Preview_callback();
            mCamera.startPreview();
        } catch (IOException e) {
            Utils.LOG("preview failed " + e.getMessage());
        }
    }

    /**
     * Picks the supported preview size closest to the quality's frame size.
     */
    public void refreshCamera(Camera camera, int width, int height) {
        Camera.Parameters params = camera.getParameters();
        Camera.Size best = null;
        for (Camera.Size size : params.getSupportedPreviewSizes()) {
            // Distance is the sum of width and height differences, and ties keep the earlier size;
            // for a wanted 1280x720, 1920x1080 scores 1000 and 640x480 scores 880, so 640x480 wins
            // unless an exact size exists.
            if (best == null || Math.abs(size.width - width) + Math.abs(size.height - height)
                    < Math.abs(best.width - width) + Math.abs(best.height - height))
                best = size;
        }
        if (best != null) {
            params.setPreviewSize(best.width, best.height);
            camera.setParameters(params);
        }
        refreshCamera(camera);
    }

    public void releaseCamera() {
        if (mCamera != null) {
            mCamera.stopPreview();
            // This detaches the frame callback so no frames arrive afterwards; Camera.release is
            // not called here.
            mCamera.setPreviewCallback(null);
            mCamera = null;
        }
    }

    /**
     * The recorder drops the preview callback; this sets it again.
     */
    public void Set_Preview_callback() {
        if (mCamera != null)
            mCamera.setPreviewCallback(this);
    }

    public void setMotionDetectorCallback(MotionDetectorCallback motionDetectorCallback) {
        this.motionDetectorCallback = motionDetectorCallback;
    }

    public void Start_Thread_Motion() {
        if (motionThread != null)
            return;
        // This is reset because a thread that quit while a comparison was queued would leave the
        // flag true and block every later frame.
        comparing.set(false);
        motionThread = new HandlerThread("motion");
        motionThread.start();
        motionHandler = new Handler(motionThread.getLooper());
    }

    public void Stop_Thread_Motion() {
        if (motionThread == null)
            return;
        // quit discards tasks still queued, so a queued frame is never compared.
        motionThread.quit();
        motionThread = null;
        motionHandler = null;
    }

    /**
     * Frames that come while the last one is still being compared are dropped.
     */
    @Override
    public void onPreviewFrame(final byte[] data, Camera camera) {
        // The handler is read once so the null check and the post use the same one, even if
        // Stop_Thread_Motion clears the field meanwhile.
        Handler motion = motionHandler;
        if (motion == null || data == null || !comparing.compareAndSet(false, true))
            return;
        // The clone is needed because the camera may reuse its buffer after this callback returns,
        // and MotionDetection keeps the frame as the next comparison base.
        final byte[] frame = data.clone();
        // The size is captured with the frame so a later refresh cannot pair this frame with
        // another preview size.
        final int width = previewWidth, height = previewHeight;
        motion.post(new Runnable() {
            @Override
            public void run() {
                final int result = motionDetection.detect(frame, width, height);
                // The flag is cleared before the result is delivered, so the next frame can start
                // while the main thread handles this one.
                comparing.set(false);
                if (result == MotionDetection.NONE)
                    return;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (motionDetectorCallback == null)
                            return;
                        if (result == MotionDetection.MOTION)
                            motionDetectorCallback.onMotionDetected();
                        else
                            motionDetectorCallback.onTooDark();
                    }
                });
            }
        });
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        refreshCamera(mCamera);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // While a clip records, the recorder holds the unlocked camera.
        if (!Utils.recording)
            refreshCamera(mCamera);
        // Code 4 is sent even while recording, when the preview was not restarted.
        HandlerUtil.sendMessage(handler, 4);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Only the preview stops; the camera stays held for surfaceCreated to restart it.
        if (mCamera != null)
            mCamera.stopPreview();
    }
}
