/*
 * Applies a voice picked in an adapter view. The chosen position indexes activity.voices, that
 * voice is set on the shared MainActivity.tts, and its name is saved under default_speaker.
 */
package app.license.config;

import alfanum.co.rs.alfanumtts.gui.MainActivity;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;

/**
 * Voice selection listener
 *
 */
public class VoiceSelectionListener implements AdapterView.OnItemSelectedListener {
    public final MainActivity activity;

    public VoiceSelectionListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // The position must line up with activity.voices, so the adapter has to list voices in the
        // same order; position 2 selects voices.get(2).
        MainActivity.tts.setVoice(activity.voices.get(position));

        // Store selected speaker name in shared preferences
        SharedPreferences.Editor sharedPrefsEdit = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).edit();
        sharedPrefsEdit.putString("default_speaker", activity.voices.get(position).getName());
        sharedPrefsEdit.apply();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        // Do nothing
    }
}
