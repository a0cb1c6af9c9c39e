/*
 * Handles the two payment dialog buttons for MainActivity and records the chosen path in the
 * shared "inap" preference.
 */
package app.license.config;

import alfanum.co.rs.alfanumtts.gui.MainActivity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.widget.Toast;

import com.unicef.cboardSER.R;

import app.license2.PermissionUtils;
import app.billing.BillingManager;

/**
 * Acivation Button Handler
 */
public class ActivationButtonHandler implements PaymentDialogFragment.OnButtonClick {

    public final MainActivity activity;

    public ActivationButtonHandler(MainActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onActivate() {
        // On API 23 and later, missing permissions are requested and the account picker is not
        // opened in this call; earlier versions grant permissions at install, so the picker opens
        // directly.
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            if (PermissionUtils.hasMissingPermissions(activity, PermissionUtils.requiredPermissions)) {
                activity.requestPermissions(activity.permissions, MainActivity.getActivationPermissionRequest(activity));
            }
            else {
                MainActivity.showAccountPickerFor(activity);
            }
        }
        else {
            MainActivity.showAccountPickerFor(activity);
        }

        // "inap" is written false after either branch, even when only the permission request was
        // made.
        SharedPreferences.Editor editor = activity.getSharedPreferences(activity.getString(R.string.shared_pref), Context.MODE_PRIVATE).edit();
        editor.putBoolean("inap", false);
        editor.apply();
    }

    @Override
    public void onPurchase() {

        // Only a connected billing manager gets "inap" set true and the SKU query; otherwise a
        // toast appears and the preference is left as it was.
        if (BillingManager.connected) {
            SharedPreferences.Editor editor = activity.getSharedPreferences(activity.getString(R.string.shared_pref), Context.MODE_PRIVATE).edit();
            editor.putBoolean("inap", true);
            editor.apply();
            MainActivity.querySkuDetails(activity);
        }
        else
            Toast.makeText(activity, activity.getString(R.string.google_activation_not_supported), Toast.LENGTH_LONG).show();

    }
}
