/*
 * Shows MainActivity's activate button and hides its deactivate button when the broadcast arrives,
 * but only while TtsConfig.activated is true; otherwise the broadcast is ignored.
 */
package app.license.config;

import alfanum.co.rs.alfanumtts.gui.MainActivity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;

import app.license.TtsConfig;

/**
 * Broadcast Receiver that shows the activation button.
 */
public class ShowActivationButtonReceiver extends BroadcastReceiver {
    public final MainActivity activity;

    /**
     * Instantiates a new show activation button receiver.
     */
    public ShowActivationButtonReceiver(MainActivity activity) {
        super();
        this.activity = activity;
    }

    /* (non-Javadoc)
     * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // The same log text is written whatever the activated flag is, so a log line does not show
        // that the buttons changed.
        Log.d(MainActivity.getTag(activity), "Show activation Button");
        if (TtsConfig.activated) {
            MainActivity.getActivateButton(activity).setVisibility(View.VISIBLE);
            MainActivity.getDeactivateButton(activity).setVisibility(View.GONE);
        }
    }
}
