/*
 * Handles the billing response for the product details list on the calling thread. Codes -1 and 2
 * to 6 show a toast. Code 0 stores the list on the activity and passes each held item whose
 * productId equals TtsConfig.productId to activity.handlePurchase. When none matches, the first
 * returned entry goes through parameter checks and client capability guards, is packed into a
 * buy-parameter bundle and run as a task, and its result is awaited for up to 5 seconds. A zero
 * result starts ProxyBillingActivity; a failed guard, an error code or an exception hands a result
 * to the client and ends.
 */
package app.license.config;

import alfanum.co.rs.alfanumtts.gui.MainActivity;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.android.billingclient.api.ProxyBillingActivity;
import com.unicef.cboardSER.R;

import app.license.TtsConfig;

import d.a.a.a.I;
import d.a.a.a.J;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the SKU details response and launches the purchase flow.
 */
public class PurchaseResponseHandler implements d.a.a.a.k {

    public final MainActivity activity;

    public PurchaseResponseHandler(MainActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void a(d.a.a.a.g billingResult, List<d.a.a.a.j> purchases) {
        // Codes -1 and 2 through 6 share one toast showing the code and the message, 0 is the only
        // path that goes on, and any other value falls to default and does nothing.
        int responseCode = billingResult.a;
        switch (responseCode) {
            case -1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
                int responseCodeTmp = billingResult.a;
                String debugMessage = billingResult.b;
                Toast.makeText(activity, Integer.toString(responseCodeTmp) + " " + debugMessage, Toast.LENGTH_LONG).show();
                break;
            case 0:
                // The list is stored on the activity first, even when it later turns out to be
                // empty.
                MainActivity.setSkuDetailsList(activity, purchases);

                Log.d("MainActivity", "onSkuDetailsResponse: debug message  "+billingResult.b);
                boolean found = false;
                // Items come from activity.billingClient queried with "inapp". Each item's JSON
                // productId is compared with TtsConfig.productId, and every match is passed to
                // handlePurchase with the position indexOf reports, which is that of the first
                // equal element.
                List<d.a.a.a.h> purchaseList = activity.billingClient.a("inapp").a;
                for (d.a.a.a.h item:  purchaseList) {
                    JSONObject obj = item.c;
                    String id = obj.optString("productId");
                    if (id.equals(TtsConfig.productId)) {
                        activity.handlePurchase(item, purchaseList.indexOf(item));
                        found = true;
                    }
                }

                // A purchase is launched only when nothing matched, for example with an empty list
                // or with items whose productIds all differ from TtsConfig.productId.
                if (purchaseList.isEmpty() || !found) {
                    // Only the first returned entry is offered; a null or empty list shows the
                    // no-items toast instead.
                    if (purchases != null && !purchases.isEmpty()) {
                        d.a.a.a.j item = purchases.get(0);
                        ArrayList<d.a.a.a.j> additionalSkuDetailsList = new ArrayList<>();
                        additionalSkuDetailsList.add(item);

                        // Validation of the flow parameters
                        if (additionalSkuDetailsList.isEmpty()) {
                            throw new IllegalArgumentException("SkuDetails must be provided.");
                        }
                        for (int index = 0; index < additionalSkuDetailsList.size(); index++) {
                            if (additionalSkuDetailsList.get(index) == null) {
                                throw new IllegalArgumentException("SKU cannot be null.");
                            }
                        }
                        // The type and package-name checks compare every entry with the first, so
                        // they can fail only when the list holds two or more entries.
                        if (additionalSkuDetailsList.size() > 1) {
                            d.a.a.a.j firstDetails = additionalSkuDetailsList.get(0);
                            String firstType = firstDetails.b.optString("type");
                            for (int index = 0; index < additionalSkuDetailsList.size(); index++) {
                                if (!firstType.equals(additionalSkuDetailsList.get(index).b.optString("type"))) {
                                    throw new IllegalArgumentException("SKUs should have the same type.");
                                }
                            }
                            String firstPackageName = firstDetails.b.optString("packageName");
                            for (int index = 0; index < additionalSkuDetailsList.size(); index++) {
                                if (!firstPackageName.equals(additionalSkuDetailsList.get(index).b.optString("packageName"))) {
                                    throw new IllegalArgumentException("All SKUs must have the same package name.");
                                }
                            }
                        }
                        // bsParams.a is true exactly when the first entry's packageName is
                        // nonempty; every other field is set to null, 0 or false, and the guards
                        // below read these values.
                        d.a.a.a.f_2 bsParams = new d.a.a.a.f_2(null);
                        bsParams.a = !additionalSkuDetailsList.get(0).b.optString("packageName").isEmpty();
                        bsParams.b = null;
                        bsParams.e = null;
                        bsParams.c = null;
                        bsParams.d = null;
                        bsParams.f = 0;
                        bsParams.g = additionalSkuDetailsList;
                        bsParams.h = false;

                        // Launch of the billing flow
                        d.a.a.a.d_2 client = (d.a.a.a.d_2) activity.billingClient;
                        // Each guard below passes a fixed value to client.a and breaks out of the
                        // switch, so no purchase screen is started, and the order of the guards
                        // decides which value is reported.
                        if (!client.a()) {
                            client.a(d.a.a.a.u.m);
                            break;
                        }
                        ArrayList<d.a.a.a.j> flowSkuDetails = new ArrayList<>();
                        flowSkuDetails.addAll(bsParams.g);
                        d.a.a.a.j firstSku = flowSkuDetails.get(0);
                        String skuType = firstSku.b.optString("type");
                        // A "subs" entry is stopped unless client.i is set; other types pass this
                        // check.
                        if (skuType.equals("subs") && !client.i) {
                            d.b.a.a.a.a.a_2.b("BillingClient", "Current client doesn't support subscriptions.");
                            client.a(d.a.a.a.u.o);
                            break;
                        }
                        // bsParams.c was set to null above, so hasOldSku is false and the next
                        // guard passes.
                        boolean hasOldSku = bsParams.c != null;
                        if (hasOldSku && !client.j) {
                            d.b.a.a.a.a.a_2.b("BillingClient", "Current client doesn't support subscriptions update.");
                            client.a(d.a.a.a.u.p);
                            break;
                        }
                        // With b and e null, f 0 and h false as set above, hasExtraParams reduces
                        // to bsParams.a, so a nonempty packageName requires client.l.
                        boolean hasExtraParams = bsParams.h || bsParams.b != null || bsParams.e != null
                                || bsParams.f != 0 || bsParams.a;
                        if (hasExtraParams && !client.l) {
                            d.b.a.a.a.a.a_2.b("BillingClient",
                                    "Current client doesn't support extra params for buy intent.");
                            client.a(d.a.a.a.u.h);
                            break;
                        }
                        if (flowSkuDetails.size() > 1 && !client.r) {
                            d.b.a.a.a.a.a_2.b("BillingClient", "Current client doesn't support multi-item purchases.");
                            client.a(d.a.a.a.u.q);
                            break;
                        }
                        // Joins each entry's string form with ", ", so two entries give "A, B";
                        // the result appears only in log text.
                        String skuList = "";
                        for (int index = 0; index < flowSkuDetails.size(); index++) {
                            skuList = skuList + flowSkuDetails.get(index);
                            if (index < flowSkuDetails.size() - 1) {
                                skuList = skuList + ", ";
                            }
                        }
                        d.b.a.a.a.a.a_2.a("BillingClient",
                                "Constructing buy intent for " + skuList + ", item type: " + skuType);
                        Future<?> future;
                        // client.l chooses between building a buy-parameter bundle for a J task
                        // and handing only the entry and its type to an n task.
                        if (client.l) {
                            Bundle buyParams = d.b.a.a.a.a.a_2.a(bsParams, client.n, client.s, client.b);
                            if (!firstSku.b.optString("skuDetailsToken").isEmpty()) {
                                buyParams.putString("skuDetailsToken", firstSku.b.optString("skuDetailsToken"));
                            }
                            ArrayList<String> skuDetailsTokens = new ArrayList<>();
                            ArrayList<String> offerIdTokens = new ArrayList<>();
                            boolean hasOfferIdToken = false;
                            // Token lists are built per entry. skuDetailsTokens keeps only
                            // nonempty tokens, while offerIdTokens keeps one slot per entry, so
                            // its positions match flowSkuDetails. A slot is empty when sku.a holds
                            // no offer_id_token or is not valid JSON.
                            for (int index = 0; index < flowSkuDetails.size(); index++) {
                                d.a.a.a.j sku = flowSkuDetails.get(index);
                                if (!sku.b.optString("skuDetailsToken").isEmpty()) {
                                    skuDetailsTokens.add(sku.b.optString("skuDetailsToken"));
                                }
                                String offerIdToken = "";
                                try {
                                    offerIdToken = new JSONObject(sku.a).optString("offer_id_token");
                                } catch (JSONException e) {
                                    // Unparsable details leave the offer token empty
                                }
                                offerIdTokens.add(offerIdToken);
                                hasOfferIdToken |= !TextUtils.isEmpty(offerIdToken);
                            }
                            if (!skuDetailsTokens.isEmpty()) {
                                buyParams.putStringArrayList("skuDetailsTokens", skuDetailsTokens);
                            }
                            // Any nonempty offer token requires client.r; otherwise the flow stops
                            // before the list is added.
                            if (hasOfferIdToken) {
                                if (!client.r) {
                                    client.a(d.a.a.a.u.i);
                                    break;
                                }
                                buyParams.putStringArrayList("SKU_OFFER_ID_TOKEN_LIST", offerIdTokens);
                            }
                            if (!TextUtils.isEmpty(firstSku.b.optString("packageName"))) {
                                buyParams.putString("skuPackageName", firstSku.b.optString("packageName"));
                            }
                            if (!TextUtils.isEmpty(client.u_2)) {
                                buyParams.putString("accountName", client.u_2);
                            }
                            if (flowSkuDetails.size() > 1) {
                                ArrayList<String> additionalSkus = new ArrayList<>(flowSkuDetails.size() - 1);
                                for (int index = 1; index < flowSkuDetails.size(); index++) {
                                    additionalSkus.add(flowSkuDetails.get(index).b.optString("productId"));
                                }
                                buyParams.putStringArrayList("additionalSkus", additionalSkus);
                            }
                            // A PROXY_PACKAGE extra on the activity's launch intent adds that
                            // package name and its versionName, or "package not found" when the
                            // package manager cannot find it.
                            if (!TextUtils.isEmpty(activity.getIntent().getStringExtra("PROXY_PACKAGE"))) {
                                String proxyPackage = activity.getIntent().getStringExtra("PROXY_PACKAGE");
                                buyParams.putString("proxyPackage", proxyPackage);
                                try {
                                    buyParams.putString("proxyPackageVersion",
                                            client.e.getPackageManager().getPackageInfo(proxyPackage, 0).versionName);
                                } catch (PackageManager.NameNotFoundException e) {
                                    buyParams.putString("proxyPackageVersion", "package not found");
                                }
                            }
                            // client.n true gives 9; otherwise bsParams.h, set false above, gives
                            // 6 rather than 7.
                            int apiVersion = client.n ? 9 : bsParams.h ? 7 : 6;
                            // The same 5000L is passed here as the wait below uses.
                            future = client.a(new J(client, apiVersion, firstSku, skuType, bsParams, buyParams), 5000L, null);
                        } else {
                            // Without client.l, hasOldSku, which is false here, selects I, so the
                            // n task is chosen.
                            future = hasOldSku ? client.a(new I(client, bsParams, firstSku), 5000L, null)
                                    : client.a(new d.a.a.a.n(client, firstSku, skuType), 5000L, null);
                        }
                        try {
                            // future.get blocks this thread for up to 5000 ms, that is 5 seconds,
                            // before throwing TimeoutException.
                            Bundle buyResult = (Bundle) future.get(5000L, TimeUnit.MILLISECONDS);
                            int buyResponseCode = d.b.a.a.a.a.a_2.a(buyResult, "BillingClient");
                            String buyDebugMessage = d.b.a.a.a.a.a_2.b(buyResult, "BillingClient");
                            // A nonzero code from the returned bundle is copied with its message
                            // into a new result that goes to client.a, and no activity is started.
                            if (buyResponseCode != 0) {
                                d.b.a.a.a.a.a_2.b("BillingClient",
                                        "Unable to buy item, Error response code: " + buyResponseCode);
                                d.a.a.a.g errorResult = new d.a.a.a.g();
                                errorResult.a = buyResponseCode;
                                errorResult.b = buyDebugMessage;
                                client.a(errorResult);
                                break;
                            }
                            // Success starts ProxyBillingActivity with the PendingIntent stored
                            // under BUY_INTENT, launched from the host activity.
                            Intent intent = new Intent(activity, ProxyBillingActivity.class);
                            intent.putExtra("BUY_INTENT", (PendingIntent) buyResult.getParcelable("BUY_INTENT"));
                            activity.startActivity(intent);
                        } catch (TimeoutException | CancellationException e) {
                            d.b.a.a.a.a.a_2.b("BillingClient", "Time out while launching billing flow: ; for sku: "
                                    + skuList + "; try to reconnect");
                            client.a(d.a.a.a.u.n);
                            break;
                        } catch (Exception e) {
                            d.b.a.a.a.a.a_2.b("BillingClient", "Exception while launching billing flow: ; for sku: "
                                    + skuList + "; try to reconnect");
                            client.a(d.a.a.a.u.m);
                            break;
                        }
                        d.a.a.a.g launchResult = d.a.a.a.u.l;
                    }
                    else {
                        Toast.makeText(activity, activity.getString(R.string.inap_no_items), Toast.LENGTH_LONG).show();
                    }
                }
                // Case 0 ends here whether it handled a match, launched a flow or showed a toast.
                break;
            default:
                break;
        }
    }
}
