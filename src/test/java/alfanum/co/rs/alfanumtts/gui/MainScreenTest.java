/*
 * Drives the main screen through its user-facing paths: copying voice data on first launch,
 * speaking typed text, picking a voice, opening settings, showing the privacy notice once, and
 * refusing storage permission. Each test starts from a launch helper of AppTest. Results are read
 * through Robolectric shadows of the static TextToSpeech, the activity, dialogs and toasts.
 * Effects that happen later are polled with await instead of being asserted right away.
 */
package alfanum.co.rs.alfanumtts.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import alfanum.co.rs.alfanumtts.AppTest;
import app.license2.StorageUtils;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.View;

import com.unicef.cboardSER.R;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class MainScreenTest extends AppTest {

    /**
     * The voices file in the app's voices directory shows whether voice data has been copied: it
     * either exists or not, and it has a length.
     */
    private static File voicesFile() {
        return new File(StorageUtils.getVoicesDir(context()), "voices");
    }

    // The first launch copies the voice data.
    @Test
    public void firstLaunchCopiesTheVoiceData() throws Exception {
        // The file must be absent first, so a non-zero length afterwards can only come from this
        // launch.
        assertFalse(voicesFile().exists());
        launchMain();

        assertTrue(voicesFile().length() > 0);
    }

    // Speak speaks the typed text.
    @Test
    public void speakSpeaksTheTypedText() throws Exception {
        MainActivity activity = launchMain();
        activity.inputText.setText("Dobar dan, kako ste?");
        activity.proceedButton.performClick();

        // Speaking happens asynchronously, so the test polls the shadow's last spoken text instead
        // of asserting right after the click.
        await(() -> "Dobar dan, kako ste?".equals(shadowOf(MainActivity.tts).getLastSpokenText()));
    }

    // The chosen voice becomes the engine's default and the one the app speaks with.
    @Test
    public void choosingAVoiceMakesItTheDefault() throws Exception {
        MainActivity activity = launchMain();
        // With two voices, 1 minus the selected position picks the other one: position 0 gives 1,
        // and position 1 gives 0.
        int other = 1 - activity.speakerSpinner.getSelectedItemPosition();
        String name = (String) activity.speakerSpinner.getItemAtPosition(other);
        activity.speakerSpinner.setSelection(other);

        await(() -> name.equals(PreferenceManager.getDefaultSharedPreferences(activity).getString("default_speaker", null)));
        // The chosen name must also come back as the service's default voice for language srp,
        // country SRB and an empty variant, and it must be the current voice of the shared
        // TextToSpeech.
        assertEquals(name, join.service.onGetDefaultVoiceNameFor("srp", "SRB", ""));
        assertEquals(name, shadowOf(MainActivity.tts).getCurrentVoice().getName());
    }

    // Settings opens the settings screen.
    @Test
    public void settingsOpensTheSettingsScreen() throws Exception {
        MainActivity activity = launchMain();
        activity.settingsButton.performClick();

        assertEquals(SettingsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    // The privacy notice shows on the first launch only, and OK closes it.
    @Test
    public void privacyNoticeShowsOnlyOnTheFirstLaunch() throws Exception {
        launchMain();
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(notice.isShowing());
        assertEquals(Html.fromHtml(context().getString(R.string.prominent_disclosure)).toString(),
                shadowOf(notice).getMessage().toString());
        notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the queued work, so the dismissal has taken effect before
        // isShowing is checked.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(notice.isShowing());

        // A second start must show no notice: its dialog field stays null, the latest dialog is
        // still the first one, and its progress bar later stops being visible.
        MainActivity second = startMain();
        assertNull(second.dialog);
        assertSame(notice, ShadowAlertDialog.getLatestAlertDialog());
        await(() -> second.progressBar.getVisibility() != View.VISIBLE);
    }

    // Refused storage permission is told and nothing starts.
    @Test
    public void refusedStoragePermissionStartsNothing() throws Exception {
        MainActivity activity = startMain();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Denies every requested permission, one PERMISSION_DENIED per requested name. They are
        // passed back with the request's own code so the activity matches them to its request.
        int[] denied = new int[request.requestedPermissions.length];
        Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, denied);
        shadowOf(android.os.Looper.getMainLooper()).idle();

        assertEquals(context().getString(R.string.permission_storage), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, activity.progressBar.getVisibility());
        assertNull(MainActivity.tts);
        assertFalse(voicesFile().exists());
    }
}
