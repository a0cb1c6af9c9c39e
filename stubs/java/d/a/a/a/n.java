package d.a.a.a;

import android.os.Bundle;

import java.util.concurrent.Callable;

/** Stand-in for the Play billing library's buy-intent call (obfuscated name): the store answers billing unavailable. */
public class n implements Callable<Bundle> {

    public n(d_2 client, j sku, String type) {
    }

    @Override
    public Bundle call() {
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", u.c.a);
        answer.putString("DEBUG_MESSAGE", u.c.b);
        return answer;
    }
}
