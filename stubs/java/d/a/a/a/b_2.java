package d.a.a.a;

/** Stand-in for the Play billing library's AcknowledgePurchaseResponseListener (obfuscated name). */
public interface b_2 {
    void a(g billingResult);
}
