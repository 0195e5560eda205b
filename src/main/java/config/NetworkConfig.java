/*
 * One shared instance keeps the statistics settings in memory and in prefs. restore and flush move
 * the common fields and per-event properties between memory and prefs as JSON. loadConfig reads
 * the cached server config that requestConfig refreshes on a pool thread, and the getters read
 * switch, interval and batch size from it with defaults. encode turns a batch into the gzip upload
 * body.
 */
package config;

import android.content.Context;
import android.text.TextUtils;

import com.vimedia.core.kinetic.common.param.Utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.zip.GZIPOutputStream;

import org.json.JSONObject;

import app.http.HttpClientManager;
import app.http.HttpResponse;
import dn.stats.CountEventManager;
import executor.ThreadPool;
import settings.Settings;
import util.Logger;
import util.NetworkUtil;
import util.Prefs;

/**
 * The DN statistics configuration: report and config URLs from the settings file, the server's
 * config (switch, interval, batch size, white list, counted events) cached in prefs, session ids,
 * and the properties the host sets for every event.
 */
public class NetworkConfig {
    private static final String TAG = "tj-dnstatistics";
    private static final NetworkConfig instance = new NetworkConfig();

    public Map<String, String> commonFieldMap = new HashMap<>();
    public Map<String, String> gameCustomKVMap = new HashMap<>();
    /**
     * Keyed by event name. getEventExtras hands out copies, so callers cannot change these maps.
     */
    private final Map<String, Map<String, String>> customProperties = new HashMap<>();
    /** The last config the server sent; empty until one is loaded. */
    public volatile JSONObject config = new JSONObject();

    public static NetworkConfig getInstance() {
        return instance;
    }

    /** keepExisting 1 reuses the stored id, 0 starts a new one. */
    public String getSessionId(String key, int keepExisting) {
        String id = Prefs.getString(key, "");
        // A new UUID replaces the stored one when keepExisting is 0 or nothing is stored.
        // keepExisting 1 with an empty pref still makes and saves one.
        if (keepExisting == 0 || id.isEmpty()) {
            id = UUID.randomUUID().toString();
            Prefs.putString(key, id);
        }
        return id;
    }

    public void setSessionId(String key, int keepExisting) {
        // Same as getSessionId, called for its effect of creating or keeping the stored id.
        getSessionId(key, keepExisting);
    }

    public void restore() {
        commonFieldMap = toMap(Prefs.getString("mmkv_common_fields", "{}"));
        try {
            JSONObject all = new JSONObject(Prefs.getString("mmkv_custom_properties", "{}"));
            for (Iterator<String> it = all.keys(); it.hasNext(); ) {
                String key = it.next();
                // Goes through setCustomProperties, so a stored stay_time entry also restores
                // gameCustomKVMap. An entry that is not an object throws and ends the loop, and
                // later events are not restored.
                setCustomProperties(key, toMap(all.getJSONObject(key).toString()));
            }
        } catch (Exception e) {
            Logger.error(TAG, "restore " + e);
        }
    }

    public void flush() {
        Prefs.putString("mmkv_common_fields", new JSONObject(commonFieldMap).toString());
        JSONObject all = new JSONObject();
        try {
            for (Map.Entry<String, Map<String, String>> e : customProperties.entrySet()) {
                all.put(e.getKey(), new JSONObject(e.getValue()));
            }
        } catch (Exception e) {
            Logger.error(TAG, "flush " + e);
        }
        // Written even after a failure above, with the entries added so far.
        Prefs.putString("mmkv_custom_properties", all.toString());
    }

    public void loadConfig() {
        try {
            // On a bad stored value, the previous config stays.
            config = new JSONObject(Prefs.getString("mmkv_dn_config", "{}"));
        } catch (Exception e) {
            Logger.error(TAG, "loadConfig " + e);
        }
    }

