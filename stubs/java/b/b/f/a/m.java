package b.b.f.a;

import android.app.Activity;

import b.b.e.a.t;

/** Stand-in for the support library's AppCompatActivity (obfuscated name), on the platform's Activity. */
public class m extends Activity {
    /** Its fragment manager. */
    public t e() {
        return new t(getFragmentManager());
    }
}
