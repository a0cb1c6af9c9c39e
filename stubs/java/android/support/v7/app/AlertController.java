package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;

/** Stand-in for the support library's AlertController: only the params that l.Builder fills. */
public class AlertController {

    public static class AlertParams {
        /** The context. */
        public final Context a;
        /** Title. */
        public CharSequence f;
        /** Message. */
        public CharSequence h;
        /** Positive button text. */
        public CharSequence i;
        /** Positive button listener. */
        public DialogInterface.OnClickListener k;
        /** Cancelable. */
        public boolean r = true;

        public AlertParams(Context context) {
            a = context;
        }
    }
}
