/*
 * Both readers return def for a null object instead of throwing.
 */
package util;

import org.json.JSONObject;

/**
 * Null-safe reads of one JSON field with a default.
 */
public class JsonUtils {
    public static String getString(JSONObject json, String key, String def) {
        // isNull is true for a missing key and for a JSON null, so either case gives def; a number
        // or boolean comes back as its text.
        return json == null || json.isNull(key) ? def : json.optString(key, def);
    }

    public static int getInt(JSONObject json, String key, int def) {
        // A value that is neither a number nor a numeric string gives def.
        return json == null ? def : json.optInt(key, def);
    }
}
