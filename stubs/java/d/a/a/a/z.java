package d.a.a.a;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Stand-in for the Play billing library's purchases receiver (obfuscated name): hands the store's
 * PURCHASES_UPDATED broadcast to the purchases listener. `b` registered, `c` its manager.
 */
public class z extends BroadcastReceiver {
    public final i a;
    public boolean b;
    public final y c;

    public z(i listener, y manager) {
        a = listener;
        c = manager;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        g result = new g(d.b.a.a.a.a.a_2.a(extras, "BillingBroadcastManager"),
                d.b.a.a.a.a.a_2.b(extras, "BillingBroadcastManager"));
        List<h> purchases = null;
        ArrayList<String> data = extras == null ? null : extras.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
        if (data != null) {
            purchases = new ArrayList<>();
            for (String json : data) {
                try {
                    // Purchases get a null signature in this stub, whereas the Play billing
                    // library takes each one from the broadcast's signature list.
                    purchases.add(new h(json, null));
                } catch (JSONException e) {
                    d.b.a.a.a.a.a_2.b("BillingBroadcastManager", "Cannot read the purchase: " + e);
                }
            }
        }
        a.a(result, purchases);
    }
}
