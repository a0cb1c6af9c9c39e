/*
 * Tests the licence build's activation flows in MainActivity and SettingsActivity against a local
 * HTTPS ActivationServer, whose received query strings collect in the static
 * ActivationServer.queries. Before each test the licence build is switched on, both networks are
 * connected, ANDROID_ID is fixed and a fresh server starts on port 18443; it is stopped after the
 * test. Each test clicks buttons or answers dialogs, then checks the alert that follows a task's
 * progress dialog, toasts, shared preferences, files and which queries reached the server.
 * AppTest's launchMain supplies the running service, through join, that the daily licence check
 * uses.
 */
package alfanum.co.rs.alfanumtts.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import alfanum.co.rs.alfanumtts.AppTest;
import app.license.TtsConfig;
import app.license.config.ActivatedDevicesDialog;
import app.license2.PermissionUtils;
import app.license2.StorageUtils;
import app.tts.model.ActivatedDevice;

import activationserver.ActivationServer;

import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpsServer;
import com.unicef.cboardSER.R;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class ActivationTest extends AppTest {
    /**
     * Replaced when a test restarts the server, so stopServer stops whichever instance is current.
     */
    private HttpsServer server;

    @Before
    public void licenceBuild() throws Exception {
        // AppTest resets this flag after each test.
        TtsConfig.activated = true;
        network(true);
        // This identifier is what queries carry as i=, which asked(...) checks.
        Settings.Secure.putString(context().getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        // The query list is static and outlives a test, so it is cleared to keep asked() from
        // matching an earlier test's requests.
        ActivationServer.queries.clear();
        server = ActivationServer.start(18443, "target/activation/server.p12");
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /** Wi-Fi and mobile as on a device (Robolectric's network infos have no type names). */
    private static void network(boolean on) {
        // Both Wi-Fi and mobile get the same state, so off leaves no connected network at all.
        ConnectivityManager manager = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        for (int type : new int[]{ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE}) {
            // The state is looked up by name and the last argument sets isConnected, so both
            // follow the on flag.
            NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.valueOf(on ? "CONNECTED" : "DISCONNECTED"), type, 0, true, on);
            ReflectionHelpers.setField(info, "mTypeName", type == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
            shadowOf(manager).setNetworkInfo(type, info);
        }
    }

    /** The account picker started for result, past the permission requests; null if none. */
    private static IntentForResult picker(MainActivity activity) {
        IntentForResult found = null;
        // Drains every activity started for result and keeps the last one with request code 3
        // whose component names ChooseTypeAndAccount, skipping permission requests and anything
        // else.
        for (IntentForResult next; (next = shadowOf(activity).getNextStartedActivityForResult()) != null; ) {
            // Concatenating with an empty string turns a null component into the text null, so a
            // component-less intent is skipped rather than throwing.
            found = next.requestCode == 3 && ("" + next.intent.getComponent()).contains("ChooseTypeAndAccount") ? next : found;
        }
        return found;
    }

    private static void pickAccount(MainActivity activity) {
        activity.activateButton.performClick();
        // Result code -1 is RESULT_OK; picker must have found a request, or this throws a
        // NullPointerException.
        shadowOf(activity).receiveResult(picker(activity).intent, -1,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "user@mail.example"));
    }

    /** Checks the dialog that follows a task's progress dialog, then forgets it. */
    private static void assertResult(int title, int message) {
        // A ProgressDialog is itself an AlertDialog and appears first, so the wait lasts until a
        // different kind of dialog is the latest.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(text(title), shadowOf(dialog).getTitle().toString());
        assertEquals(text(message), shadowOf(dialog).getMessage().toString());
        dialog.dismiss();
        // Without the reset the next assertResult would find this dismissed dialog at once.
        ShadowAlertDialog.reset();
    }

    private static boolean asked(String... parts) {
        // True only when a single query contains every part, so asked("topic=deactivate", "i=...")
        // needs both in the same request.
        return ActivationServer.queries.stream().anyMatch(q -> Arrays.stream(parts).allMatch(q::contains));
    }

    private static String text(int id) {
        return context().getString(id);
    }

    private static SharedPreferences shared() {
        // The activation state lives in a preferences file named by a string resource, separate
        // from the default preferences.
        return context().getSharedPreferences(text(R.string.shared_pref), Context.MODE_PRIVATE);
    }

    // Activate → account picker → request → the server's refusal asks to pay; offline → connection dialog.
    @Test
    public void activateAsksTheServerForThePickedAccount() throws Exception {
        MainActivity activity = launchMain();
        assertEquals(View.VISIBLE, activity.activateButton.getVisibility());
        // Offline, the connection dialog shows and no request leaves the device.
        network(false);
        pickAccount(activity);
        assertResult(R.string.activation_error_title, R.string.activation_error_message_1);
        assertTrue(ActivationServer.queries.isEmpty());

        network(true);
        pickAccount(activity);
        assertResult(R.string.activation_error_title2, R.string.payment);
        // The e-mail is URL-encoded, so @ arrives as %40.
        assertTrue(asked("topic=activate", "email=user%40mail.example", "i=9774d56d682e549c"));
        // The picked account is stored even though the server refused the activation.
        assertEquals("user@mail.example", shared().getString("gmail_activated", null));
    }

    // Storage permission missing → activation permissions asked; Allow → picker on resume; cancel → toast.
    @Test
    public void activateWithoutStorageAsksPermissionsThenShowsThePicker() throws Exception {
        MainActivity activity = launchMain();
        // Permission is taken away after launch, so the activate button finds storage missing.
        shadowOf(activity.getApplication()).denyPermissions(PermissionUtils.requiredPermissions);
        activity.activateButton.performClick();
        // Request code 2 marks the activation's permission request, distinct from code 3 for the
        // picker.
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(List.of(activity.permissions), List.of(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        allow(activity);
        // Allow alone does not start the picker; it appears only after the pause and resume that
        // follow.
        assertNull(picker(activity));

        new Instrumentation().callActivityOnPause(activity);
        new Instrumentation().callActivityOnResume(activity);
        // Result code 0 is RESULT_CANCELED with no data, which yields the choose-account toast.
        shadowOf(activity).receiveResult(picker(activity).intent, 0, null);
        assertEquals(text(R.string.choose_account), ShadowToast.getTextOfLatestToast());
    }

    // Deactivate → confirm; Cancel sends nothing, OK asks the server and shows its refusal.
    @Test
    public void deactivateConfirmsThenShowsTheServersRefusal() throws Exception {
        MainActivity activity = launchMain();
        activity.deactivateButton.performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(text(R.string.deactivate_message), shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(confirm.isShowing());
        // Cancel opened no progress or result dialog, since the confirmation is still the latest
        // one.
        assertSame(confirm, ShadowAlertDialog.getLatestAlertDialog());

        activity.deactivateButton.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The same confirmation dialog is opened again, and this time its OK button sends the
        // deactivation request.
        assertResult(R.string.deactivation_error_title, R.string.deactivation_error_message_2);
        assertTrue(asked("topic=deactivate", "i=9774d56d682e549c"));
    }

    // Activated devices refused without the licence build, when bought in-app, and without a licence.
    @Test
    public void activatedDevicesAreRefusedBeforeTheLicenceCheck() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        View button = settings.findViewById(R.id.activatedDevicesButton);
        // The three refusals come in this order: not the licence build, bought in-app, then no
        // licence.
        TtsConfig.activated = false;
        button.performClick();
        assertEquals(text(R.string.option_not_supported), ShadowToast.getTextOfLatestToast());

        TtsConfig.activated = true;
        shared().edit().putBoolean("inap", true).commit();
        button.performClick();
        assertEquals(text(R.string.option_not_supported_google), ShadowToast.getTextOfLatestToast());

        shared().edit().putBoolean("inap", false).commit();
        button.performClick();
        assertEquals(text(R.string.get_activated_devices_not_allowed), ShadowToast.getTextOfLatestToast());
        // None of the refusals opened any dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    // Behind the licence check: no devices → no dialog; the devices dialog's row button deactivates that device.
    @Test
    public void activatedDevicesDialogDeactivatesTheChosenDevice() throws Exception {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The task is built directly, skipping the button's licence check.
        SettingsActivity.GetActivatedDevicesTask fetch = settings.new GetActivatedDevicesTask(settings);
        fetch.execute();
        await(() -> fetch.getStatus() == AsyncTask.Status.FINISHED);
        assertTrue(asked("topic=show_devices"));
        // The progress dialog was the only dialog and is closed again, so an empty device list
        // opens no devices dialog.
        assertSame(fetch.progressDialog, ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(fetch.progressDialog.isShowing());

        // org.json accepts the unquoted keys and values here, giving one device row.
        settings.activatedDevices.add(ActivatedDevice.fromJson(new JSONObject("{device_manufacturer:Acme,"
                + "device_model:X1,device_identifier:'000000000000abcd',id:7,activation_datetime:'2024-05-01',device_name:p}")));
        // A second task's onPostExecute is called directly with SUCCESSFUL to show the list that
        // now holds the added device.
        settings.new GetActivatedDevicesTask(settings).onPostExecute(SettingsActivity.CheckActivatedDevicesStatus.SUCCESSFUL);
        // Waits until the lookup by deviceDialogTag returns the dialog.
        await(() -> settings.e().a(settings.deviceDialogTag) != null);
        ActivatedDevicesDialog devices = (ActivatedDevicesDialog) settings.e().a(settings.deviceDialogTag);
        assertTrue(devices.da.isShowing());
        assertEquals(1, devices.listView.getChildCount());
        View row = devices.listView.getChildAt(0);
        assertEquals("Acme X1", ((TextView) row.findViewById(R.id.model)).getText().toString());
        assertEquals("2024-05-01", ((TextView) row.findViewById(R.id.date)).getText().toString());

        row.findViewById(R.id.deactivateDeviceButton).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // The confirmation message is the resource text, a space, then manufacturer and model.
        assertEquals(text(R.string.deactivate_message_2) + " Acme X1", shadowOf(confirm).getMessage().toString());
        // Opening the confirmation leaves the devices dialog no longer showing.
        assertFalse(devices.da.isShowing());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertResult(R.string.deactivation_error_title, R.string.deactivation_error_message_2);
        // The query carries the chosen device's identifier, not this device's ANDROID_ID.
        assertTrue(asked("topic=deactivate", "i=000000000000abcd"));
    }

    // A day after the last check synthesis re-checks: no server → an hour on; revoke → licence gone; in-app → time only.
    @Test
    public void dailyCheckRetriesRevokesOrOnlyMovesTheTime() throws Exception {
        launchMain();
        SharedPreferences defaults = PreferenceManager.getDefaultSharedPreferences(context());
        // Two days ago, so the one-day interval has passed and the next synthesis checks the
        // licence.
        long old = System.currentTimeMillis() - 2 * 24 * 3600 * 1000L;
        server.stop(0);
        recheck(old);
        // With the server stopped, last_check moves forward by exactly one hour from old (3600000
        // ms), i.e. 47 hours back, so the next synthesis tries again.
        await(() -> defaults.getLong("last_check", 0) == old + 3600 * 1000L && !join.service.checkingLicense);

        File license = new File(StorageUtils.getLicensePath(context()));
        File speakers = new File(StorageUtils.getSpeakersPath(context()));
        // Stored licence and speakers files are written so their deletion by a revoke can be seen.
        Files.writeString(license.toPath(), "stored");
        Files.writeString(speakers.toPath(), "stored");
        server = ActivationServer.start(18443, "target/activation/server.p12");
        long now = System.currentTimeMillis();
        recheck(old);
        // Success sets last_check to the current time, which is at least the moment taken before
        // the check.
        await(() -> defaults.getLong("last_check", 0) >= now && !join.service.checkingLicense);
        assertTrue(asked("topic=check_activation", "i=9774d56d682e549c"));
        // The server's answer revokes the licence: both files are deleted and enable_activation is
        // broadcast.
        assertFalse(license.exists() || speakers.exists());
        assertTrue(shadowOf(join.service.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> "enable_activation".equals(i.getAction())));

        ActivationServer.queries.clear();
        // With an in-app purchase the check only moves last_check and sends no query.
        shared().edit().putBoolean("inap", true).commit();
        long later = System.currentTimeMillis();
        recheck(old);
        await(() -> defaults.getLong("last_check", 0) >= later);
        assertTrue(ActivationServer.queries.isEmpty());
    }

    private void recheck(long lastCheck) {
        // Setting these service fields makes the next synthesis run the daily check; synthesize
        // first waits for the engine to open.
        join.service.activated = true;
        join.service.lastCheckTime = lastCheck;
        join.synthesize("Dobar dan.", null);
    }
}
