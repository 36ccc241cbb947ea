/*
 * Supplies what a device gives the app: a back camera, the wall clock, the launcher start, service
 * creation, surface callbacks and camera frames. A test builds one Host and calls launch and
 * startServices; once the camera is open it calls createSurfaces and frames. ping and calibrate
 * move the service on the way its timers would. The service field and the list of surfaces already
 * created are the state shared across these calls, so each surface gets its callback once. Static
 * helpers build NV21 frames, name the storage folders and run the main looper.
 */
package radiation.camera.aw350.radiationcamera;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part, which Android does around the app and Robolectric leaves out: a back-facing
 * camera and the wall clock, the launcher's start, the service the app starts, the preview
 * surfaces it adds, and the camera's frames, in a fresh process each time. The service's timers
 * run on the real clock, so the host lets the first PING through and then ticks them itself.
 */
public class Host {

    /** Preview frames are NV21 at the largest size the camera shadow offers. */
    public static final int WIDTH = 640;
    public static final int HEIGHT = 480;

    /**
     * Null until startServices meets the first recorded start; ping, camera and createSurfaces
     * need it set.
     */
    public BackgroundCamera_ service;
    /**
     * Surfaces that have already had surfaceCreated, so that repeated createSurfaces calls fire
     * each one once.
     */
    private final List<View> createdSurfaces = new ArrayList<>();

    public Host() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, info);
        // The step is the gap between the real clock and the one the app reads, which brings app
        // timestamps in line with real time.
        ShadowSystemClock.advanceBy(
                Duration.ofMillis(Instant.now().toEpochMilli() - System.currentTimeMillis()));
        // Each run is a fresh process: no receivers are left from an earlier test's screens.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    /** Starts MainActivity as the launcher does; its start broadcast is delivered. */
    public ActivityController<MainActivity> launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class, intent).setup();
        // Idling delivers what onCreate posted, such as the start broadcast.
        idle();
        return controller;
    }

    /** Creates the service once, starts it for each startService the app made, as Android does. */
    public void startServices() throws InterruptedException {
        Intent started;
        // Loops because each startService call is recorded on its own: every call removes one
        // start and gives null when none are left.
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService())
                != null) {
            if (service == null) {
                service = Robolectric.buildService(BackgroundCamera_.class, started).create().get();
                // The first PING and rate tick go out at once: let them, then tick by hand.
                takeOver("mTimer");
                takeOver("mRateTimer");
            }
            service.onStartCommand(started, 0, 1);
        }
        idle();
    }

    /** Android calls surfaceCreated on each preview surface the service adds to the window. */
    public void createSurfaces() {
        // The shadow of the service's window manager lists the views the service added, among them
        // its preview SurfaceViews.
        ShadowWindowManagerImpl windowManager =
                Shadow.extract(service.getSystemService(Context.WINDOW_SERVICE));
        for (View view : windowManager.getViews()) {
            if (view instanceof SurfaceView && !createdSurfaces.contains(view)) {
                createdSurfaces.add(view);
                ShadowSurfaceView.FakeSurfaceHolder holder =
                        ((ShadowSurfaceView) Shadow.extract(view)).getFakeSurfaceHolder();
                // Walks a copy of the callback list, so callbacks added or removed during
                // surfaceCreated don't disturb the walk.
                for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
                    callback.surfaceCreated(holder);
                }
            }
        }
    }

    public Camera camera() {
        // Reads the service's private mCamera field, which is null whenever no camera is open.
        return ReflectionHelpers.getField(service, "mCamera");
    }

    /** Hands the open camera's preview callback the same NV21 frame count times. */
    public void frames(byte[] frame, int count) {
        for (int i = 0; i < count; i++) {
            shadowOf(camera()).invokePreviewCallback(frame);
        }
        idle();
    }

    /** A calibration run: the preview starts, frames come in, then its 60 s and 1 s pass. */
    public void calibrate(byte[] frame, int count) {
        // Surfaces come first so the preview starts, then 300 ms for it to begin, then the frames,
        // then 61 s to cover the 60 s window and the 1 s after it; the last createSurfaces picks
        // up surfaces added when calibration ends.
        createSurfaces();
        idleFor(Duration.ofMillis(300));
        frames(frame, count);
        idleFor(Duration.ofSeconds(61));
        createSurfaces();
    }

    /** Stored thresholds, a launch and a press of capture: the camera counts at once. */
    public ActivityController<MainActivity> startCounting(int luminosity, int warning, int danger)
            throws InterruptedException {
        new CalibrationDatabase(RuntimeEnvironment.getApplication())
                .saveThresholds(luminosity, warning, danger);
        ActivityController<MainActivity> controller = launch();
        startServices();
        controller.get().findViewById(R.id.button_capture).performClick();
        idle();
        createSurfaces();
        return controller;
    }

    /** An NV21 frame of one grey level, neutral in colour. */
    public static byte[] frame(int level) {
        // NV21 is a full-size luma plane followed by a half-size interleaved chroma plane: 640*480
        // = 307200 luma bytes plus 153600 chroma, 460800 bytes in all.
        byte[] frame = new byte[WIDTH * HEIGHT * 3 / 2];
        Arrays.fill(frame, 0, WIDTH * HEIGHT, (byte) level);
        // Chroma 128 is the zero point, so the frame carries no colour.
        Arrays.fill(frame, WIDTH * HEIGHT, frame.length, (byte) 128);
        return frame;
    }

    /** A dark frame with a particle hit at (x, y): a peak of 200 on a 3x3 patch of 100. */
    public static byte[] spot(int x, int y) {
        byte[] frame = frame(0);
        // Only luma bytes change. For (320, 240) the patch covers x 319–321 and y 239–241, so x
        // and y must stay at least one pixel inside the frame.
        for (int j = y - 1; j <= y + 1; j++) {
            for (int i = x - 1; i <= x + 1; i++) {
                frame[j * WIDTH + i] = (byte) 100;
            }
        }
        frame[y * WIDTH + x] = (byte) 200;
        return frame;
    }

    /** The service's 10 s PING, as its timer sends it. */
    public void ping() {
        // Runs the timer task's body directly on the test thread, and idle then delivers what it
        // posted to the main looper.
        service.new task().run();
        idle();
    }

    /** Waits for the tasks a timer of the service has begun, then stops its thread. */
    private void takeOver(String timerField) throws InterruptedException {
        Timer timer = ReflectionHelpers.getField(service, timerField);
        CountDownLatch ran = new CountDownLatch(1);
        // A zero-delay task queued behind the ones already due; a Timer runs its tasks one at a
        // time on one thread, so once this one runs, those have run.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                ran.countDown();
            }
        }, 0);
        // Waits at most 10 s, then cancels so that no later ticks fire on the real clock.
        ran.await(10, TimeUnit.SECONDS);
        timer.cancel();
    }

    /** Pictures/RadiationCamera/RawData or /Processed. */
    public static File dir(String name) {
        return new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), "RadiationCamera/" + name);
    }

    /** Waits for the pictures that the app writes on AsyncTask's serial executor. */
    public static void awaitWrites() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // The serial executor runs tasks in the order they were submitted, so this countdown runs
        // after every write queued before it.
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        done.await(30, TimeUnit.SECONDS);
        // Delivers any main-thread results the writes posted.
        idle();
    }

    public static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    public static void idle() {
        // Runs every task already due on the paused main looper without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void idleFor(Duration duration) {
        // Moves the clock forward by duration and runs what falls due, which is how the service's
        // delayed steps are reached.
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }
}
