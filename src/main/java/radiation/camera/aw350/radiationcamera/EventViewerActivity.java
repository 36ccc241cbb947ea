package radiation.camera.aw350.radiationcamera;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

public class EventViewerActivity extends AppCompatActivity {

    private static final String TAG = "DarkLog/EventViewer";

    private ImageView imageView;
    private boolean openingDetail;  // the detail page comes back to this list

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event_viewer);


        //  add the toolbar with name and options
        Toolbar toolbar = (Toolbar) findViewById(R.id.event_toolbar);
        setSupportActionBar(toolbar);

        setupFileList();
    }

    private void setupFileList() {
        // create the folder name.
        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "RadiationCamera/Processed");

        // if we can't write to where it needs to go exit.
        if (mediaStorageDir.exists() || mediaStorageDir.mkdirs()) {
            File[] files = mediaStorageDir.listFiles();

            // newest files first
            Arrays.sort(files, new Comparator<File>()  {
                public int compare(File f1, File f2)     {
                    // Descending by modification time, so the newest appears first. Long.compareTo
                    // avoids the overflow that subtracting two millisecond stamps into an int
                    // could cause.
                    return Long.valueOf(f2.lastModified()).compareTo(f1.lastModified());
                }
            });

            ArrayList<String> filenames = new ArrayList<>();

            for (File file : files) {
                filenames.add(file.getName());
            }

            ListView listview = (ListView)findViewById(R.id.listview_events);
            CustomListAdapter adapter=new CustomListAdapter(this, filenames, mediaStorageDir.toString());
            listview.setAdapter(adapter);

            listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                    // open the detail page for the selected event
                    final Context context = view.getContext();
                    // Only the bare file name is sent to the detail page, not the folder path.
                    String message = adapterView.getAdapter().getItem(i).toString();

                    Intent eventDetailIntent = new Intent(context, EventDetailActivity.class);
                    eventDetailIntent.putExtra(Intent.EXTRA_TEXT, message);
                    openingDetail = true;
                    startActivity(eventDetailIntent);
                }
            });
        }
    }

    /**
     * Finds the MediaStore _ID whose DATA column equals the full path, then fetches a MICRO_KIND
     * thumbnail. Only files the media scanner has indexed can match. Returns null when there is no
     * match, and exceptions reach the caller.
     */
    public static Bitmap getThumbnail(ContentResolver cr, String path) throws Exception {
        Bitmap b = null;

        Cursor ca = cr.query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{ MediaStore.Images.Media._ID },
                MediaStore.Images.Media.DATA + "=?",
                new String[]{ path }, null);

        if (ca != null && ca.moveToFirst()) {
            int id = ca.getInt(ca.getColumnIndex(MediaStore.Images.Media._ID));
            // Only the id is needed, so the cursor is closed before the thumbnail fetch.
            ca.close();

            b = MediaStore.Images.Thumbnails.getThumbnail(
                    cr,
                    id,
                    MediaStore.Images.Thumbnails.MICRO_KIND,
                    null);

        } else {
            ca.close();
            b = null; // no match
        }
        return b;
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.event_viewer, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean return_cue;
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        switch (item.getItemId()) {
            // The argument is a window in seconds: 60, 600, 3600, 43200 and 86400 for the five
            // menu choices.
            case R.id.action_delete_1min:
                deleteFiles(60);
                return_cue = true;
                break;
            case R.id.action_delete_10min:
                deleteFiles(60*10);
                return_cue = true;
                break;
            case R.id.action_delete_1hour:
                deleteFiles(60*60);
                return_cue = true;
                break;
            case R.id.action_delete_12hour:
                deleteFiles(60*60*12);
                return_cue = true;
                break;
            case R.id.action_delete_24hour:
                deleteFiles(60*60 * 24);
                return_cue = true;
                break;
            default:
                return_cue = super.onOptionsItemSelected(item);
                break;
        }

        return return_cue;
    }

    // delete all the files that were recorded within the last time_in_s seconds.
    private void deleteFiles(int time_in_s) {
        // create the folder name
        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "RadiationCamera/Processed");

        File[] files = mediaStorageDir.listFiles();

        Arrays.sort(files, new Comparator<File>()  {
            public int compare(File f1, File f2)     {
                return Long.valueOf(f2.lastModified()).compareTo(f1.lastModified());
            }
        });

        ArrayList<String> filenames_to_delete = new ArrayList<>();
        // convert the time into milliseconds
        long deleteTime = System.currentTimeMillis() - time_in_s*1000;

        for (File file : files) {
            // now go ahead and delete all the files later than this time.
            if (file.lastModified() > deleteTime) {
                filenames_to_delete.add(file.getName());
            }
        }

        ArrayList<String> deleted_paths = new ArrayList<>();
        for (int i = 0; i < filenames_to_delete.size(); i++) {
            String file = filenames_to_delete.get(i);
            // This method deletes from processed AND raw data
            deleteSingleFile(file);
            deleted_paths.add(mediaStorageDir + "/" + file);
            deleted_paths.add(mediaStorageDir.getParent() + "/RawData/" + file);
        }

        // ask the media scanner to rescan the deleted files, so it drops them
        MediaScannerConnection.scanFile(getApplicationContext(),
                deleted_paths.toArray(new String[0]), null, null);

        //finally update the event listview to stop confusion.
        setupFileList();
    }


    private void deleteSingleFile(String file) {
        // base path of the stored detector data
        String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/RadiationCamera";

        // Delete a single file from the processed data.
        File file_processed = new File( path + "/Processed/" + file);
        file_processed.delete();

        // delete the raw data too!
        File file_raw = new File( path + "/RawData/" + file);
        file_raw.delete();


    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        onStop();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        Intent returnIntent = new Intent();
        // The caller always receives RESULT_CANCELED with an empty intent, whatever happened here.
        setResult(RESULT_CANCELED, returnIntent);

        // Leaving the list ends it, but the detail page returns to it.
        if (!openingDetail) {
            finish();
        }
        openingDetail = false;
    }


    /**
     * This is an inner class so its delete button can call deleteSingleFile and setupFileList on
     * the activity.
     */
    public class CustomListAdapter extends ArrayAdapter<String>{

        private final Activity context;
        private final ArrayList<String> itemname;
        private final String base_path;

        public CustomListAdapter(Activity context, ArrayList<String> itemname, String base_path) {
            // Passing the list to the superclass makes getItem return the file name, which the
            // click listener forwards.
            super(context, R.layout.activity_event_viewer, itemname);

            this.context=context;
            this.itemname=itemname;
            this.base_path=base_path;
        }

        public View getView(final int position,View view,ViewGroup parent) {
            LayoutInflater inflater=context.getLayoutInflater();
            View rowView= inflater.inflate(R.layout.event_viewer_item, null,true);

            TextView txtTitle = (TextView) rowView.findViewById(R.id.list_item_event_textview);
            ImageView imageView = (ImageView) rowView.findViewById(R.id.icon);
            Button deleteButton = (Button) rowView.findViewById(R.id.button_d_thing);

        // write to the delete button
        deleteButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v) {
                // The position is captured when the row is built. After a delete, setupFileList
                // installs a fresh adapter, so the old positions are never read again.
                deleteSingleFile(itemname.get(position));
                // Now refresh the list to update the viewer
                setupFileList();
            }
        });

        txtTitle.setText(itemname.get(position));

            try {
                // This path must match the stored DATA value exactly, or the lookup finds nothing.
                // No thumbnail, or any exception, falls back to the launcher icon.
                Bitmap thumb = getThumbnail(getContentResolver(), base_path + "/" + itemname.get(position));
                imageView.setImageBitmap(thumb);
                if (thumb == null) {
                    imageView.setImageResource(R.mipmap.ic_launcher);
                }
            } catch(Exception e) {
                imageView.setImageResource(R.mipmap.ic_launcher);
            }
            return rowView;
        };
    }
}
