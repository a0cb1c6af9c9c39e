package d.a.a.a;

/** Stand-in for the Play billing library's SKU query entry (obfuscated name): `a` the SKU. */
public class w {
    public final String a;

    public w(String sku, String unusedB, String unusedC) {
        a = sku;
    }
}
