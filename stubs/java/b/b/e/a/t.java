package b.b.e.a;

import android.app.FragmentManager;

/** Stand-in for the support library's FragmentManager (obfuscated name), on the platform's. */
public class t {
    public final FragmentManager manager;

    public t(FragmentManager manager) {
        this.manager = manager;
    }

    /** A new transaction. */
    public B a() {
        return new b_2(manager.beginTransaction());
    }

    /** The fragment added under the tag, or null. */
    public i a(String tag) {
        return (i) manager.findFragmentByTag(tag);
    }
}
