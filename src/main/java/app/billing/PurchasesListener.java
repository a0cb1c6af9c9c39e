/*
 * Callback through which BillingManager forwards purchase updates when one is set.
 */
package app.billing;

import d.a.a.a.g;
import d.a.a.a.h;

import java.util.List;

public interface PurchasesListener {
    void onPurchasesUpdated(g billingResult, List<h> purchases);
}
