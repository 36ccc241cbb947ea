/*
 * Tests the event list and the detail screen over real files written to Pictures/RadiationCamera.
 * event() puts a JPEG of a chosen age into both Processed and RawData. The list is opened from the
 * main menu or from the hit notification, and started() turns each recorded activity start into a
 * built activity, as Android would. The checks cover order by age, deleting one event or the
 * recent ones, and the name and image on the detail page.
 */
package radiation.camera.aw350.radiationcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The event list, its deletions and an event's detail page. */
@RunWith(RobolectricTestRunner.class)
public class EventViewerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final Host host = new Host();

    /** A saved event: its processed image and raw twin, made ageMillis before now. */
    private static void event(String name, long ageMillis) throws IOException {
        // Both folders get the same name, because a delete must remove the pair, and saved()
        // checks both.
        for (String dir : new String[] {"Processed", "RawData"}) {
            Host.dir(dir).mkdirs();
            File file = new File(Host.dir(dir), name);
            try (FileOutputStream out = new FileOutputStream(file)) {
                Bitmap.createBitmap(80, 80, Bitmap.Config.ARGB_8888)
                        .compress(Bitmap.CompressFormat.JPEG, 100, out);
            }
            // The backdated modification time is what the list order and the 10-minute delete go
            // by; 3600_000 ms, for example, makes the file one hour old.
            file.setLastModified(System.currentTimeMillis() - ageMillis);
        }
    }

    /** Builds the activity that main started, as Android would. */
    private static <T extends android.app.Activity> ActivityController<T> started(
            android.app.Activity main, Class<T> type) {
        // Each call takes one recorded start, and the class check fails if main started anything
        // else.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** Opens the list from the main screen's Viewer menu. */
    private ActivityController<EventViewerActivity> openViewer() {
        MainActivity main = host.launch().get();
        shadowOf(main).clickMenuItem(R.id.action_viewer);
        return started(main, EventViewerActivity.class);
    }

    private static ListView list(EventViewerActivity viewer) {
        return (ListView) viewer.findViewById(R.id.listview_events);
    }

    /**
     * True if either twin is left, so a delete only passes when both files are gone.
     */
    private static boolean saved(String name) {
        return new File(Host.dir("Processed"), name).exists()
                || new File(Host.dir("RawData"), name).exists();
    }

    @Test
    public void notificationAndMenuOpenTheListNewestFirst() throws Exception {
        // The event is an hour old, so the new hit written below is newer and must come first.
        event("IMG_old.jpg", 3600_000);
        ActivityController<MainActivity> main = host.startCounting(25, 5, 10);
        host.frames(Host.spot(320, 240), 1);
        Host.awaitWrites();

        NotificationManager notes = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Sending the notification's PendingIntent records an activity start that MainActivity
        // then receives as a new intent.
        shadowOf(notes).getAllNotifications().get(0).contentIntent.send();
        // Android hands the tap to the singleTop activity on top: pause, new intent, resume.
        main.pause().newIntent(shadowOf(app).getNextStartedActivity()).resume();
        ListView events = list(started(main.get(), EventViewerActivity.class).get());
        assertEquals(2, events.getAdapter().getCount());
        // Only the IMG_2 prefix of the new hit's name is checked, because the rest of the name
        // varies from run to run.
        assertTrue(((String) events.getAdapter().getItem(0)).startsWith("IMG_2"));
        assertEquals("IMG_old.jpg", events.getAdapter().getItem(1));
        // The row's icon must be the launcher mipmap bitmap, not the event's own image.
        ImageView icon = (ImageView) events.getAdapter().getView(1, null, events).findViewById(R.id.icon);
        assertEquals(R.mipmap.ic_launcher,
                shadowOf(((BitmapDrawable) icon.getDrawable()).getBitmap()).getCreatedFromResId());

        // The menu path must also start the viewer, after the notification path has used up its
        // own start.
        shadowOf(main.get()).clickMenuItem(R.id.action_viewer);
        assertNotNull(started(main.get(), EventViewerActivity.class));
    }

    @Test
    public void deleteButtonRemovesOneEventAndRefreshes() throws Exception {
        event("IMG_a.jpg", 1000);
        event("IMG_b.jpg", 2000);
        EventViewerActivity viewer = openViewer().get();

        // Row 0 is the newest, IMG_a at 1 s old; its delete button removes only that pair, and the
        // adapter drops to 1 row.
        list(viewer).getAdapter().getView(0, null, list(viewer))
                .findViewById(R.id.button_d_thing).performClick();
        assertFalse(saved("IMG_a.jpg"));
        assertTrue(saved("IMG_b.jpg"));
        assertEquals(1, list(viewer).getAdapter().getCount());
    }

    @Test
    public void deleteRecentRemovesOnlyEventsInsideTheWindow() throws Exception {
        // Ages of 30 s and 9 min fall inside the 10-minute window and 11 min falls outside it, so
        // exactly one event is left.
        event("IMG_30s.jpg", 30_000);
        event("IMG_9min.jpg", 9 * 60_000);
        event("IMG_11min.jpg", 11 * 60_000);
        EventViewerActivity viewer = openViewer().get();

        shadowOf(viewer).clickMenuItem(R.id.action_delete_10min);
        assertFalse(saved("IMG_30s.jpg"));
        assertFalse(saved("IMG_9min.jpg"));
        assertTrue(saved("IMG_11min.jpg"));
        ListAdapter events = list(viewer).getAdapter();
        assertEquals(1, events.getCount());
    }

    @Test
    public void tappingARowShowsTheEventDetail() throws Exception {
        event("IMG_a.jpg", 1000);
        ActivityController<EventViewerActivity> controller = openViewer();
        EventViewerActivity viewer = controller.get();

        // A click at position 0 is what a row tap sends; the viewer then records a start of the
        // detail activity that carries the name.
        list(viewer).performItemClick(list(viewer).getAdapter().getView(0, null, list(viewer)), 0, 0);
        EventDetailActivity detail = started(viewer, EventDetailActivity.class).get();
        // The list stops under the detail page and is still there when Back returns to it.
        controller.pause().stop();
        assertFalse(viewer.isFinishing());
        assertEquals("IMG_a.jpg", Host.text(detail, R.id.event_detail_name));
        ImageView image = (ImageView) detail.findViewById(R.id.event_detail_image);
        // The shown bitmap's source path proves that the detail page decoded the Processed copy of
        // the file.
        assertEquals(new File(Host.dir("Processed"), "IMG_a.jpg").getPath(), shadowOf(
                ((BitmapDrawable) image.getDrawable()).getBitmap()).getCreatedFromPath());
    }
}
