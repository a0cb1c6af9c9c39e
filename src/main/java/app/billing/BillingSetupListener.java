/*
 * Receives billing setup results. It sets BillingManager.connected to whether the response code is
 * 0 and sends a billing_ready broadcast either way, which needs BillingManager.application to be
 * set first. a() clears connected on disconnect.
 */
package app.billing;

import android.content.Intent;
import android.util.Log;

import d.a.a.a.e_2;
import d.a.a.a.g;

public class BillingSetupListener implements e_2 {

    public BillingSetupListener(BillingManager billingManager) {}

    public void a(g billingResult) {
        if (billingResult.a == 0) {
            BillingManager.connected = true;
            Log.d("BCU", "response OK");
        } else {
            BillingManager.connected = false;
            Log.d("BCU", "response NOT OK");
        }
        Intent i = new Intent();
        i.setAction("billing_ready");
        BillingManager.application.sendBroadcast(i);
    }

    public void a() {
        BillingManager.connected = false;
        Log.d("BCU", "disconnected");
    }
}
