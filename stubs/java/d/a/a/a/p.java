package d.a.a.a;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** Stand-in for the Play billing library's SKU details query (obfuscated name): the asked SKUs the store offers. */
public class p implements Callable<Void> {
    public final d_2 client;
    public final List<w> skus;
    public final k listener;

    public p(d_2 client, String type, List<w> skus, String unused, k listener) {
        this.client = client;
        this.skus = skus;
        this.listener = listener;
    }

    @Override
    public Void call() {
        List<j> found = new ArrayList<>();
        for (j details : client.skuDetails) {
            for (w sku : skus) {
                if (sku.a.equals(details.b.optString("productId"))) {
                    found.add(details);
                }
            }
        }
        client.handler.post(() -> listener.a(u.l, found));
        return null;
    }
}
