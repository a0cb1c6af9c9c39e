/*
 * Passes the negative-button click to the owning ActivationDialog's listener onCancel, ignoring
 * which interface or button raised it.
 */
package app.license.config;

import android.content.DialogInterface;

/**
 * Cancel click listener
 */
public class CancelClickListener implements DialogInterface.OnClickListener {

    public final ActivationDialog dialog;

    public CancelClickListener(ActivationDialog dialog) {
        super();
        this.dialog = dialog;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        this.dialog.listener.onCancel();
    }

}
