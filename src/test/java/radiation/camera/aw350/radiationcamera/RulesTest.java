/*
 * Unit checks of the rules under the screens: how Calibrator turns a brightness histogram into a
 * threshold, that CalibrationDatabase gives back the newest thresholds, and what PhysicsStuff
 * counts as a hit. The hit check also makes sure only a real hit writes pictures, two files per
 * hit.
 */
package radiation.camera.aw350.radiationcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules beneath the app: thresholds, their storage, and what counts as a hit. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    /**
     * Builds a 255-bin histogram from bin/count pairs; histogram(100, 20_000_000), for example,
     * puts twenty million samples in bin 100 and leaves the other bins at zero.
     */
    private static int[] histogram(int... binAndCount) {
        int[] data = new int[255];
        for (int i = 0; i < binAndCount.length; i += 2) {
            data[binAndCount[i]] = binAndCount[i + 1];
        }
        return data;
    }

    @Test
    public void calibratorGivesAtLeast25AndZeroForNaNOrNegativeSpread() {
        // Black samples give 25, the floor.
        assertEquals(25, new Calibrator(histogram(0, 20_000_000)).calibrate());
        assertEquals(100, new Calibrator(histogram(100, 20_000_000)).calibrate());
        // A bin of fewer than 10^7 samples still counts in the sum.
        assertEquals(40, new Calibrator(histogram(40, 9_000_000)).calibrate());
        // No samples at all: the mean is NaN.
        assertEquals(0, new Calibrator(histogram()).calibrate());
        // A negative count makes the spread negative, and the result is 0.
        assertEquals(0, new Calibrator(histogram(0, -10_000_000, 10, 20_000_000)).calibrate());
    }

    @Test
    public void calibrationDatabaseGivesBackTheNewestThresholds() {
        CalibrationDatabase db = new CalibrationDatabase(RuntimeEnvironment.getApplication());
        assertEquals(false, db.getCalibrationState());
        db.saveThresholds(30, 8, 14);
        // The second save must win over the first.
        db.saveThresholds(25, 4, 7);

        assertTrue(db.getCalibrationState());
        assertEquals(25, db.getLuminosityThreshold());
        assertEquals(4, db.getWarningThreshold());
        assertEquals(7, db.getDangerThreshold());
    }

    private static int analyze(byte[] frame) {
        // Threshold 25 at the Host frame size; the result reads as 0 for an empty frame, negative
        // for a rejected one and positive for a hit.
        return new PhysicsStuff(frame, Host.WIDTH, Host.HEIGHT, 25).analyze();
    }

    private static int savedFiles() {
        String[] raw = Host.dir("RawData").list();
        String[] processed = Host.dir("Processed").list();
        return (raw == null ? 0 : raw.length) + (processed == null ? 0 : processed.length);
    }

    @Test
    public void onlyAConcentratedSpotInsideTheFrameIsAHit() throws InterruptedException {
        assertEquals(0, analyze(Host.frame(0)));

        // A spot five pixels from the left edge is rejected, and so is a flat 10x10 patch at 100
        // with no peak.
        assertTrue(analyze(Host.spot(5, 240)) < 0);
        byte[] patch = Host.frame(0);
        for (int y = 200; y < 210; y++) {
            for (int x = 300; x < 310; x++) {
                patch[y * Host.WIDTH + x] = (byte) 100;
            }
        }
        assertTrue(analyze(patch) < 0);
        Host.awaitWrites();
        // Rejected frames write nothing at all.
        assertEquals(0, savedFiles());

        // A centred spot gives 9 and writes one raw and one processed picture.
        assertEquals(9, analyze(Host.spot(320, 240)));
        Host.awaitWrites();
        assertEquals(2, savedFiles());
    }
}
