/*
 * Launches the main screen and checks that its voice spinner holds exactly two voices and that the
 * spinner's selection is the name stored under default_speaker in the default shared preferences.
 */
package alfanum.co.rs.alfanumtts.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import alfanum.co.rs.alfanumtts.AppTest;

import android.preference.PreferenceManager;
import android.widget.SpinnerAdapter;

import org.junit.Test;

public class MainActivityTest extends AppTest {

    @Test
    public void launchFillsTheVoiceSpinnerAndStoresTheDefault() throws Exception {
        MainActivity activity = launchMain();

        SpinnerAdapter voices = activity.speakerSpinner.getAdapter();
        assertEquals(2, voices.getCount());
        // containsAll on a Set makes the check independent of order, so either voice may come
        // first in the adapter.
        assertTrue(java.util.Set.of("Voxtera Mira", "Voxtera Milan")
                .containsAll(java.util.List.of(voices.getItem(0), voices.getItem(1))));
        assertEquals(activity.speakerSpinner.getSelectedItem(),
                PreferenceManager.getDefaultSharedPreferences(activity).getString("default_speaker", null));
    }
}
