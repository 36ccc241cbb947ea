/*
 * Starts the BackgroundCamera_ service when the device finishes booting. It also answers an
 * ACTION_START_SERVICE broadcast by starting the service if ActivityManager does not list it, then
 * broadcasting ACTION_SERVICE_STARTED. The wait polls at most ten times at 100 ms, about one
 * second, on the receiver's thread. The reply is sent whether or not the service has appeared by
 * then.
 */
package radiation.camera.aw350.radiationcamera;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootCompletedReceiver extends BroadcastReceiver {

    static final String TAG = BootCompletedReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if (action.equals("android.intent.action.BOOT_COMPLETED")) {             // Start service on boot completion
            context.startService(new Intent(context, BackgroundCamera_.class));
        }

        if (action.equals(BackgroundCamera.ACTION_START_SERVICE)) { // Check if the service is running, and if not start it
            if(!isMyServiceRunning(context, BackgroundCamera_.class)) {
                context.startService(new Intent(context.getApplicationContext(), BackgroundCamera_.class));

                int count = 0;
                // Bounded by count so a service that never shows up delays the reply by about one
                // second at most, not indefinitely.
                while(!isMyServiceRunning(context, BackgroundCamera_.class) && count < 10) {
                    count++;
                    try {
                        Thread.sleep(100);
                    } catch(InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }

            Intent serviceStarted = new Intent(BackgroundCamera.ACTION_SERVICE_STARTED);
            context.sendBroadcast(serviceStarted);
        }
    }

    // Returns true if service is running
    private boolean isMyServiceRunning(Context ctx, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);

        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }

        return false;
    }

}
