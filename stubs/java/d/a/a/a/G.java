package d.a.a.a;

/** Stand-in for the Play billing library's acknowledge time-out (obfuscated name). */
public class G implements Runnable {
    public final b_2 listener;

    public G(d_2 client, b_2 listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.a(u.n);
    }
}
