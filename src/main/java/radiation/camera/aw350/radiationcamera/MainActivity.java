/*
 * Main screen of a camera event-counting app. It drives a background capture component through the
 * inherited execute call and redraws itself from three local broadcasts. PING carries the
 * component's state and picks which view method (start, calibration, pending, running, stopped)
 * rebuilds the layout. NEW_DATA updates the counters and raises a notification when the total
 * grows, and END_CALIBRATE stores the luminosity, warning and danger thresholds. The capture
 * button and menu send run, stop and calibrate actions, and a tapped notification reopens the
 * activity with a flag that opens the event viewer on resume.
 */
package radiation.camera.aw350.radiationcamera;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.NotificationCompat;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.Display;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Timer;

public class MainActivity extends ServiceConnectionActivity {

    private final static String TAG = MainActivity.class.getSimpleName();

    /**
     * Set while the calibration progress bar and its 60 s countdown are active, so calibrationView
     * does not start a second countdown.
     */
    private boolean mProgressBarShowing;
    /**
     * Running total of event candidates, the first field of NEW_DATA. Only the receiver raises it,
     * and each rise issues a notification.
     */
    private int mEventCount;
    /**
     * Third field of both NEW_DATA and PING. It is shown as the previous rate and coloured by the
     * thresholds.
     */
    private int mNewEventCount;
    /**
     * Second field of NEW_DATA. It is shown as the current count and coloured by the same
     * thresholds.
     */
    private int mCount;
    private boolean mRunningFlag;
    private boolean mPausedFlag;
    /**
     * Elapsed run time, kept as the text of the PING duration field and shown with " s" appended.
     */
    private String mDuration;
    /**
     * Luminosity, warning and danger thresholds come from END_CALIBRATE in that field order.
     * Warning and danger start at 0 in onCreate.
     */
    private int mLuminosityThreshold;
    private int mDangerThreshold;
    private int mWarningThreshold;
    private double mPixelThreshold;
    private int mSampleCount;
    private int mSampleInterval;
    private Timer mTimer;

    /**
     * Static, so each new instance's onCreate replaces these receivers. They are registered in
     * onStart and removed in onDestroy.
     */
    private static BroadcastReceiver mUIReceiver;
    private static BroadcastReceiver mPingReceiver;
    private static BroadcastReceiver mCEReceiver;

    private void issueNotification() {
        // Pluralises by appending "s" when the total is above one. A total of 1 keeps the bare
        // string; 3 gets the suffix.
        String noteText = mEventCount + " " + getString(R.string.main_notification_text);
        if (mEventCount > 1) {noteText += "s";}
        NotificationCompat.Builder mBuilder =
                (NotificationCompat.Builder) new NotificationCompat.Builder(this)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setContentTitle(getString(R.string.main_notification_title))
                        .setContentText(noteText)
                        .setAutoCancel(true)
                        .setDefaults(Notification.DEFAULT_SOUND)
                        .setPriority(NotificationCompat.PRIORITY_MAX);
        // With a fixed id, each new notification replaces the previous one instead of stacking.
        int mNotificationId = 48;
        NotificationManager mNotifyMgr =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Notification note = mBuilder.build();
        Intent notificationIntent = new Intent(this, MainActivity.class);
        // onResume reads this extra and opens the event viewer once the notification is tapped.
        notificationIntent.putExtra("launch_viewer", 1);
        note.contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
        mNotifyMgr.notify(mNotificationId, note);
    }

    /**
     * Each of these view methods sets the visibility and texts of the elements one state needs.
     * The PING receiver picks among them, so the screen reflects whichever ran last.
     */
    private void startView() {
        showStartScreen();
        hideEventInfo();
        hideProgressBar();
    }

    private void calibrationView() {
        // Repeated calibration pings within the countdown would otherwise each start another timer
        // on the same bar.
        if (!mProgressBarShowing) {showProgressBar();}
        hideStartScreen();
        hideEventInfo();
        startCalibrationView();
        findViewById(R.id.button_capture).setVisibility(View.GONE);
        hideBottomPart();
    }

