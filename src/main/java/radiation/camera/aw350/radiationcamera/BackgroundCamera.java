/*
 * Runs a background service that opens the back camera on a 1x1 transparent window and hands each
 * preview frame to one of two callbacks. During calibration the callback adds frame luminosity
 * histograms into mCalibrationData. While running, the callback counts hits and events. Commands
 * arrive as INCOMMING broadcasts carrying an int action, which handleMessage turns into
 * calibrateAndRun, run or stopCamera while it tracks mRunningState. Calibration collects frames
 * for one minute, turns them into thresholds with Calibrator, saves them in CalibrationDatabase
 * and reopens the camera in running mode one second later. Two timers run from onCreate to
 * onDestroy: one sends a PING every ten seconds, and the other moves the last minute's count into
 * mEventRate.
 */
package radiation.camera.aw350.radiationcamera;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import java.io.IOException;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EService;
import org.androidannotations.annotations.Receiver;

@EService
public class BackgroundCamera extends Service {
    
    private static final String TAG = BackgroundCamera.class.getSimpleName();

    // Defining constants
    public static final String INCOMMING = "radiation.camera.aw350.radiationcamera.INCOMMING";
    /**
     * Key of the int extra in an INCOMMING broadcast. handleMessage switches on its value and
     * ignores any value other than the three below.
     */
    public static final String INCOMMING_ACTION = "action";
    public static final int INCOMMING_ACTION_RUN = 1;
    public static final int INCOMMING_ACTION_CALIBRATE = 2;
    public static final int INCOMMING_ACTION_STOP = 3;

    /**
     * PING carries "state,seconds since mStartTime,mEventRate". NEW_DATA carries
     * "mEventCount,mCurrentCount,mEventRate" from updateUI.
     */
    public static final String PING = "radiation.camera.aw350.radiationcamera.PING";
    public static final String NEW_DATA = "radiation.camera.aw350.radiationcamera.NEW_DATA";

    /**
     * Carries the luminosity, warning and danger thresholds as one comma-separated string.
     */
    public static final String END_CALIBRATE = "radiation.camera.aw350.radiationcamera.END_CALIBRATE";

    public static final String ACTION_START_SERVICE = "radiation.camera.aw350.radiationcamera.pinkelephantstart";
    public static final String ACTION_SERVICE_STARTED = "radiation.camera.aw350.radiationcamera.pinkelephantstarted";

    /**
     * Values of mRunningState, which is sent as the first field of every PING.
     * STATE_CALIBRATION_FAIL is set when calibration yields a threshold of 0 or above 254.
     */
    public static final int STATE_NOT_RUNNING = 0;
    public static final int STATE_CALIBRATING = 1;
    public static final int STATE_RUNNING = 2;
    public static final int STATE_CALIBRATION_FAIL = -1;

    public static final int CALI_STATE_FALSE = 0;
    public static final int CALI_STATE_TRUE = 1;

    private LocalBroadcastManager mUIBroadcaster;

    // Defining class variables
    private Camera mCamera;
    /**
     * Histogram of 255 luminosity bins summed over the frames of one calibration.
     * calibrateCallback adds into it, and Calibrator reads it when the minute is over.
     */
    private int[] mCalibrationData;
    private Timer mTimer;
    private Timer mRateTimer;
    private int mLuminosityThreshold;
    private int mWarningThreshold;
    private int mDangerThreshold;
    private int mSampleTime;    // Time in milliseconds
    private int mEventCount;    // Reported in total events
    private int mCount;
    private int mEventRate;     // Reported in events/minute
    private double mPixelThreshold;
    private int mSampleInterval;    // Time in milliseconds
    /**
     * Hits accumulated since the last rate_task tick. rate_task copies it into mEventRate and
     * zeroes it, so mEventRate is always the count of the last full minute, e.g. 42 after a minute
     * with 42 hits.
     */
    private int mCurrentCount;   // Count of most recent sample
    private int mRunningState;  // Current running state of background camera (STATE_NOT_RUNNING, STATE_CALIBRATING, STATE_RUNNING)
    private int mCalibrationState;   // Saved calibration state (0: false, 1: true)
    private CalibrationDatabase mCalDB;
    /**
     * Reference point for the PING duration field. It is reset on RUN and when calibration
     * finishes, so reported seconds count from the start of the current run.
     */
    private long mStartTime;

    private int mHeight;
    private int mWidth;
    private int mCameraID;
    /**
     * The 1x1 window added by connectCamera. stopCamera removes it, so each successful connect
     * needs exactly one stop before the next connect.
     */
    private SurfaceView mPreviewView;
    // Holds the pending calibration steps, so a stop or a new calibration can cancel them
    private final Handler mCalibrationHandler = new Handler();

