/*
 * Confirms deactivating one stored device from the settings screen: the positive button dismisses
 * the dialog and runs SettingsActivity's DeactivateTask on the ActivatedDevice given at
 * construction, while the negative one only dismisses.
 */
package app.license.config;

import alfanum.co.rs.alfanumtts.gui.SettingsActivity;

import android.content.DialogInterface;

import app.tts.model.ActivatedDevice;

public class DeactivateSettingsListener implements DialogInterface.OnClickListener {
    public final SettingsActivity activity;
    public final ActivatedDevice activation;

    public DeactivateSettingsListener(SettingsActivity activity, ActivatedDevice activation) {
        this.activity = activity;
        this.activation = activation;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which){
            case DialogInterface.BUTTON_POSITIVE:
                dialog.dismiss();
                (activity.new DeactivateTask(activity)).execute(new ActivatedDevice[]{activation});
                break;

            case DialogInterface.BUTTON_NEGATIVE:
                dialog.dismiss();
                break;
        }
    }
}
