package d.a.a.a;

/** Stand-in for the Play billing library's BillingClient (obfuscated name). */
public abstract class c_2 {
    /** Ready: connected to the store. */
    public abstract boolean a();

    /** The owned purchases of that type. */
    public abstract h.a a(String type);
}
