/*
 * Checks the settings screen, either opened from the main screen's Settings button with the engine
 * service running, or built directly. Rows are found by walking the preference view tree for
 * android.R.id.title text views and clicking each title's parent. Seek-bar preferences are moved
 * by setting progress and then ending a touch. Each change is checked in the default shared
 * preferences under SettingsFragment's keys, in the service's fields, and in the count of
 * prefChange broadcasts.
 */
package alfanum.co.rs.alfanumtts.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import alfanum.co.rs.alfanumtts.AlfanumTTSService;
import alfanum.co.rs.alfanumtts.AppTest;
import app.license.config.SettingsFragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.preference.SeekBarPreference;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.unicef.cboardSER.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

public class SettingsScreenTest extends AppTest {
    /**
     * Titles in on-screen order. everyPreferenceShowsItsTitle compares lists in order, so a
     * reordered or added row must be mirrored here.
     */
    private static final int[] TITLES = {R.string.pref_title_use22k_voice, R.string.pref_title_change_volume,
            R.string.pref_title_overwrite_system, R.string.pref_title_change_rate, R.string.pref_title_reset_rate,
            R.string.pref_title_change_pitch, R.string.pref_title_reset_pitch, R.string.pref_title_spec_pronoun,
            R.string.pref_title_char_substitution, R.string.pref_title_force_language, R.string.pref_title_logging,
            R.string.pref_title_use_device_name, R.string.pref_title_change_device_name};

    /**
     * Set by each test to the activity under test. fragment() and click() read it, so it must be
     * assigned before they are called.
     */
    private SettingsActivity settings;

    /** Opens the settings screen from the main screen's Settings button, with the engine running. */
    private SettingsActivity openSettings() throws Exception {
        MainActivity main = launchMain();
        main.settingsButton.performClick();
        // Builds the activity from the intent the Settings button actually fired, so it receives
        // whatever the main screen put into it.
        settings = Robolectric.buildActivity(SettingsActivity.class, shadowOf(main).getNextStartedActivity())
                .setup().get();
        return settings;
    }

    private SettingsFragment fragment() {
        return (SettingsFragment) settings.getFragmentManager().findFragmentById(R.id.preferences);
    }

