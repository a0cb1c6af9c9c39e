package d.a.a.a;

import android.content.Context;

/** Stand-in for the Play billing library's BillingBroadcastManager (obfuscated name): `a` context, `b` receiver. */
public class y {
    public final Context a;
    public final z b;

    public y(Context context, i listener) {
        a = context;
        b = new z(listener, this);
    }
}
