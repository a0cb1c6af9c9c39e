package d.a.a.a;

import java.util.concurrent.Callable;

/** Stand-in for the Play billing library's acknowledge call (obfuscated name): the store notes the token. */
public class C implements Callable<Void> {
    public final d_2 client;
    public final a_2 params;
    public final b_2 listener;

    public C(d_2 client, a_2 params, b_2 listener) {
        this.client = client;
        this.params = params;
        this.listener = listener;
    }

    @Override
    public Void call() {
        client.acknowledged.add(params.a);
        client.handler.post(() -> listener.a(u.l));
        return null;
    }
}
