package d.a.a.a;

import java.util.List;

/** Stand-in for the Play billing library's SkuDetailsResponseListener (obfuscated name). */
public interface k {
    void a(g billingResult, List<j> skuDetails);
}