    /**
     * Starts from defaults (luminosity 50, warning 10, danger 100) and replaces them with the
     * newest stored row when the database has one, then starts both timers. The camera stays
     * closed until an INCOMMING command arrives.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // Set start time to now
        mStartTime = System.currentTimeMillis();

        mEventCount = 0;
        mCount = 0;
        mEventRate = 0;
        mCurrentCount = 0;
        mLuminosityThreshold = 50;
        mWarningThreshold = 10;
        mDangerThreshold = 100;
        // 255 bins, indices 0 to 254, matching the loop bound in calibrateCallback.
        mCalibrationData = new int[255];

        mUIBroadcaster = LocalBroadcastManager.getInstance(this);

        // Initially the camera is not running
        mRunningState = STATE_NOT_RUNNING;

        // Get database and calibration state
        mCalDB = new CalibrationDatabase(getApplicationContext());
        mCalibrationState = CALI_STATE_FALSE;
        // Any stored row counts as calibrated, so a later RUN goes straight to run() instead of
        // recalibrating.
        if (mCalDB.getCalibrationState()) {
            mCalibrationState = CALI_STATE_TRUE;
            mLuminosityThreshold = mCalDB.getLuminosityThreshold();
            mWarningThreshold = mCalDB.getWarningThreshold();
            mDangerThreshold = mCalDB.getDangerThreshold();
        }

        startSendingPings();
    }

    /**
     * Both timers fire at once and then every 10 s and 60 s on their own Timer threads. Those
     * threads read fields written elsewhere, which is why rate_task and previewCallback share the
     * instance lock for the counters.
     */
    public void startSendingPings() {
        mTimer = new Timer();
        mRateTimer = new Timer();
        mTimer.schedule(new task(), 0, 10000);
        mRateTimer.schedule(new rate_task(), 0, 60000);
    }

    @Override
    public void onDestroy() {
        mTimer.cancel();
        mRateTimer.cancel();
        // Dropping pending handler messages keeps a queued calibration or end-of-calibration step
        // from reopening the camera after destruction.
        mCalibrationHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * This method takes the necessary steps to update the UI with event data.
     */
    public void updateUI() {
        // Fields are joined in a fixed order, so receivers must parse them by position.
        Intent dataUpdate = new Intent(NEW_DATA);
        dataUpdate.putExtra(NEW_DATA,
                mEventCount + "," + mCurrentCount + "," + mEventRate);
        mUIBroadcaster.sendBroadcast(dataUpdate);
    }

    /**
     * This method updates the UI with new threshold settings and event data.
     */
    public void endCalibrationView() {
        // Sends the thresholds first and then the current counters through updateUI, so a listener
        // gets both after every RUN and every finished calibration.
        Intent intent = new Intent(END_CALIBRATE);
        intent.putExtra(END_CALIBRATE,
                mLuminosityThreshold + "," + mWarningThreshold + ","
                        + mDangerThreshold);
        mUIBroadcaster.sendBroadcast(intent);
        updateUI();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // START_STICKY asks the system to recreate the service after it is killed. onCreate then
        // reloads the thresholds from the database.
        return START_STICKY;
    }

    /**
     * CALIBRATE always restarts calibration after cancelling pending steps and releasing an active
     * camera. RUN is ignored unless the state is STATE_NOT_RUNNING, so after a failed calibration
     * only CALIBRATE or STOP move on. STOP cancels pending steps and forces STATE_NOT_RUNNING.
     */
    @Receiver(actions = INCOMMING)
    protected void handleMessage(Intent in, @Receiver.Extra(INCOMMING_ACTION) int action) {
        switch (action) {
            case INCOMMING_ACTION_CALIBRATE:
                mCalibrationHandler.removeCallbacksAndMessages(null);
                // STATE_CALIBRATION_FAIL is excluded because the calibration step already closed
                // the camera before setting that state.
                if (mRunningState != STATE_NOT_RUNNING && mRunningState != STATE_CALIBRATION_FAIL) {
                    stopCamera();   // Stop camera if in action
                    mRunningState = STATE_NOT_RUNNING;
                }
                calibrateAndRun();
                break;
            case INCOMMING_ACTION_RUN:
                if (mRunningState != STATE_NOT_RUNNING) {
                    break;  // Do nothing if already in run state
                }

                // Restarting the clock here makes the PING duration count from this RUN rather
                // than from service creation.
                mStartTime = System.currentTimeMillis();

                if (mCalibrationState == CALI_STATE_TRUE) {  // Run only if camera is calibrated
                    run();
                }
                else {
                    calibrateAndRun();
                }
                // Both broadcasts go out even when calibration has only just begun, so the UI gets
                // the currently held thresholds and counters at once.
                updateUI();
                endCalibrationView();
                break;
            case INCOMMING_ACTION_STOP:
                mCalibrationHandler.removeCallbacksAndMessages(null);
                if (mRunningState != STATE_NOT_RUNNING && mRunningState != STATE_CALIBRATION_FAIL) {
                    stopCamera();
                }
                // Set unconditionally, so STOP also clears STATE_CALIBRATION_FAIL and makes RUN
                // accepted again.
                mRunningState = STATE_NOT_RUNNING;
                break;
        }
    }

    /**
     * This method calls the necessary functions to run the device the camera
     * once the device is calibrated for radiation detection.
     */
    private void run() {
        mRunningState = STATE_RUNNING;
        connectCamera(false);
    }

    /**
     * This method calls the necessary functions to run the calibration of the
     * device's camera. This method is only called once to create a threshold
     * level that is saved in the device.
     */
    private void calibrateAndRun() {
        connectCamera(true);
        mRunningState = STATE_CALIBRATING;
        updateUI();

        Runnable calibrateRunnable = new Runnable() {
            public void run() {
                stopCamera();

                Calibrator cal = new Calibrator(mCalibrationData);

                mLuminosityThreshold = cal.calibrate();

                // Double check threshold to be in the appropriate range
                if (mLuminosityThreshold == 0 || mLuminosityThreshold > 254) {
                    mRunningState = STATE_CALIBRATION_FAIL;
                }
                else {
                    // Update warn and danger thresholds based upon new lum_threshold
                    int standardCount = Math.max(cal.getStandardCount(mLuminosityThreshold), 1);
                    mWarningThreshold = standardCount + standardCount * 3;
                    mDangerThreshold = standardCount + standardCount * 6;

                    // Save these values to the database
                    mCalDB.saveThresholds(mLuminosityThreshold, mWarningThreshold, mDangerThreshold);
                    mCalibrationHandler.postDelayed(endCalibrationRunnable, 1000);
                }
            }
        };

        // Run calibration for 1 minute
        mCalibrationHandler.postDelayed(calibrateRunnable, 60000);
    }

    /**
     * Sends the new thresholds and marks the service calibrated so later RUN commands skip
     * calibration. It then restarts the duration clock and reopens the camera with
     * previewCallback.
     */
    Runnable endCalibrationRunnable = new Runnable() {
        public void run() {
            endCalibrationView();
            mCalibrationState = CALI_STATE_TRUE;
            mStartTime = System.currentTimeMillis();

            mRunningState = STATE_RUNNING;
            connectCamera(false);
        }
    };

    /**
     * Nulling mCamera makes repeated calls return early. The window removed is the one added by
     * the last successful connectCamera.
     */
    private void stopCamera() {
        if (mCamera == null) {
            return;     // no camera could be opened
        }
        mCamera.stopPreview();
        mCamera.setPreviewCallback(null);
        mCamera.release();
        mCamera = null;
        ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).removeView(mPreviewView);
    }