    /** Fetches the server config in the background; a good answer is cached and applied. */
    public void requestConfig() {
        final String url = Settings.get().value("dnConfigUrl");
        if (TextUtils.isEmpty(url)) {
            Logger.info(TAG, "no dnConfigUrl, keep the cached config");
            return;
        }
        // The request runs on a pool thread, so callers return at once.
        ThreadPool.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                HashMap<String, String> params = new HashMap<>();
                params.put("appid", Utils.get_appid());
                params.put("pid", Utils.get_prjid());
                params.put("channel", Utils.getChannel());
                HttpResponse response = HttpClientManager.getInstance().getWithParams(url, params);
                try {
                    if (response.getCode() != 200) throw new IOException("code " + response.getCode());
                    String body = new String(response.getBodyBytes(), StandardCharsets.UTF_8);
                    // Parsing first means only a body that is valid JSON reaches the cache. Any
                    // failure, a non-200 code included, keeps the old config.
                    new JSONObject(body);
                    Prefs.putString("mmkv_dn_config", body);
                    // Re-reading from prefs applies what was just cached, and CountEventManager
                    // reloads only after that.
                    loadConfig();
                    CountEventManager.getInstance().load();
                } catch (Exception e) {
                    Logger.info(TAG, "requestConfig failed: " + e);
                }
            }
        });
    }

    public Map<String, String> getEventExtras(String event, int type) {
        Map<String, String> extras = customProperties.get(event);
        // An unknown event gets a new empty map, and a known one gets a copy.
        return extras == null ? new HashMap<String, String>() : new HashMap<>(extras);
    }

    /** Properties for one event; those for "stay_time" go into every duration event. */
    public void setCustomProperties(String event, HashMap<String, String> value) {
        // Replaces the event's earlier map. For stay_time the same map object also becomes
        // gameCustomKVMap.
        customProperties.put(event, value);
        if ("stay_time".equals(event)) {
            gameCustomKVMap = value;
        }
    }

    public void setCommonProperties(Map<String, Object> fields) {
        Map<String, String> map = new HashMap<>();
        for (Map.Entry<String, Object> e : fields.entrySet()) {
            map.put(e.getKey(), String.valueOf(e.getValue()));
        }
        // Replaces all earlier common fields instead of merging. String.valueOf above turns a null
        // value into the text null.
        commonFieldMap = map;
    }

    public void setUserAccount(String account) {
        Prefs.putString("mmkv_user_account", account);
    }

    public int getTrackSwitch() {
        // 1 when the server config has no switch.
        return config.optInt("switch", 1);
    }

    /** Seconds between timed sends. */
    public int getReportInterval() {
        // 60 when absent, and never below 1, so an interval of 0 or -5 becomes 1.
        return Math.max(1, config.optInt("interval", 60));
    }

    public int getBatchSize() {
        // 50 when absent, and raised to 1 when lower.
        return Math.max(1, config.optInt("batch", 50));
    }

    public String getReportUrl() {
        return Settings.get().value("dnReportUrl");
    }

    public String getIpDomainUrl() {
        return Settings.get().value("dnIpReportUrl");
    }

    public boolean isNetworkAvailable(Context context) {
        // False for a null context or when NetworkUtil reports type 1. Every other type counts as
        // available.
        return context != null && NetworkUtil.getNetworkType(context) != 1;
    }

    /** True once a buy channel is known, from the channel query or an earlier report answer. */
    public boolean isChannelAdapted() {
        return Prefs.getBoolean("mmkv_is_set_buychannel", false) || !TextUtils.isEmpty(Utils.getBuyID());
    }

    /** The upload body: the batch JSON, gzip-compressed. */
    public byte[] encode(String data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // try-with-resources closes the gzip stream before toByteArray, which writes its trailer.
        // Reading the bytes earlier would give a truncated body.
        try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
            gzip.write(data.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            // ByteArrayOutputStream itself never throws IOException, so the exception is rethrown
            // unchecked instead of declared.
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    private static HashMap<String, String> toMap(String json) {
        HashMap<String, String> map = new HashMap<>();
        try {
            JSONObject o = new JSONObject(json);
            for (Iterator<String> it = o.keys(); it.hasNext(); ) {
                String key = it.next();
                // optString turns every value into a string, numbers and nested objects included.
                map.put(key, o.optString(key));
            }
        } catch (Exception e) {
            // On bad JSON, the entries read so far are kept and returned.
            Logger.error(TAG, "bad stored map " + e);
        }
        return map;
    }
}
