package d.a.a.a;

/** Stand-in for the Play billing library's BillingResult (obfuscated name): `a` response code, `b` debug message. */
public class g {
    public int a;
    public String b;

    public g() {
    }

    public g(int code, String debugMessage) {
        a = code;
        b = debugMessage;
    }
}