    /**
     * Shown between a capture press and the first running ping: the latest image and a waiting
     * message, with the counters hidden.
     */
    private void pendingView() {
        findViewById(R.id.button_capture).setVisibility(View.GONE);
        hideProgressBar();
        endCalibrationView();
        hideStartScreen();
        showImage();
        hideBottomPart();
        findViewById(R.id.info_text).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.info_text)).setText(
                getString(R.string.main_pending_text));
    }

    /**
     * Runs on every running PING, so the image, counters and bottom texts refresh each time one
     * arrives.
     */
    private void runningView() {
        findViewById(R.id.button_capture).setVisibility(View.GONE);
        endCalibrationView();
        hideStartScreen();
        showImage();
        hideProgressBar();
        showEventInfo();
        updateAndShowBottomPart();
    }

    private void stoppedView() {
        hideStartScreen();
        hideEventInfo();
        hideProgressBar();
        showImage();
        findViewById(R.id.button_capture).setVisibility(View.VISIBLE);
        // updateAndShowBottomPart writes the duration into timing_text, so the stopped text has to
        // be set after it.
        updateAndShowBottomPart();
        ((TextView) findViewById(R.id.timing_text)).setText(getString(R.string.main_stopped_text));
    }

    private void hideProgressBar() {
        final ProgressBar pb = ((ProgressBar) findViewById(R.id.progress_bar));
        pb.setVisibility(View.GONE);
        mProgressBarShowing = false;
    }

    private void showProgressBar() {
        final ProgressBar pb = ((ProgressBar) findViewById(R.id.progress_bar));
        pb.setVisibility(View.VISIBLE);
        mProgressBarShowing = true;
        // Progress starts at 20 and adds one per elapsed second. At 30000 ms left, (60000 - 30000)
        // / 1000 = 30 gives 50.
        new CountDownTimer(60000, 1000) {
            public void onTick(long millisUntilFinished) {
                long progress = (60000 - millisUntilFinished) / 1000;
                progress = Math.min(100, 20 + progress);
                pb.setProgress((int) progress);
            }
            public void onFinish() {
                mProgressBarShowing = false;
            }
        }.start();
        pb.setVisibility(View.VISIBLE);
    }

    /**
     * Reads mDuration, mLuminosityThreshold and mEventCount as they stand. The receivers only
     * change fields, so these texts change at the next view update.
     */
    private void updateAndShowBottomPart() {
        findViewById(R.id.timing_text).setVisibility(View.VISIBLE);
        findViewById(R.id.light_text).setVisibility(View.VISIBLE);
        findViewById(R.id.event_text).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.timing_text)).setText(getString(R.string.main_timing_text)
                + mDuration + " s");
        ((TextView) findViewById(R.id.light_text)).setText(getString(
                R.string.main_luminosity_text) + mLuminosityThreshold);
        String e_text = getString(R.string.main_candidates_text);
        e_text += mEventCount;
        ((TextView) findViewById(R.id.event_text)).setText(e_text);
    }

    private void hideBottomPart() {
        // INVISIBLE rather than GONE keeps the space of these lines in the layout.
        findViewById(R.id.timing_text).setVisibility(View.INVISIBLE);
        findViewById(R.id.light_text).setVisibility(View.INVISIBLE);
        findViewById(R.id.event_text).setVisibility(View.INVISIBLE);
    }

    private void showStartScreen() {
        findViewById(R.id.info_text).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.info_text)).setText(getString(R.string.main_start_info));
    }

    private void hideStartScreen() {
        // Also blanks light_text, which endCalibrationView and updateAndShowBottomPart fill again
        // later.
        findViewById(R.id.info_text).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.light_text)).setText("");
    }

    private void startCalibrationView() {
        findViewById(R.id.button_capture).setVisibility(View.GONE);
        findViewById(R.id.info_text).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.info_text)).setText(
                getString(R.string.main_calibration_text));
    }

    private void endCalibrationView() {
        ((TextView) findViewById(R.id.light_text)).setText(
                getString(R.string.main_luminosity_text) + mLuminosityThreshold);
        findViewById(R.id.info_text).setVisibility(View.GONE);
    }

    private void showImage() {
        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), "RadiationCamera/Processed");
        File[] files = mediaStorageDir.listFiles();
        // Any exception leaves the current image in place, for example listFiles returning null
        // for a missing folder or a file that does not decode.
        try {
            if (files.length > 0) {
                // newest first
                Arrays.sort(files, new Comparator<File>() {
                    public int compare(File f1, File f2) {
                        // Descending modification time, so files[0] is the newest processed
                        // picture.
                        return Long.valueOf(f2.lastModified()).compareTo(f1.lastModified());
                    }
                });
                ImageView imageView = (ImageView) findViewById(R.id.imageView1);
                Bitmap bitmap = BitmapFactory.decodeFile(files[0].getPath());
                Display display = getWindowManager().getDefaultDisplay();
                Point size = new Point();
                display.getSize(size);
                int width = size.x;
                int height = size.y;
                // The square side is no wider than the screen and no taller than half of it. On a
                // 1080 by 1920 screen, min(1080, 960) gives 960.
                int n_pix = Math.min(width, height / 2);
                imageView.setImageBitmap(Bitmap.createScaledBitmap(bitmap, n_pix, n_pix, false));
            }
        } catch (Exception e) {}
    }

    /**
     * Danger is tested first and both tests are strict. With warning 5 and danger 10, a count of 7
     * or 10 turns orange and 11 turns red. Before calibration both are 0, so any count above 0
     * shows red.
     */
    private void setWarningColour() {
        TextView v = ((TextView) findViewById(R.id.rate_text));
        if (mNewEventCount > mDangerThreshold) {
            v.setTextColor(Color.RED);
        } else if (mNewEventCount > mWarningThreshold) {
            v.setTextColor(Color.rgb(255, 140, 0));
        } else {
            v.setTextColor(Color.WHITE);
        }
        TextView c = ((TextView) findViewById(R.id.sample_text));
        if (mCount > mDangerThreshold) {
            c.setTextColor(Color.RED);
        } else if (mCount > mWarningThreshold) {
            c.setTextColor(Color.rgb(255, 140, 0));
        } else {
            c.setTextColor(Color.WHITE);
        }
    }

    private void showEventInfo() {
        findViewById(R.id.sample_text).setVisibility(View.VISIBLE);
        findViewById(R.id.rate_text).setVisibility(View.VISIBLE);
        String count_text = getString(R.string.main_current_text) + " " + mCount + " " + getString(R.string.main_count_per_min);
        ((TextView) findViewById(R.id.sample_text)).setText(count_text);
        setWarningColour();
        ((TextView) findViewById(R.id.rate_text)).setText(getString(
                R.string.main_previous_text) + " " + mNewEventCount + " " + getString(R.string.main_count_per_min));
    }

    private void hideEventInfo() {
        findViewById(R.id.sample_text).setVisibility(View.GONE);
        findViewById(R.id.rate_text).setVisibility(View.GONE);
    }

    private void showLightWarning() {
        // endCalibrationView also writes light_text, so it runs first and the warning then
        // overwrites it.
        endCalibrationView();
        ((TextView) findViewById(R.id.light_text)).setText(getString(R.string.main_light_warning));
        findViewById(R.id.button_capture).setVisibility(View.VISIBLE);
        Context context = getApplicationContext();
        CharSequence text = getString(R.string.main_calibration_failed);
        int duration = Toast.LENGTH_SHORT;
        Toast.makeText(context, text, duration).show();
    }

    /**
     * changePause is true for a menu stop and a calibration failure; quitProgram passes false.
     */
    public void stopDataTaking(View view, boolean changePause) {
        if (changePause) {
            mPausedFlag = true;
        }
        mRunningFlag = false;
        stoppedView();
        // Local flag and view are updated first; the stop itself goes out through the inherited
        // execute.
        super.execute(BackgroundCamera.INCOMMING_ACTION_STOP);
    }

    public void resumeDataTaking(View view, boolean changePause) {
        mRunningFlag = true;
        runningView();
        super.execute(BackgroundCamera.INCOMMING_ACTION_RUN);
    }

    public void quitProgram(View view) {
        // Sends the stop action before finish, so it goes out while the activity is still alive.
        stopDataTaking(view, false);
        finish();
    }

    public void launchViewer(View view) {
        Intent intent = new Intent(this, EventViewerActivity.class);
        // Request code 42 gets no handling, because onActivityResult is empty.
        startActivityForResult(intent, 42);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean b;
        // Handle presses on the action bar items
        View view = findViewById(R.id.controls);
        switch (item.getItemId()) {
            case R.id.action_viewer:
                launchViewer(view);
                b = true;
                break;
            case R.id.action_stop:
                stopDataTaking(view, true);
                b = true;
                break;
            case R.id.action_resume:
                resumeDataTaking(view, true);
                b = true;
                break;
            case R.id.action_recalibrate:
                // The calibration view and its progress bar appear before the calibrate signal
                // goes out.
                calibrationView();
                sendSignal(BackgroundCamera.INCOMMING_ACTION_CALIBRATE);
                b = true;
                break;
            case R.id.action_quit:
                quitProgram(view);
                b = true;
                break;
            default:
                b = super.onOptionsItemSelected(item);
        }
        return b;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Thin wrapper so the button and menu handlers send actions through the inherited execute.
     */
    protected void sendSignal(int signal) {super.execute(signal);}

    /**
     * Scans every running service and compares fully qualified class names, returning true on the
     * first match.
     */
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(
                Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {return true;}
        }
        return false;
    }

    private void showInstructions() {
        SpannableString s = new SpannableString(getString(R.string.instructions));
        // Linkify turns addresses in the text into link spans. The movement method set after
        // showing makes them respond to taps.
        Linkify.addLinks(s, Linkify.ALL);
        AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
        builder1.setMessage(s);
        builder1.setCancelable(true);
        builder1.setPositiveButton(getString(R.string.instructions_button),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog d = builder1.create();
        // The message view is looked up only after show, once the dialog's content has been
        // created.
        d.show();
        ((TextView) d.findViewById(android.R.id.message)).setMovementMethod(
                LinkMovementMethod.getInstance());
    }

    /**
     * mkdirs also creates missing parent folders; an existing path is left as it is.
     */
    private void makeDir(String path) {
        File mediaStorageBaseDir = new File(path);
        if (!mediaStorageBaseDir.exists()) {
            if (!mediaStorageBaseDir.mkdirs()) {
            }
        }
    }

    /**
     * Creates the base folder under Pictures with RawData and Processed beneath it. showImage
     * reads the newest file from Processed.
     */
    private void makeDirectoriesIfNotThere() {
        String baseDirName = "RadiationCamera";
        File mediaStorageBaseDir = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), baseDirName);
        makeDir(mediaStorageBaseDir.getPath());
        makeDir(mediaStorageBaseDir.getPath() + "/RawData");
        makeDir(mediaStorageBaseDir.getPath() + "/Processed");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.camera_preview);
        Toolbar toolbar = (Toolbar) findViewById(R.id.main_toolbar);
        setSupportActionBar(toolbar);
        mProgressBarShowing = false;
        mDuration = "0";
        makeDirectoriesIfNotThere();
        mWarningThreshold = 0; // default
        mDangerThreshold = 0; // default
        startView();
        showInstructions();
        // Sent with the app-wide sendBroadcast rather than LocalBroadcastManager, so any receiver
        // with a matching filter gets it.
        Intent startServiceIntent = new Intent("radiation.camera.aw350.radiationcamera.pinkelephantstart");
        sendBroadcast(startServiceIntent);
        Button captureButton = (Button) findViewById(R.id.button_capture);
        mPingReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // payload: state,duration,newEventCount
                String[] ping_extras =
                        intent.getStringExtra("radiation.camera.aw350.radiationcamera.PING").split(",");
                // Fields are positional: state, duration, newEventCount. The rate is stored for
                // every state, but duration only while running, so a stopped screen keeps the last
                // run time.
                int state = Integer.parseInt(ping_extras[0]);
                mNewEventCount = Integer.parseInt(ping_extras[2]);
                switch (state) {
                    case BackgroundCamera.STATE_NOT_RUNNING:
                        stoppedView();
                        break;
                    case BackgroundCamera.STATE_CALIBRATING:
                        calibrationView();
                        break;
                    case BackgroundCamera.STATE_RUNNING:
                        mDuration = ping_extras[1];
                        runningView();
                        break;
                    // A failed calibration stops with changePause set, which sends the stop signal
                    // and marks the run as paused, and then shows the light warning over the
                    // stopped view.
                    case BackgroundCamera.STATE_CALIBRATION_FAIL:
                        View view = findViewById(R.id.controls);
                        stopDataTaking(view, true);
                        showLightWarning();
                        break;
                }
            }
        };
        mUIReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String countData = intent.getStringExtra("radiation.camera.aw350.radiationcamera.NEW_DATA");
                // With 3 stored and a payload of 5,2,1, the total becomes 5 and one notification
                // is issued. If the first field is equal or smaller, only the other two fields
                // change.
                if (Integer.parseInt(countData.split(",")[0]) > mEventCount) {
                    mEventCount = Integer.parseInt(countData.split(",")[0]);
                    issueNotification();
                }
                // These only update fields; the screen shows them at the next view update.
                mCount = Integer.parseInt(countData.split(",")[1]);
                mNewEventCount = Integer.parseInt(countData.split(",")[2]);
            }
        };
        mCEReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Payload order is luminosity, warning, danger. The running flag is set here, but
                // the view waits for a PING.
                mRunningFlag = true;
                String calData = intent.getStringExtra("radiation.camera.aw350.radiationcamera.END_CALIBRATE");
                mLuminosityThreshold = Integer.parseInt(calData.split(",")[0]);
                mWarningThreshold = Integer.parseInt(calData.split(",")[1]);
                mDangerThreshold = Integer.parseInt(calData.split(",")[2]);
            }
        };
        captureButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The pending view hides the capture button before the start signal goes
                        // out, so the button cannot be pressed twice while waiting.
                        pendingView();
                        sendSignal(BackgroundCamera.INCOMMING_ACTION_RUN);
                    }
                }
        );
        // Counters and flags are reset after the receivers are built. The receivers are registered
        // only in onStart, so no broadcast arrives before this reset.
        mRunningFlag = false;
        mPausedFlag = false;
        mEventCount = 0;
        mNewEventCount = 0;
        mCount = 0;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent lets onResume see launch_viewer when a notification reopens
        // this existing activity.
        setIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (getIntent().getIntExtra("launch_viewer", 0) == 1) {
            View view = findViewById(R.id.preview_screen);
            launchViewer(view);
            // Removing the extra keeps later resumes, such as returning from the viewer, from
            // opening it again.
            getIntent().removeExtra("launch_viewer");
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registration happens in onStart, so the receivers exist from onCreate onward but get no
        // broadcasts before this point. A return from the background starts again: the earlier
        // registration is dropped first, so no receiver is registered twice.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mUIReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mCEReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mPingReceiver);
        LocalBroadcastManager.getInstance(this).registerReceiver(mUIReceiver,
                new IntentFilter("radiation.camera.aw350.radiationcamera.NEW_DATA"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mCEReceiver,
                new IntentFilter("radiation.camera.aw350.radiationcamera.END_CALIBRATE"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mPingReceiver,
                new IntentFilter("radiation.camera.aw350.radiationcamera.PING"));
    }

    @Override
    protected void onDestroy() {
        // Mirrors the registration in onStart. The receivers stay registered while the activity is
        // stopped, so they are removed here.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mUIReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mCEReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mPingReceiver);
        super.onDestroy();
    }

    /**
     * Empty hook from the parent class; this screen sends its actions through execute and takes no
     * step when it is called.
     */
    @Override
    protected void serviceAquired() {}
}