    /**
     * Walks depth-first in child order, so the list follows screen order. Results collect into the
     * list passed in, and that same list is returned.
     */
    private static List<TextView> titles(View view, List<TextView> found) {
        if (view.getId() == android.R.id.title) {
            found.add((TextView) view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            titles(((ViewGroup) view).getChildAt(i), found);
        }
        return found;
    }

    private void click(int titleId) {
        for (TextView title : titles(settings.findViewById(R.id.preferences), new ArrayList<>())) {
            if (title.getText().toString().equals(context().getString(titleId))) {
                ((View) title.getParent()).performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // Fails loudly when no row carries the title, instead of letting the test pass without
        // clicking anything.
        throw new AssertionError("No row " + context().getString(titleId));
    }

    private static void slide(SeekBarPreference preference, int value) {
        // Progress counts from the preference's min, so the wanted value minus min is set: a value
        // of 20 with min 0 gives progress 20. The stop-tracking call mirrors a finger lifting off
        // the bar.
        preference.seekBar.setProgress(value - preference.min);
        preference.onStopTrackingTouch(preference.seekBar);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Counts every prefChange broadcast sent so far. Tests compare this with a count taken before
     * their clicks.
     */
    private static int broadcasts() {
        return (int) shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(intent -> SettingsFragment.prefChange.equals(intent.getAction())).count();
    }

    // Every preference of the screen shows with its title.
    @Test
    public void everyPreferenceShowsItsTitle() throws Exception {
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();

        List<String> shown = new ArrayList<>();
        for (TextView title : titles(settings.findViewById(R.id.preferences), new ArrayList<>())) {
            shown.add(title.getText().toString());
        }
        List<String> expected = new ArrayList<>();
        for (int id : TITLES) {
            expected.add(context().getString(id));
        }
        assertEquals(expected, shown);
    }

    // Each change is stored under the fragment's key and reaches the running engine.
    @Test
    public void changesAreStoredAndReachTheEngine() throws Exception {
        openSettings();
        AlfanumTTSService service = join.service;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context());
        // Takes a baseline of broadcasts already sent, so that only this test's changes are
        // counted.
        int sent = broadcasts();

        click(R.string.pref_title_use22k_voice);
        assertTrue(prefs.getBoolean(SettingsFragment.use22kVoice, false));
        assertEquals(22050f, service.sampleRate, 0);
        slide(fragment().volumeSeekBar, 20);
        // A volume slider value of 20 yields a coefficient of 1.2, both stored and applied. The
        // comparison allows 1e-6 because the value is a float.
        assertEquals(1.2f, prefs.getFloat(SettingsFragment.volumeCoeff, 0), 1e-6);
        assertEquals(1.2f, service.volume, 1e-6);
        slide(fragment().rateSeekBar, 250);
        // Rate and pitch store the slider value itself as a float.
        assertEquals(250f, prefs.getFloat(SettingsFragment.rate, 0), 0);
        assertEquals(250f, service.speechRate, 0);
        slide(fragment().pitchSeekBar, 60);
        assertEquals(60f, prefs.getFloat(SettingsFragment.pitch, 0), 0);
        assertEquals(60f, service.pitch, 0);
        click(R.string.pref_title_overwrite_system);
        assertTrue(prefs.getBoolean(SettingsFragment.overwriteSystem, false));
        assertTrue(service.useCustomRate);
        click(R.string.pref_title_logging);
        assertTrue(prefs.getBoolean(SettingsFragment.logging, false));
        assertTrue(service.logEnabled);
        click(R.string.pref_title_spec_pronoun);
        // Special pronunciation starts on, so one click turns it off. Reading with default true
        // means a missing key would fail the check.
        assertFalse(prefs.getBoolean(SettingsFragment.specPronoun, true));
        assertFalse(service.specialPronunciationEnabled);
        click(R.string.pref_title_char_substitution);
        assertTrue(prefs.getBoolean(SettingsFragment.charSubstitution, false));
        assertTrue(service.characterSubstitutionEnabled);
        click(R.string.pref_title_force_language);
        assertTrue(prefs.getBoolean(SettingsFragment.forceLanguage, false));
        assertTrue(service.languageOverride);
        // Nine changes, nine broadcasts: 22k voice, volume, rate, pitch, overwrite, logging,
        // pronunciation, substitution and forced language.
        assertEquals(sent + 9, broadcasts());

        // The device-name settings are stored, but the count stays at nine, so they send no
        // prefChange broadcast.
        click(R.string.pref_title_use_device_name);
        assertTrue(prefs.getBoolean(SettingsFragment.useDeviceName, false));
        click(R.string.pref_title_change_device_name);
        AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(edit).getView()).setText("Moj telefon");
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Moj telefon", prefs.getString(SettingsFragment.deviceName, null));
        assertEquals(sent + 9, broadcasts());
    }

    // Reset rate and reset pitch put both back to 100, on the screen and in the engine.
    @Test
    public void resetPutsRateAndPitchBackTo100() throws Exception {
        openSettings();
        slide(fragment().rateSeekBar, 300);
        slide(fragment().pitchSeekBar, 200);

        click(R.string.pref_title_reset_rate);
        click(R.string.pref_title_reset_pitch);

        // Progress plus min gives the shown value. Reset brings it to 100 for both bars, as it
        // does the service's rate and pitch.
        assertEquals(100, fragment().rateSeekBar.seekBar.getProgress() + fragment().rateSeekBar.min);
        assertEquals(100, fragment().pitchSeekBar.seekBar.getProgress() + fragment().pitchSeekBar.min);
        assertEquals(100f, join.service.speechRate, 0);
        assertEquals(100f, join.service.pitch, 0);
    }

    // Play example speaks the test sentence with the screen's own engine.
    @Test
    public void playExampleSpeaksTheTestSentence() throws Exception {
        // A tap before the initializer task has made the engine speaks nothing and does not crash.
        List<Runnable> initializer = new ArrayList<>();
        // Async tasks are captured instead of run, so the first tap happens while
        // SettingsActivity.tts is still unset. Running them afterwards creates the engine.
        ShadowPausedAsyncTask.overrideExecutor(initializer::add);
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.playExampleButton).performClick();
        initializer.forEach(Runnable::run);
        await(() -> SettingsActivity.tts != null);

        settings.findViewById(R.id.playExampleButton).performClick();

        // The second tap, made once tts exists, must speak the test sentence.
        assertEquals(context().getString(R.string.test_sentence), shadowOf(SettingsActivity.tts).getLastSpokenText());
    }

    // The privacy button shows the privacy text, and OK closes it.
    @Test
    public void privacyButtonShowsThePrivacyText() throws Exception {
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();

        settings.findViewById(R.id.privacyButton).performClick();
        AlertDialog privacy = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(privacy.isShowing());
        // Both sides pass through Html.fromHtml and are compared as plain text, so markup in the
        // string resource does not break the match.
        assertEquals(Html.fromHtml(context().getString(R.string.privacy_text)).toString(),
                shadowOf(privacy).getMessage().toString());
        privacy.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(privacy.isShowing());
    }

    // Activated devices need a licence build: the default build says the option is not supported.
    @Test
    public void activatedDevicesAreNotSupportedInTheDefaultBuild() throws Exception {
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();

        settings.findViewById(R.id.activatedDevicesButton).performClick();

        assertEquals(context().getString(R.string.option_not_supported), ShadowToast.getTextOfLatestToast());
    }
}
