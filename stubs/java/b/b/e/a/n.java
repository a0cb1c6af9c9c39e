package b.b.e.a;

import android.app.Activity;

/** Stand-in for the support library's fragment host (obfuscated name): `a` is the host Activity. */
public class n {
    public Activity a;

    public n(Activity activity) {
        a = activity;
    }
}
