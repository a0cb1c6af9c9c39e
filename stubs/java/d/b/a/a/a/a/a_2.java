package d.b.a.a.a.a;

import android.os.Bundle;
import android.util.Log;

import d.a.a.a.f_2;

/** Stand-in for the Play billing library's logging and bundle helper (obfuscated name). */
public class a_2 {

    public static void a(String tag, String message) {
        Log.v(tag, message);
    }

    public static void b(String tag, String message) {
        Log.w(tag, message);
    }

    /** The response code of a store answer; no code means OK. */
    public static int a(Bundle bundle, String tag) {
        if (bundle == null) {
            b(tag, "Unexpected null bundle received!");
            return 6;
        }
        Object code = bundle.get("RESPONSE_CODE");
        if (code == null) {
            return 0;
        }
        if (code instanceof Integer) {
            return (Integer) code;
        }
        b(tag, "Unexpected type for bundle response code: " + code.getClass().getName());
        return 6;
    }

    /** The debug message of a store answer. */
    public static String b(Bundle bundle, String tag) {
        Object message = bundle == null ? null : bundle.get("DEBUG_MESSAGE");
        return message == null ? "" : message.toString();
    }

    /** The buy request's parameters. */
    public static Bundle a(f_2 params, boolean acknowledgeSupported, boolean replaceSupported, String version) {
        Bundle bundle = new Bundle();
        bundle.putString("playBillingLibraryVersion", version);
        if (params.b != null) {
            bundle.putString("accountId", params.b);
        }
        return bundle;
    }
}
