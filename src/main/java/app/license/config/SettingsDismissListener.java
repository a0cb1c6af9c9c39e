/*
 * Any button press closes the dialog that SettingsActivity.getDialog returns for the held
 * activity; the dialog and button code passed in are ignored.
 */
package app.license.config;

import alfanum.co.rs.alfanumtts.gui.SettingsActivity;

import android.content.DialogInterface;

public class SettingsDismissListener implements DialogInterface.OnClickListener {
    public final SettingsActivity activity;

    public SettingsDismissListener(SettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        SettingsActivity.getDialog(activity).dismiss();
    }
}
