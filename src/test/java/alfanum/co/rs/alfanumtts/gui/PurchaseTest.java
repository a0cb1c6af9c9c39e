/*
 * Exercises licence activation and purchase from the main screen against the billing client that
 * BillingManager holds, which the tests read as d_2. Without a Play Store binding, the Activate
 * button appears only after a setup result is fed to the client's stored state listener.
 * playStore() registers a resolvable billing service and a fresh BillingManager, so the connected
 * paths run. Purchase results enter either as a PURCHASES_UPDATED broadcast or through
 * handlePurchase, and they are checked against the file at getLicenseGooglePath.
 */
package alfanum.co.rs.alfanumtts.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import alfanum.co.rs.alfanumtts.AlfanumTTS;
import alfanum.co.rs.alfanumtts.AppTest;
import app.billing.BillingManager;
import app.license.TtsConfig;
import app.license.config.PaymentDialogFragment;
import app.license2.AuthUtils;
import app.license2.StorageUtils;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Binder;
import android.os.Looper;
import android.view.View;

import com.unicef.cboardSER.R;

import d.a.a.a.d_2;
import d.a.a.a.h;
import d.a.a.a.j;
import d.a.a.a.u;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

public class PurchaseTest extends AppTest {
    /**
     * One unacknowledged purchase record in the store's JSON form, for product licence with token
     * tok-1. Tests derive a second token by replacing tok-1.
     */
    private static final String PURCHASE =
            "{\"productId\":\"licence\",\"purchaseToken\":\"tok-1\",\"purchaseState\":0,\"acknowledged\":false}";

    // Without Play the connect code reports billing unavailable; the setup result brings Activate.
    @Test
    public void startWithoutPlayShowsActivateOnceBillingReports() throws Exception {
        // This state exists before any launch, from the application's own start: the manager is
        // not connected, yet a billing_ready broadcast has already been sent.
        assertFalse(BillingManager.connected);
        assertEquals(0, client().a);
        assertTrue(shadowOf((Application) context()).getBroadcastIntents().stream()
                .anyMatch(i -> "billing_ready".equals(i.getAction())));

        MainActivity activity = launchPaused();
        assertEquals(View.VISIBLE, activity.activationProgressBar.getVisibility());
        assertEquals(View.GONE, activity.activateButton.getVisibility());

        // Delivering a result through the listener the client keeps stands for billing setup
        // finishing. Idling lets the activity react: it hides the spinner, shows Activate and
        // toasts the activation message.
        client().h.stateListener.a(u.c);
        idle();
        assertEquals(View.GONE, activity.activationProgressBar.getVisibility());
        assertEquals(View.VISIBLE, activity.activateButton.getVisibility());
        assertEquals(activity.getString(R.string.activation_message), ShadowToast.getTextOfLatestToast());
    }

