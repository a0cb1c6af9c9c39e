/*
 * Forwards the account name at the clicked index to the owning dialog's listener; the array must
 * be the one given to the dialog's item list so that indices match.
 */
package app.license.config;

import android.content.DialogInterface;

/**
 * AccountClickListener
 */
public class AccountClickListener implements DialogInterface.OnClickListener {

    public final CharSequence[] accountNames;
    public final ActivationDialog dialog;

    public AccountClickListener(ActivationDialog dialog, CharSequence[] m_accountNames) {
        super();
        this.dialog = dialog;
        this.accountNames = m_accountNames;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        dialog.listener.onAccountSelected(accountNames[i].toString());
    }
}
