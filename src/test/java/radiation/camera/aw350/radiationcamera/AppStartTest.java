/*
 * Robolectric tests of the two ways the app comes up: a launcher start of MainActivity and a boot
 * broadcast. Each test builds a Host, which supplies the back camera, the clock and the service
 * start. The first test checks the instructions dialog, the screen texts and the storage folders.
 * Both tests check that the service is started.
 */
package radiation.camera.aw350.radiationcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The app opens, and the service starts with the app or on boot. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void openingTheAppShowsInstructionsAndStartsTheService() {
        // launch() also idles the main looper, so the dialog and the recorded service start are
        // already there when the asserts run.
        MainActivity activity = new Host().launch().get();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.instructions),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals(app.getString(R.string.main_start_info), Host.text(activity, R.id.info_text));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.button_capture).getVisibility());
        assertTrue(Host.dir("RawData").isDirectory());
        assertTrue(Host.dir("Processed").isDirectory());
        // getNextStartedService only reads the recorded start intent and does not run the service;
        // the class it names must be BackgroundCamera_.
        assertEquals(BackgroundCamera_.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void bootStartsTheService() throws InterruptedException {
        Host host = new Host();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Idling delivers the broadcast to whatever boot receiver the app registers, so that
        // receiver's startService call gets recorded.
        Host.idle();

        // startServices turns the recorded start into a created service, so a null service would
        // mean the boot broadcast started nothing.
        host.startServices();
        assertNotNull(host.service);
    }
}
