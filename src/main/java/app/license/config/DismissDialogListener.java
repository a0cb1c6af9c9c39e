/*
 * Any button press closes the dialog that MainActivity.getDialog returns for the held activity.
 */
package app.license.config;

import alfanum.co.rs.alfanumtts.gui.MainActivity;

import android.content.DialogInterface;

/**
 * Click listener that dismisses the main activity's dialog
 */
public class DismissDialogListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;

    public DismissDialogListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Both the dialog argument and the button code are ignored.
        MainActivity.getDialog(activity).dismiss();
    }
}
