/*
 * Keeps the latest game level, three currency balances and a list of activity records in static
 * fields, mirrors them to Prefs, and attaches them to a "stay_time" duration event. onEvent feeds
 * level, token-change and activity events into that state, and restoreState reloads it from Prefs
 * at startup. sendDurationEvent reads the state, drops activities whose valid_time has passed,
 * merges the game custom key-value map and hands the result to Tracker.track. All of this state is
 * static, so every caller shares it.
 */
package dn.stats;

import android.os.Build;
import android.text.TextUtils;

import config.NetworkConfig;
import util.Logger;
import util.Prefs;
import util.TimeManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameStatsTracker {

    private static GameStatsTracker instance;

    /**
     * An empty string means no value yet; sendDurationEvent leaves out any of these fields that is
     * still empty.
     */
    private static String levelId = "";
    private static String coinToken = "";
    private static String diamondToken = "";
    private static String powerToken = "";
    /**
     * Null until an activity event arrives or restoreState finds stored data. Each element is an
     * object with activity_id, activity_progress, valid_time and activity_bonus_id.
     */
    private static JSONArray activities;
    /**
     * Private and only ever set to true, so the expiry pass runs at most once while the class is
     * loaded.
     */
    private static boolean activitiesChecked = false;

    /**
     * Compares today's year, month and day from TimeManager against the slash-separated
     * valid_time. An entry expires only when today is strictly later. For example, with the same
     * year and month, a valid day of 10 against today's 11 removes the entry, while today's 10
     * keeps it.
     */
    private static void removeExpiredActivities() {
        // A zero time means the clock has no value yet, so the single pass waits for a real time.
        // The flag is set before the loop, so even a failing pass counts as done.
        if (TimeManager.getInstance().getCurrentDate().getTime() != 0 && !activitiesChecked) {
            activitiesChecked = true;
            if (activities != null && activities.length() > 0) {
                for (int i = 0; i < activities.length(); i++) {
                    try {
                        JSONObject activity = (JSONObject) activities.get(i);
                        if (activity.has("activity_id")) {
                            // A missing valid_time makes getString throw, and a short or
                            // non-numeric string fails parsing. In both cases the catch skips the
                            // entry and keeps it.
                            String[] validTime = activity.getString("valid_time").split("/");
                            Date date = new Date(TimeManager.getInstance().getCurrentDate().getTime());
                            String[] currentTimes = new SimpleDateFormat("yyyy/MM/dd").format(date).split("/");
                            if (Integer.parseInt(currentTimes[0]) > Integer.parseInt(validTime[0])
                                    || (Integer.parseInt(currentTimes[0]) == Integer.parseInt(validTime[0]) && Integer.parseInt(currentTimes[1]) > Integer.parseInt(validTime[1]))
                                    || (Integer.parseInt(currentTimes[0]) == Integer.parseInt(validTime[0]) && Integer.parseInt(currentTimes[1]) == Integer.parseInt(validTime[1])
                                    && Integer.parseInt(currentTimes[2]) > Integer.parseInt(validTime[2]))) {
                                // JSONArray.remove exists only from Android API level 19, so on
                                // older versions expired entries stay in the list. The i-- keeps
                                // the index on the element that moved into the removed slot.
                                if (Build.VERSION.SDK_INT >= 19) {
                                    activities.remove(i);
                                    i--;
                                }
                            }
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    private GameStatsTracker() {
    }

    /**
     * 获取 GameStatsTracker 实例 ,单例模式
     */
    public static GameStatsTracker getInstance() {
        if (instance == null) {
            instance = new GameStatsTracker();
        }
        return instance;
    }

    /**
     * Values are cast to String, so a non-string value throws and the catch abandons the rest of
     * the update. The in-memory fields change even when the new value is empty, but Prefs keep the
     * old value, so restoreState would bring that old value back.
     */
    private static void saveGameState(Map<String, Object> eventMaps) {
        try {
            if (eventMaps.containsKey("level_id")) {
                levelId = (String) eventMaps.get("level_id");
                saveIfNotEmpty("_kafka_level_id_", levelId);
            }
            if (eventMaps.containsKey("token_type")) {
                String tokenType = (String) eventMaps.get("token_type");
                String afterToken = (String) eventMaps.get("after_token");
                // Token type "1" is coin, "2" is diamond and "3" is power; any other type changes
                // nothing.
                if (TextUtils.equals("1", tokenType)) {
                    coinToken = afterToken;
                    saveIfNotEmpty("_kafka_token_coin_", afterToken);
                } else if (TextUtils.equals("2", tokenType)) {
                    diamondToken = afterToken;
                    saveIfNotEmpty("_kafka_token_diamond_", afterToken);
                } else if (TextUtils.equals("3", tokenType)) {
                    powerToken = afterToken;
                    saveIfNotEmpty("_kafka_token_power_", afterToken);
                }
            }

            // Upserts by activity_id. A matching entry is overwritten in place, otherwise a new
            // entry is appended. Any optional key that is absent becomes an empty string and
            // replaces the stored value.
            if (eventMaps.containsKey("activity_id")) {
                String activityId = (String) eventMaps.get("activity_id");
                String progress = "";
                if (eventMaps.containsKey("activity_progress")) {
                    progress = (String) eventMaps.get("activity_progress");
                }
                String validTime = "";
                if (eventMaps.containsKey("valid_time")) {
                    validTime = (String) eventMaps.get("valid_time");
                }
                String activityBonusId = "";
                if (eventMaps.containsKey("activity_bonus_id")) {
                    activityBonusId = (String) eventMaps.get("activity_bonus_id");
                }
                boolean insert = true;
                if (activities != null && activities.length() > 0) {
                    for (int i = 0; i < activities.length(); i++) {
                        JSONObject activity = (JSONObject) activities.get(i);
                        if (activity.has("activity_id")) {
                            if (TextUtils.equals(activity.getString("activity_id"), activityId)) {
                                activity.put("activity_id", activityId);
                                activity.put("activity_progress", progress);
                                activity.put("valid_time", validTime);
                                activity.put("activity_bonus_id", activityBonusId);
                                insert = false;
                                break;
                            }
                        }
                    }
                } else if (activities == null) {
                    activities = new JSONArray();
                }
                if (insert) {
                    JSONObject activity = new JSONObject();
                    activity.put("activity_id", activityId);
                    activity.put("activity_progress", progress);
                    activity.put("valid_time", validTime);
                    activity.put("activity_bonus_id", activityBonusId);
                    activities.put(activity);
                }
                // The whole list is stored again as one JSON string after every activity event.
                saveIfNotEmpty("_kafka_activity_key_", activities.toString());
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }


    /**
     * Null and empty values are skipped, so a missing field never clears a stored one.
     */
    private static void saveIfNotEmpty(String key, String value) {
        if (!TextUtils.isEmpty(value)) {
            Prefs.putString(key, value);
        }
    }

    /**
     * 处理游戏事件
     */
    public void onEvent(String eventId, Map<String, Object> eventMaps) {
        if (TextUtils.equals("um_plus_game_level", eventId) && eventMaps.containsKey("game_level")) {
            levelId = (String) eventMaps.get("game_level");
            saveIfNotEmpty("_kafka_level_id_", levelId);
        }
        if (TextUtils.equals("pay_token_change", eventId) || TextUtils.equals("game_activity", eventId)) {
            saveGameState(eventMaps);
        }
    }

    /**
     * 恢复游戏状态
     */
    public void restoreState() {
        // Missing keys read as empty strings. The activity list is replaced only when stored text
        // exists and parses; a parse failure keeps the current list.
        levelId = Prefs.getString("_kafka_level_id_", "");
        coinToken = Prefs.getString("_kafka_token_coin_", "");
        diamondToken = Prefs.getString("_kafka_token_diamond_", "");
        powerToken = Prefs.getString("_kafka_token_power_", "");
        String storedActivities = Prefs.getString("_kafka_activity_key_", "");
        if (storedActivities.length() > 0) {
            try {
                activities = new JSONArray(storedActivities);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 构建游戏状态
     */
    public HashMap<String, Object> buildGameStatus(int status, String level, String score) {
        // Status is stored as an Integer; level and score are stored as given, null included.
        HashMap<String, Object> event = new HashMap<>();
        event.put("game_status", status);
        event.put("game_level", level);
        event.put("game_score", score);
        return event;
    }

    /**
     * 发送时长事件
     */
    public void sendDurationEvent(int duration) {
        Logger.debug("tj-dnstatistics", " sendDurationEvent.");
        Map<String, Object> eventMaps = new HashMap<>();
        // The duration is sent as a decimal string in the caller's unit; Tracker.onBackground
        // passes milliseconds.
        eventMaps.put("time", duration + "");

        if (!TextUtils.isEmpty(levelId)) {
            eventMaps.put("level_id", levelId);
        }
        if (!TextUtils.isEmpty(coinToken)) {
            eventMaps.put("token_coin", coinToken);
        }
        if (!TextUtils.isEmpty(diamondToken)) {
            eventMaps.put("token_diamond", diamondToken);
        }
        if (!TextUtils.isEmpty(powerToken)) {
            eventMaps.put("token_power", powerToken);
        }
        // Expired activities are pruned before reporting; if pruning empties the list, the key is
        // left out.
        if (activities != null && activities.length() > 0) {
            removeExpiredActivities();
            if (activities.length() > 0) {
                eventMaps.put("activities", activities.toString());
            }
        }

        Map<String, String> gameCustomKVMap = NetworkConfig.getInstance().gameCustomKVMap;
        if (gameCustomKVMap != null && gameCustomKVMap.size() > 0) {
            // Custom entries are merged last, so a custom key with the same name as a state key
            // replaces it.
            eventMaps.putAll(gameCustomKVMap);
            Logger.debug("tj-dnstatistics", " sendDurationEvent gameCustomKVMap: " + gameCustomKVMap.size());
        }
        // The event goes through the full track pipeline, so Tracker's switch, white-list and
        // counting rules can still drop it.
        Tracker.getInstance().track("stay_time", eventMaps);
    }

}
