/*
 * Loads settings.json from assets once into a shared JSONObject and serves string values from it,
 * with system properties taking precedence. The typed getters parse those strings, while the buy
 * id and buy act come from DeviceInfo instead.
 */
package settings;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;

import device.DeviceInfo;
import holder.ApplicationHolder;

/**
 * The app's identity and backend hosts, read from assets/settings.json. A JVM system property of
 * the same key overrides a value (e.g. -DadcHost=127.0.0.1:8080).
 */
public final class Settings {

    /**
     * Volatile, so the unlocked read in get sees a fully built instance.
     */
    private static volatile Settings loaded;

    private final JSONObject json;

    private Settings(JSONObject json) {
        this.json = json;
    }

    public static Settings get() {
        return get(null);
    }

    /** Reads the file once through context (or the application's); without any, only system properties count. */
    public static Settings get(Context context) {
        // Fast path: after the first load no lock is taken.
        Settings s = loaded;
        if (s != null) return s;
        Context ctx = context;
        if (ctx == null) {
            try {
                ctx = ApplicationHolder.getContext();
            } catch (IllegalStateException e) {
                // This empty instance is not stored, so a later call with a context still loads
                // the file; until then only system properties answer.
                return new Settings(new JSONObject());
            }
        }
        // loaded is checked again under the lock, so two first callers read the file only once.
        synchronized (Settings.class) {
            if (loaded == null) {
                try (InputStream in = ctx.getAssets().open("settings.json")) {
                    // The \A delimiter makes Scanner return the whole stream as one token.
                    loaded = new Settings(new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next()));
                } catch (IOException | JSONException e) {
                    // loaded stays null on failure, so the next call tries again.
                    throw new IllegalStateException("cannot read assets/settings.json", e);
                }
            }
            return loaded;
        }
    }

    /** The value of key, or "" when neither a system property nor the file has it. */
    public String value(String key) {
        String v = System.getProperty(key);
        return v != null ? v : json.optString(key, "");
    }

    public String getAppId() {
        return value("appId");
    }

    public String getAppName() {
        return value("appName");
    }

    public String getPid() {
        return value("projectId");
    }

    public String getChannel() {
        return value("channel");
    }

    public String getChannelId() {
        return getChannel();
    }

    public boolean isDebug() {
        // Only "true", in any letter case, gives true; an empty value or any other text gives
        // false.
        return Boolean.parseBoolean(value("debug"));
    }

    public int getLoadMode() {
        String v = value("loadMode");
        // An empty value means 0; non-numeric text throws NumberFormatException.
        return v.isEmpty() ? 0 : Integer.parseInt(v);
    }

    public long getFirstDelayMs() {
        String v = value("firstDelayMs");
        return v.isEmpty() ? 0L : Long.parseLong(v);
    }

    // The buy channel is learned at run time (ChannelTracker), so it comes from the device info.
    public String getBuyId() {
        // A null from DeviceInfo becomes an empty string, as in getBuyAct.
        String v = DeviceInfo.getInstance().getBuyId();
        return v != null ? v : "";
    }

    public String getBuyAct() {
        String v = DeviceInfo.getInstance().getBuyAct();
        return v != null ? v : "";
    }
}
