/*
 * Starts, via the package manager, the activity the manifest registers for each
 * TextToSpeech.Engine settings action, and checks what it returns. The data check passes and lists
 * srp, the sample text comes back for srp and SRB, and installing data finishes at once. Every
 * activity must set its result and finish itself.
 */
package alfanum.co.rs.alfanumtts.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import alfanum.co.rs.alfanumtts.AppTest;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.speech.tts.TextToSpeech;

import org.junit.Test;
import org.robolectric.Robolectric;

public class TtsSettingsActivitiesTest extends AppTest {

    /** Starts the activity the manifest names for the action, as Android's TTS settings do. */
    private static Activity start(Intent intent) throws Exception {
        // resolveActivity finds the manifest entry for the action. A null result means no activity
        // declares it, and the test fails with a NullPointerException here.
        ActivityInfo info = context().getPackageManager().resolveActivity(intent, 0).activityInfo;
        intent.setClassName(info.packageName, info.name);
        // Setting the resolved component and loading that class launches exactly the declared
        // activity, with the intent's action and extras kept.
        return Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity.class), intent).setup().get();
    }

    // The voice data check passes with Serbian.
    @Test
    public void checkTtsDataPassesWithSerbian() throws Exception {
        Activity activity = start(new Intent(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA));

        assertEquals(TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, shadowOf(activity).getResultCode());
        assertTrue(shadowOf(activity).getResultIntent()
                .getStringArrayListExtra(TextToSpeech.Engine.EXTRA_AVAILABLE_VOICES).contains("srp"));
        assertTrue(activity.isFinishing());
    }

    // The sample text for the settings' "listen to an example".
    @Test
    public void getSampleTextAnswersTheSampleText() throws Exception {
        Activity activity = start(new Intent(TextToSpeech.Engine.ACTION_GET_SAMPLE_TEXT)
                .putExtra("language", "srp").putExtra("country", "SRB").putExtra("variant", ""));

        // For srp, SRB and an empty variant, the result code must be LANG_AVAILABLE, with the
        // sentence in the sampleText extra.
        assertEquals(TextToSpeech.LANG_AVAILABLE, shadowOf(activity).getResultCode());
        assertEquals("Koristite Alfanum sintetizator govora",
                shadowOf(activity).getResultIntent().getStringExtra("sampleText"));
        assertTrue(activity.isFinishing());
    }

    // Installing data has nothing to do.
    @Test
    public void installTtsDataFinishesAtOnce() throws Exception {
        assertTrue(start(new Intent(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA)).isFinishing());
    }
}
