/*
 * Extends BackgroundCamera with the broadcast wiring its commands need. A BroadcastReceiver for
 * INCOMMING is registered before the base onCreate runs and unregistered before the base
 * onDestroy, and it passes each intent's int "action" extra to handleMessage. ProcessDataTask is
 * run on the BackgroundExecutor pool, and IntentBuilder_ builds intents that start this class.
 * This is the class the boot receiver starts.
 */
package radiation.camera.aw350.radiationcamera;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.builder.ServiceIntentBuilder;

public final class BackgroundCamera_
    extends BackgroundCamera
{

    private final IntentFilter intentFilter1_ = new IntentFilter();

    private final BroadcastReceiver handleMessageReceiver_ = new BroadcastReceiver() {

        public final static String ACTION_EXTRA = "action";

        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extras bundle or key yields action 0, which matches no case in
            // handleMessage and is ignored.
            int action = ((intent.getExtras()!= null)?intent.getExtras():new Bundle()).getInt(ACTION_EXTRA);
            handleMessage(intent, action);
        }

    }
    ;

    public static BackgroundCamera_.IntentBuilder_ intent(Context context) {
        return new BackgroundCamera_.IntentBuilder_(context);
    }

    private void init_() {
        intentFilter1_.addAction(INCOMMING);
        // This registers on the context, not on LocalBroadcastManager, so INCOMMING must be sent
        // with a normal Context.sendBroadcast to reach it.
        registerReceiver(handleMessageReceiver_, intentFilter1_);
    }

    @Override
    public void onCreate() {
        // Registering before super.onCreate means commands can arrive only after the receiver
        // exists, though the base fields are set just after.
        init_();
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(handleMessageReceiver_);
        super.onDestroy();
    }

    public void ProcessDataTask(final byte[][] data) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            /**
             * Reminder: don't forget to declare your methods 'public' or 'protected' visibility in order to be called.
             */
            public void execute() {
                try {
                    BackgroundCamera_.super.ProcessDataTask(data);
                } catch (Throwable e) {
                    // Failures go to the default uncaught-exception handler rather than being lost
                    // on the worker thread.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    public static class IntentBuilder_
        extends ServiceIntentBuilder<BackgroundCamera_.IntentBuilder_>
    {


        public IntentBuilder_(Context context) {
            super(context, BackgroundCamera_.class);
        }

    }
}
