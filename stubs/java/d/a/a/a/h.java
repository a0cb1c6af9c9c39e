package d.a.a.a;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/** Stand-in for the Play billing library's Purchase (obfuscated name): `c` its JSON. */
public class h {
    public final String b;
    public final JSONObject c;

    public h(String json, String signature) throws JSONException {
        b = signature;
        c = new JSONObject(json);
    }

    /** The purchase token. */
    public String a() {
        return c.optString("token", c.optString("purchaseToken"));
    }

    /** The owned purchases: field and method both the list. */
    public static class a {
        public final List<h> a;

        public a(List<h> purchases) {
            a = purchases;
        }

        public List<h> a() {
            return a;
        }
    }
}