    /** A safe way to get an instance of the Camera object. */
    public static Camera getCameraInstance(final int id) {
        Camera c = null;
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();

        // Start up a camera that faces the back
        int cameraCount = Camera.getNumberOfCameras();
        for (int i = 0; i < cameraCount; i++) {
            Camera.getCameraInfo(i, cameraInfo);
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                try {
                    c = Camera.open(i);
                    break;
                } catch (RuntimeException e) {
                    // camera is not available (in use or does not exist)
                }
            }
        }
        return c;
    }

    /**
     * Picks the largest picture size and the largest preview size by pixel area, starting from the
     * first list entry, so ties keep the earlier size. Between 640x480 (307200) and 1280x720
     * (921600), 1280x720 wins. mWidth and mHeight record the picture size.
     */
    protected void setCameraParams() {
        Camera.Parameters params = mCamera.getParameters();

        // Set take picture size to be the maximum size
        Camera.Size max_size = params.getSupportedPictureSizes().get(0);
        for (int i = 0; i < params.getSupportedPictureSizes().size(); i++) {
            Camera.Size current_size = params.getSupportedPictureSizes().get(i);
            if (current_size.height * current_size.width > max_size.height * max_size.width) {
                max_size = current_size;
            }
        }
        mHeight = max_size.height;
        mWidth = max_size.width;
        params.setPictureSize(mWidth, mHeight);

        String flat = params.flatten();
        if (flat.contains("iso")) {
            if (!flat.contains("ISO800") && flat.contains("800")) {
            }
        }

        List<Camera.Size> listSize = params.getSupportedPreviewSizes();
        Camera.Size max_preview_size = listSize.get(0);
        for (int i = 0; i < listSize.size(); i++) {
            Camera.Size current_size = listSize.get(i);
            if (current_size.height * current_size.width > max_preview_size.height * max_preview_size.width) {
                max_preview_size = current_size;
            }
        }
        params.setPreviewSize(max_preview_size.width, max_preview_size.height);

        mCamera.setParameters(params);
    }

    /**
     * Opens the back camera, sets its sizes, picks the frame callback by mode and attaches it to a
     * 1x1 transparent, non-focusable window so a preview can run without visible UI. The preview
     * itself starts in surfaceCreated. If no camera opens, it returns before adding a window and
     * leaves mCamera null, so a later stopCamera does nothing.
     */
    protected void connectCamera(boolean calibrate) {
        mCameraID = 0;

        mCamera = getCameraInstance(mCameraID);
        if (mCamera == null) {
            return;     // in use or missing: nothing to preview
        }

        setCameraParams();

        // Set preview callback to background state
        if (calibrate) {
            mCamera.setPreviewCallback(calibrateCallback);
        }
        else {
            mCamera.setPreviewCallback(previewCallback);
        }

        // Create a dummy surface view and attach our camera to that view
        SurfaceView sv = new SurfaceView(this);
        mPreviewView = sv;
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        WindowManager.LayoutParams wm_params = new WindowManager.LayoutParams(
                1,
                1,
                WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSPARENT
        );
        SurfaceHolder sh = sv.getHolder();
        sv.setZOrderOnTop(false);
        sh.setFormat(PixelFormat.TRANSPARENT);
        sh.addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder surfaceHolder) {
                try {
                    // The display must be set before startPreview. If setting it throws, the
                    // exception is printed and the preview is still started.
                    mCamera.setPreviewDisplay(surfaceHolder);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                mCamera.startPreview();

                Handler handler = new Handler();
                Runnable r = new Runnable() {
                    public void run() {
                        // Replaces the histogram 200 ms after the preview starts, which discards
                        // whatever frames were added in that interval.
                        mCalibrationData = new int[255];
                    }
                };
                handler.postDelayed(r, 200);

                // Use the maximum exposure compensation
                Camera.Parameters p = mCamera.getParameters();
                p.setExposureCompensation(p.getMaxExposureCompensation());
                mCamera.setParameters(p);
            }
            @Override
            public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
            }
            @Override
            public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
            }
        });
        // Adding the view creates the surface, which calls surfaceCreated above and starts the
        // preview.
        wm.addView(sv, wm_params);

    }

    /**
     * Runs PhysicsStuff on each frame at the current luminosity threshold. A positive result
     * counts one event plus |result| hits, a negative result adds only hits, and zero changes
     * nothing. For example, result 3 raises mEventCount by 1 and mCurrentCount by 3, while result
     * -2 raises only mCurrentCount by 2. Any exception drops that frame silently.
     */
    Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {

        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            try {
                Camera.Size sz = camera.getParameters().getPreviewSize();
                PhysicsStuff stuff = new PhysicsStuff(data, sz.width, sz.height, mLuminosityThreshold);
                int result = stuff.analyze();

                // Change count and event count depending on result from PhysicsStuff
                if (result != 0) {
                    synchronized (BackgroundCamera.this) {  // the rate timer resets mCurrentCount
                        if (result > 0) {
                            mEventCount++;
                        }
                        mCount += Math.abs(result);
                        mCurrentCount += Math.abs(result);
                    }
                    updateUI();
                }
            } catch(Exception e) {
            }
        }

    };

    /**
     * Adds each frame's 255-bin luminosity histogram from PhysicsStuff into mCalibrationData,
     * summing over the calibration minute. An exception, including a histogram shorter than 255,
     * skips the frame.
     */
    Camera.PreviewCallback calibrateCallback = new Camera.PreviewCallback() {
        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            try {
                Camera.Size sz = camera.getParameters().getPreviewSize();
                PhysicsStuff stuff = new PhysicsStuff(data, sz.width, sz.height, mLuminosityThreshold);

                // Store values in data array
                int[] newCalibrationData = stuff.getLumValues();
                for (int i = 0; i < 255; i++) {
                    mCalibrationData[i] += newCalibrationData[i];
                }
            } catch(Exception e) {
            }
        }
    };

    @Background
    protected void ProcessDataTask(final byte[]... data) {
    }

    /**
     * Runs every 60 s and publishes the last minute's hits as mEventRate while starting a new
     * count. Both steps run under the lock previewCallback uses, so no hit falls between the read
     * and the reset.
     */
    class rate_task extends TimerTask{
        public void run() {
            synchronized (BackgroundCamera.this) {
                mEventRate = mCurrentCount;
                mCurrentCount = 0;
            }
        }
    }

    class task extends TimerTask
    {
        public void run()
        {
            // Whole seconds since mStartTime, truncated. For example, 95400 ms gives 95.
            long duration = (System.currentTimeMillis() - mStartTime) / 1000;

            // Send updates to activity through broadcasts
            Intent pingIntent = new Intent(PING);
            pingIntent.putExtra(PING,mRunningState + "," + duration + "," + mEventRate);
            mUIBroadcaster.sendBroadcast(pingIntent);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new RuntimeException("this is glorious");
    }
}
