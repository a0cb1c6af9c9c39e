/*
 * Handles the deactivation alert's buttons: both close the dialog, and only the positive one then
 * runs the activity's DeactivateTask with the application context.
 */
package app.license.config;

import alfanum.co.rs.alfanumtts.gui.MainActivity;

import android.content.DialogInterface;

/**
 * Click listener for Deactivate Dialog ( Yes and No)
 *
 */
public class DeactivateConfirmListener implements DialogInterface.OnClickListener {
    public final DeactivateClickListener owner;

    public DeactivateConfirmListener(DeactivateClickListener owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Any other button code, such as a neutral one, falls through and leaves the dialog open.
        switch (which){
            case DialogInterface.BUTTON_POSITIVE:
                dialog.dismiss();
                (owner.activity.new DeactivateTask(owner.activity.getApplicationContext())).execute();
                break;

            case DialogInterface.BUTTON_NEGATIVE:
                dialog.dismiss();
                break;
        }
    }
}
