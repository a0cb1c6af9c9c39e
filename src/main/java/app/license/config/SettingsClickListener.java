/*
 * Each settings-button tap starts SettingsActivity through an explicit Intent built from the held
 * MainActivity, with no extras. Nothing else is done before or after the launch.
 */
package app.license.config;

import alfanum.co.rs.alfanumtts.gui.MainActivity;
import alfanum.co.rs.alfanumtts.gui.SettingsActivity;

import android.content.Intent;
import android.view.View;

/**
 * Click listener for settings button
 *
 */
public class SettingsClickListener implements View.OnClickListener {
    public final MainActivity activity;

    public SettingsClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        Intent i = new Intent(activity, SettingsActivity.class);
        activity.startActivity(i);
    }
}
