package config;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The vendor's XYX (mini-game) config: the JSON object native code hands over.
 */
public final class XyxConfig {
    private JSONObject json = new JSONObject();

    /** Keeps the current config when s is empty or not a JSON object; returns whether it took s. */
    public boolean parse(String s) {
        if (TextUtils.isEmpty(s)) {
            return false;
        }
        try {
            json = new JSONObject(s);
            return true;
        } catch (JSONException e) {
            return false;
        }
    }
}
