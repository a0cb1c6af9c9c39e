/*
 * Binds the settings screen to stored preferences and to a broadcast. onCreatePreferences loads
 * the XML, looks up the preferences and registers this fragment as change and click listener on
 * each entry of preferences. The change handler saves the new value in the default
 * SharedPreferences and, for speech settings, broadcasts a pref_change Intent naming the action
 * and the value. The click handler resets the rate and pitch seek bars.
 */
package app.license.config;

import alfanum.co.rs.alfanumtts.gui.CustomCheckBoxPreference;
import alfanum.co.rs.alfanumtts.gui.CustomSeekBarPreference;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.preference.EditTextPreference;
import android.support.v7.preference.Preference;
import android.util.Log;
import android.view.View;

import com.unicef.cboardSER.R;

/**
 * Settings fragment
 */
public class SettingsFragment extends b.b.f.e.q implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {

    /**
     * These strings serve both as SharedPreferences keys and as Intent extra names, so anything
     * that reads the broadcast or the stored values must use the same names.
     */
    public static String actionLogging = "action_logging";
    public static String actionSpecPronoun = "action_spec_pronoun";
    public static String actionCharSubst = "action_char_subst";
    public static String actionForceLanguage = "action_force_language";

    public static String use22kVoice = "use22k_voice";
    public static String overwriteSystem = "overwrite_system";
    public static String volumeCoeff = "volume_coeff";
    public static String rate = "rate";
    public static String pitch = "pitch";

    public static String logging = "logging";
    public static String specPronoun = "spec_pronoun";
    public static String charSubstitution = "char_substitution";
    public static String forceLanguage = "force_language";
    public static String useDeviceName = "use_device_name";
    public static String deviceName = "device_name";
    public static String prefChange = "pref_change";
    public static String prefAction = "pref_action";

    /**
     * Values put under prefAction, so that a receiver of the pref_change broadcast can tell which
     * setting changed and which extra holds its value.
     */
    public static String actionFrequency = "action_frequency";
    public static String actionVolume = "action_volume";
    public static String actionRate = "action_rate";
    public static String actionPitch = "action_pitch";
    public static String actionOverwrite = "action_overwrite";

    // Preferences
    public Preference use22kVoicePreference;
    public Preference loggingPreference;
    public Preference specPronounPreference;
    public Preference charSubstitutionPreference;
    public Preference forceLanguagePreference;
    public Preference resetRatePreference;
    public Preference resetPitchPreference;

    public CustomCheckBoxPreference useDeviceNameCheckBox;
    public CustomCheckBoxPreference overwriteSystemCheckBox;
    public CustomSeekBarPreference volumeSeekBar;
    public CustomSeekBarPreference rateSeekBar;
    public CustomSeekBarPreference pitchSeekBar;
    public EditTextPreference deviceNameEditText;

    /**
     * Default SharedPreferences, the same store VoiceSelectionListener writes to; it is set in
     * onCreatePreferences and used by every change.
     */
    public SharedPreferences sharedPreferences;

    /**
     * Loads the preferences, keeps each one the handlers use, and listens to all of them.
     */
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // This must come first, because the lookups below search the loaded preference hierarchy.
        addPreferencesFromResource(R.xml.preferences);
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(e());

        use22kVoicePreference = findPreference(o().getString(R.string.pref_key_use22k_voice));
        loggingPreference = findPreference(o().getString(R.string.pref_key_logging));
        specPronounPreference = findPreference(o().getString(R.string.pref_key_spec_pronoun));
        charSubstitutionPreference = findPreference(o().getString(R.string.pref_key_char_substitution));
        forceLanguagePreference = findPreference(o().getString(R.string.pref_key_force_language));
        resetRatePreference = findPreference(o().getString(R.string.pref_key_reset_rate));
        resetPitchPreference = findPreference(o().getString(R.string.pref_key_reset_pitch));
        // These casts require the matching XML entries to be of these types, or a
        // ClassCastException is thrown; a missing entry leaves the field null.
        useDeviceNameCheckBox = (CustomCheckBoxPreference) findPreference(o().getString(R.string.pref_key_use_device_name));
        overwriteSystemCheckBox = (CustomCheckBoxPreference) findPreference(o().getString(R.string.pref_key_overwrite_system));
        volumeSeekBar = (CustomSeekBarPreference) findPreference(o().getString(R.string.pref_key_change_volume));
        rateSeekBar = (CustomSeekBarPreference) findPreference(o().getString(R.string.pref_key_change_rate));
        pitchSeekBar = (CustomSeekBarPreference) findPreference(o().getString(R.string.pref_key_change_pitch));
        deviceNameEditText = (EditTextPreference) findPreference(o().getString(R.string.pref_key_change_device_name));

