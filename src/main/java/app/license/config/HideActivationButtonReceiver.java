package app.license.config;

import alfanum.co.rs.alfanumtts.gui.MainActivity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;

import app.license.TtsConfig;

/**
 * Broadcast Receiver that hides the activation progress and runs the activation check.
 */
public class HideActivationButtonReceiver extends BroadcastReceiver {
    public final MainActivity activity;

    /**
     * Instantiates a new hide activation button receiver.
     */
    public HideActivationButtonReceiver(MainActivity activity) {
        // The activity is needed to reach its progress bar and to run the activation check.
        super();
        this.activity = activity;
    }

    /* (non-Javadoc)
     * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(MainActivity.getTag(activity), "Show activation Button");
        // Only acts when TtsConfig.activated is set. The progress bar is then hidden and the
        // activation check runs.
        if (TtsConfig.activated) {

            MainActivity.getActivationProgressBar(activity).setVisibility(View.GONE);
            MainActivity.checkActivationFor(activity);

        }
    }
}
