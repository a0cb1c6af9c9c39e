package b.b.e.a;

/** Stand-in for the support library's FragmentTransaction (obfuscated name). */
public abstract class B {
    /** Removes the fragment. */
    public abstract B a(i fragment);

    /** Adds the fragment into the view with that id. */
    public abstract B a(int containerViewId, i fragment);

    /** Adds the fragment without a view. */
    public abstract B a(i fragment, String tag);
}
