/*
 * Routes an activation button tap. A set TtsConfig.speaking starts the activity's activation-code
 * task, and a set paused flag opens the payment dialog; otherwise permissions are requested or the
 * account picker is shown.
 */
package app.license.config;

import alfanum.co.rs.alfanumtts.gui.MainActivity;

import android.os.Build;
import android.view.View;

import app.license.TtsConfig;
import app.license2.PermissionUtils;

/**
 * Activation button click listener
 *
 */
public class ActivationClickListener implements View.OnClickListener {
    public final MainActivity activity;

    public ActivationClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        if (TtsConfig.speaking) {
            (activity.new GetActivationCodeTask(activity)).execute(new String[]{"support@mail.example"});
            return;
        }
        if (TtsConfig.paused) {
            MainActivity.showPaymentDialog(activity);
            return;
        }
        // Runtime permission requests exist only from API 23 on; below that, or with none of
        // PermissionUtils.requiredPermissions missing, the account picker opens directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && PermissionUtils.hasMissingPermissions(activity, PermissionUtils.requiredPermissions)) {
            activity.requestPermissions(activity.permissions, MainActivity.getActivationPermissionRequest(activity));
        } else {
            MainActivity.showAccountPickerFor(activity);
        }
    }

}
