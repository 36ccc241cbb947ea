/*
 * Starts the app as a runnable check rather than an assertion test. It launches MainActivity
 * through Host and starts the recorded service. It then prints the visible texts of the
 * instructions dialog and of the main screen, and saves a PNG of the main screen. NATIVE graphics
 * mode makes draw produce real pixels, which the screenshot depends on.
 */
package radiation.camera.aw350.radiationcamera;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start: opens the app in its host as the launcher does, with its service started, prints
 * the texts on screen and writes a screenshot of the main screen to target/main-screen.png.
 * Run it with: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Host host = new Host();
        MainActivity activity = host.launch().get();
        host.startServices();

        Dialog instructions = ShadowDialog.getLatestDialog();
        System.out.println("== Instructions dialog ==");
        print(instructions.getWindow().getDecorView());
        System.out.println("== Main screen ==");
        View screen = activity.getWindow().getDecorView();
        print(screen);

        // The decor view's laid-out width and height set the bitmap size, and drawing into a
        // Canvas over it renders the whole window.
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(),
                Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        // The path is relative to the working directory, so target/ must exist there.
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== Screenshot: target/main-screen.png ==");
    }

    /**
     * Walks the tree depth-first and prints non-empty texts in child order; a hidden view ends its
     * whole branch, because isShown is false when the view or any ancestor is not visible.
     */
    private static void print(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
