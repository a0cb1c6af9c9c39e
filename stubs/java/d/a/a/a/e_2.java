package d.a.a.a;

/** Stand-in for the Play billing library's BillingClientStateListener (obfuscated name). */
public interface e_2 {
    /** Setup finished. */
    void a(g billingResult);

    /** Disconnected. */
    void a();
}
