// Stand-in for the service-desk site and its add-on servlet, used by the start command and the
// tests: small helpers over org.json, whose JSONException is a checked exception here.
package standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

final class Json {

    private Json() {
    }

    /** An object from name/value pairs; a null value leaves its name out. */
    static JSONObject obj(Object... pairs) {
        JSONObject o = new JSONObject();
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            put(o, (String) pairs[i], pairs[i + 1]);
        }
        return o;
    }

    static JSONObject put(JSONObject o, String name, Object value) {
        try {
            return o.put(name, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    static JSONObject parse(String text) {
        try {
            return new JSONObject(text.isEmpty() ? "{}" : text);
        } catch (JSONException e) {
            throw new SiteState.ApiError(400, "The request body is not valid JSON.");
        }
    }

    static List<JSONObject> objects(JSONArray a) {
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; a != null && i < a.length(); i++) {
            if (a.optJSONObject(i) != null) out.add(a.optJSONObject(i));
        }
        return out;
    }

    static List<String> strings(JSONArray a) {
        List<String> out = new ArrayList<>();
        for (int i = 0; a != null && i < a.length(); i++) out.add(a.optString(i));
        return out;
    }

    static boolean contains(JSONArray a, String value) {
        return strings(a).contains(value);
    }

    /** The array of the object's name, created empty when it is missing. */
    static JSONArray array(JSONObject o, String name) {
        JSONArray a = o.optJSONArray(name);
        if (a == null) {
            a = new JSONArray();
            put(o, name, a);
        }
        return a;
    }

    static void remove(JSONArray a, String value) {
        for (int i = a.length() - 1; i >= 0; i--) {
            if (a.optString(i).equals(value)) a.remove(i);
        }
    }
}
