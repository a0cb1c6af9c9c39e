package b.b.e.a;

import android.app.FragmentTransaction;

/** Stand-in for the support library's BackStackRecord (obfuscated name), on the platform's transaction. */
public class b_2 extends B {
    public final FragmentTransaction transaction;
    /** Adding to the back stack is allowed. */
    public boolean j = true;
    /** Add to the back stack. */
    public boolean i;
    /** The back-stack name. */
    public String k;

    public b_2(FragmentTransaction transaction) {
        this.transaction = transaction;
    }

    @Override
    public B a(b.b.e.a.i fragment) {
        transaction.remove(fragment);
        return this;
    }

    @Override
    public B a(int containerViewId, b.b.e.a.i fragment) {
        transaction.add(containerViewId, fragment);
        return this;
    }

    @Override
    public B a(b.b.e.a.i fragment, String tag) {
        transaction.add(fragment, tag);
        return this;
    }

    /** Commits; returns the back-stack id, or -1. */
    public int a(boolean allowStateLoss) {
        if (i) {
            transaction.addToBackStack(k);
        }
        return allowStateLoss ? transaction.commitAllowingStateLoss() : transaction.commit();
    }
}
