/*
 * Asks for confirmation before deactivating: a tap builds and shows an alert whose OK and Cancel
 * buttons share one DeactivateConfirmListener, which tells them apart by the button code.
 */
package app.license.config;

import alfanum.co.rs.alfanumtts.gui.MainActivity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import com.unicef.cboardSER.R;

/**
 * Click listener for Deactivate button
 *
 */
public class DeactivateClickListener implements View.OnClickListener {
    public final MainActivity activity;

    public DeactivateClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity); // context -> instance of Activity, Service or Application
        builder.setTitle(R.string.deactivate_title);
        builder.setMessage(R.string.deactivate_message);

        // Handing over this listener lets the confirm handler reach the activity through its
        // activity field.
        DialogInterface.OnClickListener listener = new DeactivateConfirmListener(this);
        builder.setPositiveButton(R.string.ok_button, listener);
        builder.setNegativeButton(R.string.cancel_button, listener);

        builder.show();
    }
}
