package app.license2;

import app.license.config.SettingsFragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import com.unicef.cboardSER.R;

import app.license.TtsConfig;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Talks to the activation server over HTTPS. Each method builds a GET URL from three parts: the
 * activation_server_url string resource plus a topic, the 7-character account fingerprint from
 * AuthUtils.accountHash, and the TtsConfig.language value. It then opens the connection, reads the
 * first line of the answer and parses it as a JSON object. The methods share no state and can be
 * called in any order. Each needs the Context held by the WeakReference to still be reachable,
 * because ctx.get() is used directly. Network and parse failures reach the caller as IOException
 * or JSONException.
 */
public class ActivationClient {
    /**
     * Activation failure codes. errorUnknown and errorInvalid use the same strings as errorGeneral
     * and errorDeleted below, so a bare code only has meaning next to the topic of the answer it
     * came from.
     */
    public static String errorUnknown = "-1";
    public static String errorInvalid = "-2";
    public static String errorLimit = "-4";
    public static String errorDuplicate = "-5";

    // Deactivation failure reasons
    public static String errorGeneral = "-1";
    /**
     * DeactivationUtils compares these against the text after the colon in a
     * "device_deactivation_failed" result.
     */
    public static String errorDeleted = "-2";
    public static String errorBlocked = "-3";

    // Check failure reasons that mean the license was taken back
    public static String firstRevokeReason = "-2";
    /**
     * The four revoke codes. "-2" and "-3" are the same strings as errorDeleted and errorBlocked.
     */
    public static String secondRevokeReason = "-3";
    public static String thirdRevokeReason = "-6";
    public static String fourthRevokeReason = "-7";


    /**
     * Deactivates the device
     * @throws IOException
     * @throws JSONException
     */
    public static JSONObject sendDeactivation(String accountName, String deviceID,
                                             WeakReference<Context> ctx)
            throws IOException, JSONException {
        InputStream in = null;
        HttpsURLConnection urlConnection = null;

        // The account fingerprint goes in parameter "d" here, where activation uses "a". The
        // device ID is taken from the caller, not from AuthUtils.getAndroidId as in sendActivation
        // and queryActivation.
        final String deactivateURL = ctx.get().getResources().getString(R.string.activation_server_url)
                + "/?topic=deactivate&d=" + AuthUtils.accountHash(accountName) +
                "&i=" + deviceID.toString()+
                "&lang="+ TtsConfig.language;

        URL url = null;
        try {
            url = new URL(deactivateURL);
        } catch (MalformedURLException e) {
        }

        try {
            urlConnection = (HttpsURLConnection) url.openConnection();
            in = new BufferedInputStream(urlConnection.getInputStream());

            // Only the first line of the body is read, so the server's JSON must fit on one line
            // or the parse below throws JSONException.
            String activationAnswer = new BufferedReader(new InputStreamReader(in)).readLine();

            JSONObject actStatus = new JSONObject(activationAnswer);

            return actStatus;
        } finally {
            // Close errors are swallowed so they cannot replace the returned result or an
            // exception already being thrown. The connection is disconnected after the stream is
            // closed.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }

            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }

    /**
     * Activates the device
     * @param accountName Gmail account
     * @throws IOException
     * @throws JSONException
     */
    public static JSONObject sendActivation(String accountName, WeakReference<Context> ctx)
            throws IOException, JSONException {
        String strActURL;

        InputStream in = null;
        HttpsURLConnection urlConnection = null;

        // accountHash returns an empty string on failure. The request is still built in that case,
        // with an empty "a" value.
        String accountHash = AuthUtils.accountHash(accountName);
        // getAndroidId pads the ID to 16 characters, the same padded form isLicensed hashes.
        String deviceID = AuthUtils.getAndroidId(ctx.get());

        strActURL = ctx.get().getResources().getString(R.string.activation_server_url)
                + "/?topic=activate&a=" + accountHash + "&i=" + deviceID;

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx.get());
        // "&e=1" is appended on every activation. sharedPref is only read for the device-name
        // option below.
        strActURL += "&e=1";

        // Manufacturer, model, email and device name are URL-encoded as UTF-8 because they can
        // contain spaces or symbols. The hash, ID and language are appended as they are.
        strActURL += "&manufacturer=" + URLEncoder.encode(Build.MANUFACTURER, "UTF-8");
        strActURL += "&model=" + URLEncoder.encode(Build.MODEL, "UTF-8");
        strActURL += "&email=" + URLEncoder.encode(accountName, "UTF-8");

        boolean deviceNameUsed = sharedPref.getBoolean(SettingsFragment.useDeviceName, false);
        if (deviceNameUsed) {
            // If the device-name option is on but no name was saved, the pref_device string
            // resource is sent instead.
            String deviceName = sharedPref.getString(SettingsFragment.deviceName, ctx.get().getString(R.string.pref_device));
            strActURL += "&device_name=" + URLEncoder.encode(deviceName, "UTF-8");
        }

        strActURL += "&lang=" + TtsConfig.language;

        URL url = null;
        try {
            url = new URL(strActURL);
        } catch (MalformedURLException e) {
        }

        try {
            urlConnection = (HttpsURLConnection) url.openConnection();

            in = new BufferedInputStream(urlConnection.getInputStream());

            String activationAnswer = new BufferedReader(new InputStreamReader(in)).readLine();

            JSONObject actStatus = new JSONObject(activationAnswer);

            return actStatus;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }

            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }


    /**
     * Fetches active devices list
     * @throws IOException
     * @throws JSONException
     */
    public static JSONObject fetchDevices(String accountName, WeakReference<Context> ctx)
            throws IOException, JSONException {
        String strActURL;

        InputStream in = null;
        HttpsURLConnection urlConnection = null;

        String accountHash = AuthUtils.accountHash(accountName);


        // Listing devices needs only the account fingerprint, sent under the name account_hash
        // rather than "a".
        strActURL = ctx.get().getResources().getString(R.string.activation_server_url)
                + "/?topic=show_devices&account_hash=" + accountHash + "&lang="+ TtsConfig.language;


        URL url = null;
        try {
            url = new URL(strActURL);
        } catch (MalformedURLException e) {
        }

        try {
            urlConnection = (HttpsURLConnection) url.openConnection();

            in = new BufferedInputStream(urlConnection.getInputStream());

            String activationAnswer = new BufferedReader(new InputStreamReader(in)).readLine();

            JSONObject actStatus = new JSONObject(activationAnswer);

            return actStatus;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }

            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }

    /**
     * Asks the server whether this device is still activated
     * @param accountName Gmail account
     * @throws IOException
     * @throws JSONException
     */
    public static JSONObject queryActivation(String accountName, WeakReference<Context> ctx)
            throws IOException, JSONException {
        // Same account and device parameters as sendActivation, without the device details or the
        // "e" flag.
        String strCheckURL = ctx.get().getResources().getString(R.string.activation_server_url)
                + "/?topic=check_activation&a=" + AuthUtils.accountHash(accountName)
                + "&i=" + AuthUtils.getAndroidId(ctx.get()) + "&lang=" + TtsConfig.language;

        // A malformed URL here reaches the caller as MalformedURLException, which is an
        // IOException.
        HttpsURLConnection urlConnection = (HttpsURLConnection) new URL(strCheckURL).openConnection();
        // try-with-resources closes the stream before the finally block disconnects, the same
        // order as in the methods above.
        try (InputStream in = new BufferedInputStream(urlConnection.getInputStream())) {
            return new JSONObject(new BufferedReader(new InputStreamReader(in)).readLine());
        } finally {
            urlConnection.disconnect();
        }
    }
}