    // Activate opens the payment choice; activate goes to the account picker, buying needs billing.
    @Test
    public void paymentDialogLeadsToAccountPickerOrRefusesToBuy() throws Exception {
        MainActivity activity = launchPaused();
        PaymentDialogFragment dialog = openPayment(activity);
        assertTrue(dialog.da.isShowing());
        assertNotNull(dialog.alfanumButton.getDrawable());
        assertNotNull(dialog.googleStoreButton.getDrawable());
        assertEquals(1001, dialog.alfanumButton.getId());

        // The activate path closes the dialog, removes the fragment, starts the account picker
        // with chooseAccountRequest and stores inap as false. Reading inap with default true means
        // a missing key would fail the check.
        dialog.alfanumButton.performClick();
        idle();
        assertFalse(dialog.da.isShowing());
        assertFalse(dialog.isAdded());
        assertEquals(activity.chooseAccountRequest, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        assertFalse(activity.getSharedPreferences(activity.getString(R.string.shared_pref), Context.MODE_PRIVATE)
                .getBoolean("inap", true));

        // Each openPayment call clicks Activate again and gets a fresh fragment by tag. Buying
        // through the store while unconnected only shows the not-supported toast.
        openPayment(activity).googleStoreButton.performClick();
        idle();
        assertEquals(activity.getString(R.string.google_activation_not_supported), ShadowToast.getTextOfLatestToast());
    }

    // Connected billing queries the SKU; nothing offered → toast; offered → the store refuses to sell.
    @Test
    public void buyingQueriesTheStoreAndTheStoreRefuses() throws Exception {
        playStore();
        assertTrue(BillingManager.connected);
        TtsConfig.productId = "licence";
        MainActivity activity = launchPaused();
        assertEquals(View.VISIBLE, activity.activateButton.getVisibility());

        openPayment(activity).googleStoreButton.performClick();
        await(() -> activity.getString(R.string.inap_no_items).equals(ShadowToast.getTextOfLatestToast()));
        // Here inap is read with default false, so the store path must have stored it as true.
        assertTrue(activity.getSharedPreferences(activity.getString(R.string.shared_pref), Context.MODE_PRIVATE)
                .getBoolean("inap", false));

        // Once a matching SKU is offered, the purchase attempt is expected to end with response
        // code 3 in the BillingClient log. The activity keeps one SKU, no licence file is written
        // and no activity is started.
        client().skuDetails.add(new j("{\"productId\":\"licence\",\"type\":\"inapp\"}"));
        openPayment(activity).googleStoreButton.performClick();
        await(() -> ShadowLog.getLogsForTag("BillingClient").stream()
                .anyMatch(l -> l.msg.equals("Unable to buy item, Error response code: 3")));
        assertEquals(1, activity.skuDetailsList.size());
        assertFalse(new File(StorageUtils.getLicenseGooglePath(activity)).exists());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    // The store's purchase update is acknowledged and stored; an owned one only tells the user.
    @Test
    public void purchaseUpdateIsAcknowledgedAndStored() throws Exception {
        playStore();
        MainActivity activity = launchPaused();

        // For response code 0, the test waits until tok-1 is acknowledged. The licence file must
        // then hold the single line productId:token, here licence:tok-1, and both Activate and
        // Deactivate must be hidden.
        purchasesUpdated(0);
        await(() -> client().acknowledged.contains("tok-1"));
        File license = new File(StorageUtils.getLicenseGooglePath(activity));
        assertEquals(List.of("licence:tok-1"), Files.readAllLines(license.toPath()));
        assertEquals(View.GONE, activity.activateButton.getVisibility());
        assertEquals(View.GONE, activity.deactivateButton.getVisibility());

        // Code 7 only shows the already-purchased toast. The file keeps its single line, so the
        // owned purchase is not written a second time.
        purchasesUpdated(7);
        assertEquals(activity.getString(R.string.already_purchased), ShadowToast.getTextOfLatestToast());
        assertEquals(1, Files.readAllLines(license.toPath()).size());
    }

    // IsLicensedOrPurchased honours an owned purchase only when license_google holds its token.
    @Test
    public void ownedPurchaseCountsOnlyWhenStored() throws Exception {
        MainActivity activity = launchPaused();
        d_2 store = client();
        // A purchase the store lists as owned does not count until its token is stored. After
        // handlePurchase writes it the check passes. Swapping the store's record to tok-2 makes it
        // fail again, because the stored token no longer matches.
        store.purchases.add(new h(PURCHASE, null));
        assertFalse(AuthUtils.isLicensedOrPurchased(activity, store));

        activity.handlePurchase(new h(PURCHASE, null), 0);
        assertTrue(AuthUtils.isLicensedOrPurchased(activity, store));

        store.purchases.set(0, new h(PURCHASE.replace("tok-1", "tok-2"), null));
        assertFalse(AuthUtils.isLicensedOrPurchased(activity, store));
    }

    private static d_2 client() {
        return (d_2) BillingManager.billingClient;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Sets the static TtsConfig flags paused and activated before launching. Clearing started
     * activities drops whatever the launch itself started, so getNextStartedActivity later sees
     * only what the test triggers.
     */
    private MainActivity launchPaused() throws Exception {
        TtsConfig.paused = true;
        TtsConfig.activated = true;
        MainActivity activity = launchMain();
        shadowOf(activity).clearNextStartedActivities();
        return activity;
    }

    private static PaymentDialogFragment openPayment(MainActivity activity) {
        activity.activateButton.performClick();
        idle();
        return (PaymentDialogFragment) activity.getFragmentManager().findFragmentByTag("payment_tag");
    }

    /** Puts a Play Store billing service on the device and connects a new BillingManager to it, as the app starts. */
    private static void playStore() {
        AlfanumTTS app = (AlfanumTTS) context();
        // Both registrations are needed: the resolve info lets the bind intent resolve to a
        // service, and the bind mapping hands back a Binder for that component.
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        ComponentName component = new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService");
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = component.getPackageName();
        info.serviceInfo.name = component.getClassName();
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, info);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(bind).setComponent(component), component, new Binder());
        // Clearing the singleton makes getInstance build a new manager that binds to the service
        // just registered. Idling then delivers the connection.
        BillingManager.instance = null;
        app.billingManager = BillingManager.getInstance(app);
        idle();
    }

    private static void purchasesUpdated(int code) {
        // Builds a purchase update as a broadcast carrying the response code and PURCHASE in
        // INAPP_PURCHASE_DATA_LIST. Idling delivers it before the caller asserts.
        Intent update = new Intent("com.android.vending.billing.PURCHASES_UPDATED");
        update.putExtra("RESPONSE_CODE", code);
        update.putStringArrayListExtra("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(List.of(PURCHASE)));
        context().sendBroadcast(update);
        idle();
    }
}
