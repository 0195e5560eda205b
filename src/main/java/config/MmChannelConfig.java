/*
 * The private constructor leaves parse as the only way to build one. It keeps the JSONObject that
 * parse made, and a JSONException never leaves parse.
 */
package config;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The vendor's MM channel config: the JSON object native code hands over.
 */
public final class MmChannelConfig {
    private final JSONObject json;

    private MmChannelConfig(JSONObject json) {
        this.json = json;
    }

    /** Returns null when s is not a JSON object. */
    public static MmChannelConfig parse(String s) {
        try {
            return new MmChannelConfig(new JSONObject(s));
        } catch (JSONException e) {
            return null;
        }
    }
}
