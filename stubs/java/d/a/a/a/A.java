package d.a.a.a;

/** Stand-in for the Play billing library's SKU query time-out (obfuscated name). */
public class A implements Runnable {
    public final k listener;

    public A(d_2 client, k listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.a(u.n, null);
    }
}
