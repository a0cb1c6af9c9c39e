package d.a.a.a;

import java.util.List;

/** Stand-in for the Play billing library's PurchasesUpdatedListener (obfuscated name). */
public interface i {
    void a(g billingResult, List<h> purchases);
}
