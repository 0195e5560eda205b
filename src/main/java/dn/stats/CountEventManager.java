package dn.stats;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import app.statistics.EventReporter;
import util.Logger;
import util.Prefs;

/**
 * The white list and the counted events of the cached DN config ("whiteList": [names],
 * "countEvents": [{"event", "times"}]). A counted event is stored once per "times" occurrences,
 * with the count; the running count survives restarts.
 */
public class CountEventManager {
    private static final CountEventManager instance = new CountEventManager();
    private final List<String> whiteList = new ArrayList<>();
    private final List<String> countEvents = new ArrayList<>();
    private final List<Integer> countTimes = new ArrayList<>();

    public static CountEventManager getInstance() {
        return instance;
    }

    public synchronized void load() {
        whiteList.clear();
        countEvents.clear();
        countTimes.clear();
        try {
            JSONObject config = new JSONObject(Prefs.getString("mmkv_dn_config", "{}"));
            JSONArray white = config.optJSONArray("whiteList");
            for (int i = 0; white != null && i < white.length(); i++) {
                whiteList.add(white.getString(i));
            }
            JSONArray counted = config.optJSONArray("countEvents");
            for (int i = 0; counted != null && i < counted.length(); i++) {
                JSONObject entry = counted.getJSONObject(i);
                countEvents.add(entry.getString("event"));
                countTimes.add(Math.max(1, entry.optInt("times", 1)));
            }
        } catch (Exception e) {
            Logger.error("tj-dnstatistics", "count event config: " + e);
        }
    }

    public synchronized boolean isInWhiteList(String event) {
        return whiteList.contains(event);
    }

    public synchronized int getCountEventIndex(String event) {
        return countEvents.indexOf(event);
    }

    public synchronized void countEvent(int index, String event, Map<String, Object> properties) {
        String key = "mmkv_count_event_" + event;
        int count = Prefs.getInt(key, 0) + 1;
        if (count < countTimes.get(index)) {
            Prefs.putInt(key, count);
            return;
        }
        Prefs.putInt(key, 0);
        Map<String, Object> map = properties == null ? new HashMap<String, Object>() : new HashMap<>(properties);
        map.put("count", count);
        Tracker.getInstance().addPresetProperties(event, map);
        EventReporter.getInstance().saveEvent(event, new JSONObject(map).toString());
    }
}
