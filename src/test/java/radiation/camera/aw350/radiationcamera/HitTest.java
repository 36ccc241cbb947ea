/*
 * Tests one particle hit through counting, saving, notifying and display. startCounting with
 * stored thresholds opens the camera, one spot frame makes the hit, and awaitWrites lets the
 * pictures finish. ping and the rate task then push the counts to the screen. The files, their
 * sizes and the notification text are checked, and the main image is traced back to the file it
 * came from.
 */
package radiation.camera.aw350.radiationcamera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Particle hits are counted and saved, and the newest shows on the main screen. */
@RunWith(RobolectricTestRunner.class)
public class HitTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final Host host = new Host();

    @Test
    public void hitIsCountedSavedAndNotified() throws Exception {
        MainActivity activity = host.startCounting(25, 5, 10).get();
        host.frames(Host.spot(320, 240), 1);
        Host.awaitWrites();
        // Host stopped the rate timer, so its task is run by hand here; after this one hit the
        // screen must show 9 per minute in rgb(255, 140, 0).
        host.service.new rate_task().run();
        host.ping();

        assertEquals(app.getString(R.string.main_candidates_text) + 1,
                Host.text(activity, R.id.event_text));
        TextView rate = (TextView) activity.findViewById(R.id.rate_text);
        assertEquals(app.getString(R.string.main_previous_text) + " 9 "
                + app.getString(R.string.main_count_per_min), rate.getText().toString());
        assertEquals(Color.rgb(255, 140, 0), rate.getCurrentTextColor());

        // Raw and processed folders must hold the same single name; the processed copy is 800x800,
        // while the raw one keeps the 640-wide frame.
        String[] raw = Host.dir("RawData").list();
        assertArrayEquals(raw, Host.dir("Processed").list());
        Bitmap processed = BitmapFactory.decodeFile(new File(Host.dir("Processed"), raw[0]).getPath());
        assertEquals(800, processed.getWidth());
        assertEquals(800, processed.getHeight());
        assertEquals(Host.WIDTH, BitmapFactory.decodeFile(
                new File(Host.dir("RawData"), raw[0]).getPath()).getWidth());

        NotificationManager notes = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification note = shadowOf(notes).getAllNotifications().get(0);
        assertEquals("1 " + app.getString(R.string.main_notification_text),
                shadowOf(note).getContentText().toString());
    }

    @Test
    public void newestHitShowsOnTheMainScreen() throws Exception {
        MainActivity activity = host.startCounting(25, 5, 10).get();
        host.frames(Host.spot(320, 240), 1);
        Host.awaitWrites();
        // At this point the one hit's file is the only entry in Processed.
        File newest = Host.dir("Processed").listFiles()[0];
        File older = new File(Host.dir("Processed"), "IMG_older.jpg");
        Files.copy(newest.toPath(), older.toPath());
        // The copy is an hour older, so the screen must choose the newest file by modification
        // time, whatever order the files are listed in.
        older.setLastModified(newest.lastModified() - 3600_000);

        host.ping();
        assertEquals(newest.getPath(), shownPath(activity));

        // After stop the image must stay and still be the newest file.
        shadowOf(activity).clickMenuItem(R.id.action_stop);
        Host.idle();
        assertEquals(newest.getPath(), shownPath(activity));
    }

    /**
     * The ImageView holds a scaled bitmap. Its shadow leads to the bitmap it was scaled from, and
     * that shadow holds the path that was decoded.
     */
    private static String shownPath(MainActivity activity) {
        ImageView image = (ImageView) activity.findViewById(R.id.imageView1);
        Bitmap scaled = ((BitmapDrawable) image.getDrawable()).getBitmap();
        return shadowOf(shadowOf(scaled).getCreatedFromBitmap()).getCreatedFromPath();
    }
}
