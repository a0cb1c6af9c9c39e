/*
 * Connects the app to the Play billing service and forwards purchase updates. getInstance builds
 * one shared instance with double-checked locking. The constructor stores the application and a
 * new client in static fields. Depending on the client's a() checks and its state field a, it then
 * connects by hand: it registers a purchases-updated receiver, creates a connection object holding
 * a BillingSetupListener, and binds the Play Store billing service. Each refused or failed attempt
 * reports a result straight to that listener, and updates reaching a go on to the purchases
 * listener.
 */
package app.billing;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;

import d.a.a.a.c_2;
import d.a.a.a.d_2;
import d.a.a.a.g;
import d.a.a.a.h;
import d.a.a.a.i;
import d.a.a.a.u;
import d.a.a.a.y;
import d.a.a.a.z;
import d.b.a.a.a.a.a_2;

import java.util.List;

public class BillingManager implements i {

    /**
     * Static, so every constructor call replaces the client that getBillingClient returns.
     */
    public static c_2 billingClient;
    /**
     * Declared volatile so the unlocked first check in getInstance never sees a partly built
     * instance.
     */
    public volatile static BillingManager instance;
    public static Application application;
    public PurchasesListener purchasesListener;
    public static boolean connected = false;

    /**
     * The outer check skips locking once the instance exists; the inner one stops two threads that
     * both saw null from building two. The argument matters only on the first call.
     */
    public static BillingManager getInstance(Application application) {
        if (instance == null) {
            synchronized (BillingManager.class) {
                if (instance == null) {
                    instance = new BillingManager(application);
                }
            }
        }
        return instance;
    }

    /**
     * Purchase updates from the store go on to the purchases listener, set only in purchase builds.
     */
    @Override
    public void a(g billingResult, List<h> purchases) {
        // With no listener set, the update is dropped rather than queued.
        if (purchasesListener != null) {
            purchasesListener.onPurchasesUpdated(billingResult, purchases);
        }
    }

    public c_2 getBillingClient() {
        return billingClient;
    }

    public BillingManager(Application applicationContext) {
        application = applicationContext;
        // Created first so each exit path below can hand it a result; it keeps no reference to
        // this manager.
        BillingSetupListener billingSetupListener = new BillingSetupListener(this);

        if (applicationContext != null) {
            billingClient = new d_2(null, true, applicationContext, this);
            if (!billingClient.a()) {
                // connect to the Play billing service
                d_2 clientImpl = (d_2) billingClient;
                if (clientImpl.a()) {
                    a_2.a("BillingClient", "Service connection is valid. No need to re-initialize.");
                    billingSetupListener.a(u.l);
                } else {
                    int state = clientImpl.a;
                    // State 1 is the value this code sets while binding, so a client that is
                    // already connecting gets a result instead of a second bind.
                    if (state == 1) {
                        a_2.b("BillingClient",
                                "Client is already in the process of connecting to billing service.");
                        billingSetupListener.a(u.d);
                    } else if (state == 3) {
                        a_2.b("BillingClient",
                                "Client was already closed and can't be reused. Please create another instance.");
                        billingSetupListener.a(u.m);
                    } else {
                        clientImpl.a = 1;
                        y broadcastManager = clientImpl.d_3;
                        z purchasesReceiver = broadcastManager.b;
                        Context context = broadcastManager.a;
                        IntentFilter filter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
                        // The receiver is registered only while b is false, and b is then set, so
                        // repeated setup registers it at most once.
                        if (!purchasesReceiver.b) {
                            context.registerReceiver(purchasesReceiver.c.b, filter);
                            purchasesReceiver.b = true;
                        }
                        a_2.a("BillingClient", "Starting in-app billing setup.");
                        clientImpl.h = clientImpl.new zza(billingSetupListener, null);
                        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
                        serviceIntent.setPackage("com.android.vending");
                        // Only the first resolved service is tried, and only when it belongs to
                        // the Play Store package and has a class name.
                        List<ResolveInfo> services = clientImpl.f.getPackageManager().queryIntentServices(serviceIntent, 0);
                        if (services != null && !services.isEmpty()) {
                            ResolveInfo info = services.get(0);
                            ServiceInfo serviceInfo = info.serviceInfo;
                            if (serviceInfo != null) {
                                String packageName = serviceInfo.packageName;
                                String name = info.serviceInfo.name;
                                if ("com.android.vending".equals(packageName) && name != null) {
                                    ComponentName componentName = new ComponentName(packageName, name);
                                    Intent bindIntent = new Intent(serviceIntent);
                                    bindIntent.setComponent(componentName);
                                    bindIntent.putExtra("playBillingLibraryVersion", clientImpl.b);
                                    // Flag 1 is Context.BIND_AUTO_CREATE; on success the
                                    // constructor returns without calling the listener here.
                                    if (clientImpl.f.bindService(bindIntent, clientImpl.h, 1)) {
                                        a_2.a("BillingClient", "Service was bonded successfully.");
                                        return;
                                    }
                                    a_2.b("BillingClient", "Connection to Billing service is blocked.");
                                } else {
                                    a_2.b("BillingClient", "The device doesn't have valid Play Store.");
                                }
                            }
                        }
                        // Reached when no service resolves, the package check fails, or
                        // bindService returns false; state goes back to 0 so a later attempt can
                        // start.
                        clientImpl.a = 0;
                        a_2.a("BillingClient", "Billing service unavailable on device.");
                        billingSetupListener.a(u.c);
                    }
                }
            }
        } else {
            // By this point the static application has already been set to null.
            throw new IllegalArgumentException("Please provide a valid Context.");
        }
    }
}
