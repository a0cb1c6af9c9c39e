package d.a.a.a;

import org.json.JSONException;
import org.json.JSONObject;

/** Stand-in for the Play billing library's SkuDetails (obfuscated name): `a` the JSON text, `b` the JSON. */
public class j {
    public final String a;
    public final JSONObject b;

    public j(String json) throws JSONException {
        a = json;
        b = new JSONObject(json);
    }

    @Override
    public String toString() {
        return "SkuDetails: " + a;
    }
}
