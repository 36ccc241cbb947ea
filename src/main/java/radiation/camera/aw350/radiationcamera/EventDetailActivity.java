/*
 * Builds the detail screen for one saved event. It reads the file name from the starting intent
 * and resolves it under Pictures/RadiationCamera/Processed in public storage. It then shows both
 * the name and the decoded image. All of this happens once in onCreate, so the screen shows the
 * file as it was when the activity was created.
 */
package radiation.camera.aw350.radiationcamera;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;

/**
 * Shows one event: its file name in Pictures/RadiationCamera/Processed, handed over as
 * Intent.EXTRA_TEXT by EventViewerActivity, and its processed image.
 */
public class EventDetailActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById calls below, or they would find no views.
        setContentView(R.layout.activity_event_detail);

        String name = getIntent().getStringExtra(Intent.EXTRA_TEXT);
        File file = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), "RadiationCamera/Processed/" + name);

        ((TextView) findViewById(R.id.event_detail_name)).setText(name);
        ((ImageView) findViewById(R.id.event_detail_image)).setImageBitmap(
                BitmapFactory.decodeFile(file.getPath()));
    }
}