        // Every entry gets this fragment for both change and click events, so both handlers see
        // every key and must pass over the ones they don't handle.
        for (Preference preference : preferences) {
            preference.setOnPreferenceChangeListener(this);
            preference.setOnPreferenceClickListener(this);
        }
    }


    /**
     * Change handler: the key is compared with each resource key in separate ifs. A matching
     * branch stores the parsed value and, where it sets send, fills the broadcast Intent.
     * Returning true lets the preference keep the new value.
     */
    @Override
    public boolean a(Preference preference, Object newValue) {
        String key = preference.g();

        SharedPreferences.Editor editor = sharedPreferences.edit();

        // One Intent with action pref_change is built up front and is sent only if a branch marks
        // it.
        Intent i = new Intent();
        i.setAction(prefChange);

        // This stays false for the device-name keys and for unmatched ones, which are saved, or
        // not, without any broadcast.
        boolean send = false;

        /*
            PREFERENCES FUNCTIONS
         */
        // Toggle the 22 kHz voice frequency.
        if (key.equals(o().getString(R.string.pref_key_use22k_voice))) {

            // parseBoolean gives true only for text equal to "true" ignoring case; anything else
            // gives false.
            boolean value = Boolean.parseBoolean(newValue.toString());

            editor.putBoolean(use22kVoice, value);

            i.putExtra(prefAction, actionFrequency);
            i.putExtra(use22kVoice, value);
            send = true;
        }

        // Change system output level.
        if (key.equals(o().getString(R.string.pref_key_change_volume))) {

            float increment = Float.parseFloat(newValue.toString());
            // The seek bar value is a percentage change turned into a multiplier: 20 gives (100 +
            // 20) / 100 = 1.2, -50 gives 0.5 and 0 gives 1.0.
            float percentCoeff = (100 + increment) / 100;

            // What is stored and sent is the multiplier, not the raw increment.
            editor.putFloat(volumeCoeff, percentCoeff);

            i.putExtra(prefAction, actionVolume);
            i.putExtra(volumeCoeff, percentCoeff);
            send = true;
        }

        // Change speech rate.
        if (key.equals(o().getString(R.string.pref_key_change_rate))) {

            // The rate is stored and sent unchanged as the seek bar value; the reset handler uses
            // 100 for it.
            float rate = Float.parseFloat(newValue.toString());
            editor.putFloat(SettingsFragment.rate, rate);

            i.putExtra(prefAction, actionRate);
            i.putExtra(SettingsFragment.rate, rate);
            send = true;

        }

        // Change speech pitch.
        if (key.equals(o().getString(R.string.pref_key_change_pitch))) {

            float pitch = Float.parseFloat(newValue.toString());
            editor.putFloat(SettingsFragment.pitch, pitch);

            i.putExtra(prefAction, actionPitch);
            i.putExtra(SettingsFragment.pitch, pitch);
            send = true;
        }

        // Toggle overwriting of system settings.
        if (key.equals(o().getString(R.string.pref_key_overwrite_system))) {

            boolean boolOverwrite = Boolean.parseBoolean(newValue.toString());
            editor.putBoolean(overwriteSystem, boolOverwrite);

            i.putExtra(prefAction, actionOverwrite);
            i.putExtra(overwriteSystem, boolOverwrite);
            send = true;
        }


        // Toggle logging.
        if (key.equals(o().getString(R.string.pref_key_logging))) {

            boolean useLogging = Boolean.parseBoolean(newValue.toString());
            editor.putBoolean(logging, useLogging);

            i.putExtra(prefAction, actionLogging);
            i.putExtra(logging, useLogging);
            send = true;

        }
        // Change system for special pronoun list
        if (key.equals(o().getString(R.string.pref_key_spec_pronoun))) {

            boolean useSpecPronoun = Boolean.parseBoolean(newValue.toString());
            editor.putBoolean(specPronoun, useSpecPronoun);

            i.putExtra(prefAction, actionSpecPronoun);
            i.putExtra(specPronoun, useSpecPronoun);
            send = true;

        }

        // Change system for character substitution.
        if (key.equals(o().getString(R.string.pref_key_char_substitution))) {

            boolean useCharSubstitution = Boolean.parseBoolean(newValue.toString());
            editor.putBoolean(charSubstitution, useCharSubstitution);

            i.putExtra(prefAction, actionCharSubst);
            i.putExtra(charSubstitution, useCharSubstitution);
            send = true;
        }

        // Change system to force selected language.
        if (key.equals(o().getString(R.string.pref_key_force_language))) {

            boolean forceLang = Boolean.parseBoolean(newValue.toString());
            editor.putBoolean(forceLanguage, forceLang);

            i.putExtra(prefAction, actionForceLanguage);
            i.putExtra(forceLanguage, forceLang);
            send = true;
        }

        // Toggle use of the device name.
        if (key.equals(o().getString(R.string.pref_key_use_device_name))) {

            boolean useDevName = Boolean.parseBoolean(newValue.toString());
            editor.putBoolean(useDeviceName, useDevName);
        }

        // Change the device name.
        if (key.equals(o().getString(R.string.pref_key_change_device_name))) {

            // The name is stored as given, empty text included.
            String dev_name = newValue.toString();
            editor.putString(deviceName, dev_name);
        }

        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // the new values are already in place when the broadcast below goes out.
        editor.apply();

        if (send) {
            // The broadcast is sent without a permission or target package, so every receiver
            // registered for pref_change gets it.
            e().sendBroadcast(i);
        }

        // Returning true even for unmatched keys lets every preference accept its new value.
        return true;
    }


    public void playExample(View view) {
        Log.d("Pref", "Click");

    }


    /**
     * Click handler: only the two reset keys act, each passing 100 to its seek bar's j and a; all
     * other keys do nothing.
     */
    @Override
    public boolean a(Preference preference) {
        String key = preference.g();

        // Reset speech rate to its default.
        if (key.equals(o().getString(R.string.pref_key_reset_rate))) {
            rateSeekBar.j(100);
            rateSeekBar.a(Float.valueOf(100.0F));
        }

        // Reset speech pitch to its default.
        if (key.equals(o().getString(R.string.pref_key_reset_pitch))) {
            pitchSeekBar.j(100);
            pitchSeekBar.a(Float.valueOf(100.0F));
        }

        // Returns true for every key, including those with no action.
        return true;

    }

}
