package app.license.config;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import com.unicef.cboardSER.R;

/**
 * Create a Activation Dialog.
 */

public class ActivationDialog extends b.b.e.a.e_2 {

    public ActivationDialogListener listener;

    /**
     * The host activity must implement ActivationDialogListener. Otherwise this throws, and no
     * button can report back.
     */
    @Override
    public void a(Activity activity) {
        I = true;
        // Verify that the host activity implements the callback interface

        try {
            // Instantiate the ActivationDialogListener so we can send events to the host
            listener = (ActivationDialogListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString()
                    + " must implement NoticeDialogListener");
        }
    }

    /**
     * Builds a dialog that lists the device's Google accounts and has a close button.
     */
    @Override
    public Dialog h(final Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(e());
        builder.setTitle(R.string.activation_dialog_title).setNegativeButton(R.string.close_button, new CancelClickListener(this));
        AccountManager manager = AccountManager.get(e());
        // Only accounts of type "com.google" are offered.
        Account[] accounts = manager.getAccountsByType("com.google");
        final CharSequence[] m_accountNames = new CharSequence[accounts.length];

        for (int i = 0; i < accounts.length; i++) {
            m_accountNames[i] = accounts[i].name;
        }

        // With no accounts, the dialog shows just the title and the close button.
        if (m_accountNames.length > 0) {
            builder.setItems(m_accountNames, new AccountClickListener(this, m_accountNames));
        }

        AlertDialog dialog = builder.create();
        return dialog;
    }

    /* Container Activity must implement this interface */
    public interface ActivationDialogListener {
        void onAccountSelected(String account);
        void onCancel();
    }
}
