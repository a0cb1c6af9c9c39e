package d.a.a.a;

/** Stand-in for the Play billing library's buy-intent call that replaces a SKU (obfuscated name). */
public class I extends n {

    public I(d_2 client, f_2 params, j sku) {
        super(client, sku, null);
    }
}
