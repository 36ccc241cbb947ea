/*
 * Abstract AndroidAnnotations activity base that talks to a background component only through
 * broadcasts. Once injection finishes it broadcasts a start action, execute sends a command code
 * in the "action" extra, and the matching started broadcast calls serviceAquired, which subclasses
 * implement.
 */
package radiation.camera.aw350.radiationcamera;

import android.content.Intent;
import android.support.v7.app.AppCompatActivity;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Receiver;
import org.json.JSONObject;

@EActivity
public abstract class ServiceConnectionActivity extends AppCompatActivity
        implements Thread.UncaughtExceptionHandler {

    private static final String TAG = ServiceConnectionActivity.class.getName();

    @AfterInject
    protected void initConnectionActivity() {

        Intent i = new Intent("radiation.camera.aw350.radiationcamera.pinkelephantstart");
        sendBroadcast(i);
    }

    /**
     * Fire-and-forget: the mode goes out in the broadcast and the method always returns null, so
     * no reply is read here.
     */
    protected JSONObject execute(int mode) {
        Intent i = new Intent("radiation.camera.aw350.radiationcamera.INCOMMING");
        i.putExtra("action", mode);
        sendBroadcast(i);
        return null;
    }

    @Receiver(actions = "radiation.camera.aw350.radiationcamera.pinkelephantstarted")
    protected void serviceStarted() {serviceAquired();}

    @Override
    public void uncaughtException(Thread thread, Throwable e) {}

    protected abstract void serviceAquired();
}
