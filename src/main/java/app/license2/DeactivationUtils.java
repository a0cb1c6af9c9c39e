package app.license2;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.ConnectException;
import java.net.UnknownHostException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns a server deactivation request into a DeactivationResult. It checks connectivity first,
 * then calls ActivationClient.sendDeactivation and reads the "result" string of the answer. It
 * maps the failure reason codes to enum values and maps exceptions to GENERAL_ERROR or
 * CONNECTION_PROBLEM. When deleteIfSuccess is true, SUCCESSFUL, DEVICE_DELETED and DEVICE_BLOCKED
 * also run clearLicense.
 */
public class DeactivationUtils {
    public static String tag = "DeactivationUtils";

    public enum DeactivationResult {
        SUCCESSFUL,
        GENERAL_ERROR,
        CONNECTION_PROBLEM,
        DEVICE_DELETED,
        DEVICE_BLOCKED,
        UNKNOWN_ERROR
    }

    /**
     * Deactivates device
     * @param deleteIfSuccess If deactivation is successful, delete local license files
     */
    public static DeactivationResult deactivate(Context context, String accountName,
                                                String deviceID, boolean deleteIfSuccess) {
        // Returns without sending any request when neither Wi-Fi nor mobile is connected.
        if (!ConnectivityUtils.isConnectedTo(context, ConnectivityUtils.ConnectionType.BOTH)) {
            return DeactivationResult.CONNECTION_PROBLEM;
        }

        try {
            JSONObject deactResult = ActivationClient.sendDeactivation(accountName, deviceID, new WeakReference<Context>(context));

            if (deactResult.has("result")) {
                String strResult = "";
                try {
                    // If getString fails, strResult stays empty, matches neither marker below and
                    // ends as UNKNOWN_ERROR.
                    strResult = deactResult.getString("result");
                } catch (JSONException ee) {
                }

                // contains rather than equals, so other text around the marker is accepted.
                if (strResult.contains("device_deactivated")) {
                    if (deleteIfSuccess) { // Deleting local license and speakers files
                        clearLicense(context);
                    }
                    return DeactivationResult.SUCCESSFUL;
                } else if (strResult.contains("device_deactivation_failed")) {

                    // The reason is the text after the first ':', trimmed. For example,
                    // "device_deactivation_failed: -3" gives "-3" and so DEVICE_BLOCKED.
                    final String strReason = strResult.split(":")[1].trim();
                    if (strReason.equals(ActivationClient.errorGeneral)) {
                        return DeactivationResult.GENERAL_ERROR;
                    } else if (strReason.equals(ActivationClient.errorDeleted)) {
                        if (deleteIfSuccess) { // Deleting local license and speakers files
                            clearLicense(context);
                        }
                        return DeactivationResult.DEVICE_DELETED;
                    } else if (strReason.equals(ActivationClient.errorBlocked)) {
                        if (deleteIfSuccess) { // Deleting local license and speakers files
                            clearLicense(context);
                        }
                        return DeactivationResult.DEVICE_BLOCKED;
                    } else {
                        return DeactivationResult.UNKNOWN_ERROR;
                    }
                } else {
                    return DeactivationResult.UNKNOWN_ERROR;
                }
            } else {
                Log.e(tag,"Device cannot be activated.");
                return DeactivationResult.UNKNOWN_ERROR;
            }

        } catch (JSONException | UnknownHostException e) {
            Log.e(tag, e.getMessage());
            return DeactivationResult.GENERAL_ERROR;
        } catch (ConnectException e) {
            Log.e(tag, e.getMessage());
            // Server is unreachable
            return DeactivationResult.CONNECTION_PROBLEM;

        } catch (IOException e) {
            Log.e(tag, e.getMessage());
            return DeactivationResult.GENERAL_ERROR;
        }
    }

    /**
     * Deletes license and speakers files
     */
    public static void clearLicense(Context context) {
        // The delete results are ignored, and the "disable_activation" broadcast is sent even if
        // neither file existed.
        File licenseFile = new File(StorageUtils.getLicensePath(context));
        licenseFile.delete();
        File registeredUsers = new File(StorageUtils.getSpeakersPath(context));
        registeredUsers.delete();
        Intent statusIntent = new Intent();
        statusIntent.setAction("disable_activation");
        context.sendBroadcast(statusIntent);
    }

}
