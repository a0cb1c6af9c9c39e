package d.a.a.a;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Stand-in for the Play billing library's BillingClientImpl (obfuscated name). Billing is not rebuilt:
 * BillingManager's inline connect code binds the store's service (without the Play Store billing is
 * unavailable), and the store answers unpaid: no SKU details, no owned purchases, and a buy request
 * answers billing unavailable. Only a test's own call may fill skuDetails or purchases.
 */
public class d_2 extends c_2 {
    /** State: 0 idle, 1 connecting, 2 connected, 3 closed. */
    public int a;
    /** The library version. */
    public String b;
    /** The broadcast manager of purchase updates. */
    public final y d_3;
    public final Context e;
    public final Context f;
    /** The service connection. */
    public zza h;
    /** Feature flags: subscriptions, subscription update, extra buy params, acknowledge, multi-item, replace. */
    public boolean i;
    public boolean j;
    public boolean l;
    public boolean n;
    public boolean r;
    public boolean s;
    /** The account name. */
    public String u_2;
    public final d.a.a.a.i purchasesListener;
    public IBinder service;
    /** What the store offers, owns and was told is acknowledged. */
    public final List<d.a.a.a.j> skuDetails = new CopyOnWriteArrayList<>();
    public final List<d.a.a.a.h> purchases = new CopyOnWriteArrayList<>();
    public final List<String> acknowledged = new CopyOnWriteArrayList<>();
    public final Handler handler = new Handler(Looper.getMainLooper());
    public ExecutorService executor;

    public d_2(String version, boolean enablePendingPurchases, Context context, d.a.a.a.i listener) {
        b = version == null ? "2.1.0" : version;
        e = context.getApplicationContext();
        f = e;
        purchasesListener = listener;
        d_3 = new y(e, listener);
    }

    @Override
    public boolean a() {
        return a == 2 && service != null;
    }

    @Override
    public d.a.a.a.h.a a(String type) {
        return new d.a.a.a.h.a(new ArrayList<>(purchases));
    }

    /** The result for the current state. */
    public g b() {
        return a == 0 || a == 3 ? u.m : u.k;
    }

    /** Hands a flow result to the purchases listener. */
    public void a(g result) {
        purchasesListener.a(result, null);
    }

    /** Runs the call on a background thread, and onTimeout when it takes too long; null when it cannot. */
    public Future<?> a(Callable<?> call, long timeout, Runnable onTimeout) {
        try {
            if (executor == null) {
                executor = Executors.newCachedThreadPool();
            }
            Future<?> future = executor.submit(call);
            handler.postDelayed(() -> {
                if (!future.isDone() && !future.isCancelled()) {
                    future.cancel(true);
                    if (onTimeout != null) {
                        onTimeout.run();
                    }
                }
            }, (long) (timeout * 0.95));
            return future;
        } catch (Exception ex) {
            return null;
        }
    }

    /** The connection to the store's billing service. */
    public class zza implements ServiceConnection {
        public final e_2 stateListener;

        public zza(e_2 listener, Object unused) {
            stateListener = listener;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = binder;
            a = 2;
            i = j = l = n = r = s = true;
            stateListener.a(u.l);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
            a = 0;
            stateListener.a();
        }
    }
}
