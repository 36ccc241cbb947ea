/*
 * Drives MainActivity and its BackgroundCamera_ service through the Host, from the press of
 * capture to counting. It covers first-run calibration on dark or lit frames, stop, resume,
 * recalibrate, quit, and a start with stored thresholds. The usual order is: press capture, let
 * the service start and open the camera, feed frames, then ping so the service pushes its status
 * to the screen before the texts are read. CalibrationDatabase is read afterwards to see what
 * calibration stored, with -1 meaning nothing saved.
 */
package radiation.camera.aw350.radiationcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.hardware.Camera;
import android.view.View;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

/** Calibration and the data-taking controls. */
@RunWith(RobolectricTestRunner.class)
public class DataTakingTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final Host host = new Host();

    /**
     * The pending text is checked before idling, because idling lets the service answer and
     * replace it.
     */
    private ActivityController<MainActivity> pressCapture() throws InterruptedException {
        ActivityController<MainActivity> controller = host.launch();
        host.startServices();
        controller.get().findViewById(R.id.button_capture).performClick();
        assertEquals(app.getString(R.string.main_pending_text),
                Host.text(controller.get(), R.id.info_text));
        Host.idle();
        return controller;
    }

    /**
     * The light text is the resource string followed directly by the number, so threshold 25 shows
     * as the resource text then "25".
     */
    private String luminosity(int threshold) {
        return app.getString(R.string.main_luminosity_text) + threshold;
    }

    @Test
    public void firstCaptureCalibratesOnDarkFramesThenCounts() throws InterruptedException {
        MainActivity activity = pressCapture().get();
        host.ping();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progress_bar).getVisibility());
        assertEquals(app.getString(R.string.main_calibration_text),
                Host.text(activity, R.id.info_text));

        // Forty black frames give a luminosity threshold of 25, the floor that RulesTest shows the
        // Calibrator keeps, with warning 4 and danger 7 stored alongside.
        host.calibrate(Host.frame(0), 40);
        CalibrationDatabase db = new CalibrationDatabase(app);
        assertEquals(25, db.getLuminosityThreshold());
        assertEquals(4, db.getWarningThreshold());
        assertEquals(7, db.getDangerThreshold());

        // A second ping is needed: the first one reported calibration in progress, and this one
        // carries the stored threshold.
        host.ping();
        assertEquals(luminosity(25), Host.text(activity, R.id.light_text));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.sample_text).getVisibility());
    }

    @Test
    public void calibrationInLightWarnsAndStops() throws InterruptedException {
        ActivityController<MainActivity> controller = pressCapture();
        // The screen turns, then goes to the background and back: one warning all the same.
        controller.recreate().pause().stop().start().resume();
        MainActivity activity = controller.get();
        // Frames at level 255 are fully lit, so calibration must fail instead of storing a
        // threshold.
        host.calibrate(Host.frame(255), 40);
        host.ping();

        // Exactly one toast is shown even though the activity was recreated and restarted, so the
        // screen instances alive since then must not each add their own warning.
        assertEquals(1, ShadowToast.shownToastCount());

        assertEquals(app.getString(R.string.main_light_warning), Host.text(activity, R.id.light_text));
        assertEquals(app.getString(R.string.main_calibration_failed),
                ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.button_capture).getVisibility());
        // The last broadcast sent must be the stop request to the service; its action travels as
        // an int extra, read with default 0.
        Intent stop = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals(BackgroundCamera.INCOMMING, stop.getAction());
        assertEquals(BackgroundCamera.INCOMMING_ACTION_STOP, stop.getIntExtra("action", 0));
        // -1 is what the database gives when no thresholds are saved, so the failed run stored
        // nothing.
        assertEquals(-1, new CalibrationDatabase(app).getLuminosityThreshold());
    }

    @Test
    public void stopReleasesTheCameraAndResumeCountsWithoutCalibrating() throws InterruptedException {
        // startCounting saves 25/4/7 first, so capture skips calibration and the camera opens at
        // once.
        MainActivity activity = host.startCounting(25, 4, 7).get();
        Camera running = host.camera();

        shadowOf(activity).clickMenuItem(R.id.action_stop);
        Host.idle();
        assertEquals(app.getString(R.string.main_stopped_text), Host.text(activity, R.id.timing_text));
        // The camera is held from before the stop, because host.camera() reads null once the
        // service has let it go.
        assertTrue(shadowOf(running).isReleased());
        assertNull(host.camera());

        // Resume uses the stored thresholds: one hit frame counts with no calibration run, and the
        // progress bar stays gone.
        shadowOf(activity).clickMenuItem(R.id.action_resume);
        Host.idle();
        // The service adds a preview surface after resume, and createSurfaces fires callbacks only
        // on surfaces it has not seen before.
        host.createSurfaces();
        host.frames(Host.spot(320, 240), 1);
        host.ping();
        assertEquals(app.getString(R.string.main_candidates_text) + 1,
                Host.text(activity, R.id.event_text));
        assertEquals(View.GONE, activity.findViewById(R.id.progress_bar).getVisibility());
        // The hit's pictures are written in the background, and waiting here keeps those writes
        // inside this test.
        Host.awaitWrites();
    }

    @Test
    public void stopWhileCalibratingCancelsTheCalibration() throws InterruptedException {
        MainActivity activity = pressCapture().get();
        host.createSurfaces();
        // 300 ms lets the preview start before the frames come in, the same step calibrate()
        // takes.
        Host.idleFor(Duration.ofMillis(300));
        host.frames(Host.frame(0), 40);

        shadowOf(activity).clickMenuItem(R.id.action_stop);
        // 61 s is past the 60 s calibration window, so a run still alive would have stored a
        // threshold by now.
        Host.idleFor(Duration.ofSeconds(61));
        assertEquals(-1, new CalibrationDatabase(app).getLuminosityThreshold());
        assertNull(host.camera());
    }

    @Test
    public void noFreeCameraLeavesTheServiceUp() throws InterruptedException {
        // With no camera info registered no camera can be opened, yet the service must still
        // answer the stop.
        ShadowCamera.clearCameraInfo();
        MainActivity activity = host.startCounting(25, 4, 7).get();
        assertNull(host.camera());

        shadowOf(activity).clickMenuItem(R.id.action_stop);
        Host.idle();
        assertEquals(app.getString(R.string.main_stopped_text), Host.text(activity, R.id.timing_text));
    }

    @Test
    public void recalibrateStoresAndShowsNewThresholds() throws InterruptedException {
        // Stored thresholds 40/10/20 start counting; recalibrating on black frames must replace
        // them with 25.
        MainActivity activity = host.startCounting(40, 10, 20).get();

        shadowOf(activity).clickMenuItem(R.id.action_recalibrate);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progress_bar).getVisibility());
        Host.idle();
        host.calibrate(Host.frame(0), 40);
        host.ping();

        assertEquals(25, new CalibrationDatabase(app).getLuminosityThreshold());
        assertEquals(luminosity(25), Host.text(activity, R.id.light_text));
    }

    @Test
    public void quitStopsDataTakingAndClosesTheScreen() throws InterruptedException {
        MainActivity activity = host.startCounting(25, 4, 7).get();
        Camera running = host.camera();

        shadowOf(activity).clickMenuItem(R.id.action_quit);
        Host.idle();
        assertTrue(activity.isFinishing());
        assertTrue(shadowOf(running).isReleased());
    }

    @Test
    public void storedThresholdsLetCaptureCountAtOnce() throws InterruptedException {
        MainActivity activity = host.startCounting(40, 10, 20).get();

        // The screen shows the stored 40, which proves that no calibration ran before counting.
        host.frames(Host.spot(320, 240), 1);
        host.ping();
        assertEquals(luminosity(40), Host.text(activity, R.id.light_text));
        assertEquals(app.getString(R.string.main_candidates_text) + 1,
                Host.text(activity, R.id.event_text));
        assertEquals(View.GONE, activity.findViewById(R.id.progress_bar).getVisibility());
        Host.awaitWrites();
    }
}
