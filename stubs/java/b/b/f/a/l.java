package b.b.f.a;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertController;

/** Stand-in for the support library's AlertDialog (obfuscated name), on the platform's AlertDialog. */
public class l extends AlertDialog {

    public l(Context context) {
        super(context);
    }

    public static class Builder {
        public final AlertController.AlertParams a;

        public Builder(Context context) {
            a = new AlertController.AlertParams(context);
        }

        /** Cancelable. */
        public Builder a(boolean cancelable) {
            a.r = cancelable;
            return this;
        }

        /** Title. */
        public Builder b(int titleId) {
            a.f = a.a.getText(titleId);
            return this;
        }

        /** Message. */
        public Builder a(int messageId) {
            a.h = a.a.getText(messageId);
            return this;
        }

        /** Positive button. */
        public Builder a(int textId, DialogInterface.OnClickListener listener) {
            a.i = a.a.getText(textId);
            a.k = listener;
            return this;
        }

        /** Creates the dialog the params describe. */
        public l a() {
            // Only the title, message, positive button and cancelable flag are applied, unlike the
            // support library, which applies every param and the cancel, dismiss and key
            // listeners.
            l dialog = new l(a.a);
            dialog.setTitle(a.f);
            dialog.setMessage(a.h);
            if (a.i != null) {
                dialog.setButton(DialogInterface.BUTTON_POSITIVE, a.i, a.k);
            }
            dialog.setCancelable(a.r);
            return dialog;
        }

        /** Creates and shows the dialog. */
        public l b() {
            l dialog = a();
            dialog.show();
            return dialog;
        }
    }
}
