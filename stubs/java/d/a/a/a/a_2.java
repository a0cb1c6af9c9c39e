package d.a.a.a;

/** Stand-in for the Play billing library's AcknowledgePurchaseParams (obfuscated name): `a` the token. */
public class a_2 {
    public String a;

    public a_2(Object unused) {
    }
}
