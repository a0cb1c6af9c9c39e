package d.a.a.a;

import android.os.Bundle;

/** Stand-in for the Play billing library's buy-intent call with extra params (obfuscated name). */
public class J extends n {

    public J(d_2 client, int apiVersion, j sku, String type, f_2 params, Bundle buyParams) {
        super(client, sku, type);
    }
}
