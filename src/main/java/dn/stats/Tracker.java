/*
 * Entry point of the statistics pipeline. init prepares config, counters, time, database, device
 * info and game state, then starts periodic upload. track filters each event through the switch,
 * white-list and count rules, stamps preset properties, lets GameStatsTracker update its state and
 * stores the event as JSON. It uploads once 30 events are stored. onForeground, markStartTime and
 * onBackground bracket a foreground span, whose length becomes a stay_time event followed by a
 * send of all stored events.
 */
package dn.stats;

import android.content.Context;

import config.NetworkConfig;
import device.DeviceInfo;
import app.statistics.EventReporter;
import util.Logger;
import util.Prefs;
import util.TimeManager;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public class Tracker {
    private static Tracker instance;
    //当前上下文
    public Context context;
    // 本次计时开始时间，默认为0
    private long backgroundStart = 0;
    // 最近一次切到前台时间。
    public long resumeTime = 0;

    /**
     * 获取Tracker实例 单例模式
     */
    public static Tracker getInstance() {
        if (instance == null) {
            instance = new Tracker();
        }
        return instance;
    }

    private Tracker() {

    }

    /**
     * 添加预设属性
     */
    public void addPresetProperties(String event, Map<String, Object> eventMaps) {
        eventMaps.put("event_name", event);
        // data_status is 1 when TimeManager's clock has synced and 0 when it has not.
        eventMaps.put("event_time", TimeManager.getInstance().getCurrentDate().getTime());
        // A fresh random id is added to every event.
        eventMaps.put("_none_id", UUID.randomUUID().toString());
        eventMaps.put("_session_id", NetworkConfig.getInstance().getSessionId("mmkv_event_session_id", 1));
        eventMaps.put("_life_session_id", NetworkConfig.getInstance().getSessionId("mmkv_event_life_session_id", 1));
        eventMaps.put("data_status", TimeManager.getInstance().synced ? 1 : 0);
        eventMaps.put("elapsed_real_time", TimeManager.getInstance().getElapsedRealtime());
        Map<String, String> commonFieldMap = NetworkConfig.getInstance().commonFieldMap;
        if (commonFieldMap != null && commonFieldMap.size() > 0) {
            Logger.debug("tj-dnstatistics", "addPresetProperties commonFieldMap :" + commonFieldMap);
            // Common fields are merged last, so they override any preset or caller key with the
            // same name.
            eventMaps.putAll(commonFieldMap);
        }
    }

    /**
     * 启动标志
     */
    public String getLaunchFlag() {
        // Returns "0" once a full day (86,400,000 ms) has passed since the stored launch time,
        // otherwise "1". With nothing stored, the launch time is 0, so any real current time gives
        // "0".
        long launchTime = Prefs.getLong("sdk_kafka_launch_time", 0L);
        long currentTime = TimeManager.getInstance().getCurrentDate().getTime();
        if (currentTime - launchTime >= 86400000L) {
            return "0";
        }
        return "1";
    }

    /**
     * 初始化方法，初始化一些信息
     */
    public void init(Context context) {
        Logger.debug("tj-dnstatistics", "DNStatistics SDK => init.");
        this.context = context;
        // Database setup comes before the timer because the timer task sends stored events. A
        // throw at any step skips every later step and is only logged.
        try {
            NetworkConfig.getInstance().setSessionId("mmkv_event_session_id", 0);
            CountEventManager.getInstance().load();
            TimeManager.getInstance().sync();
            EventReporter.getInstance().initDatabase(context);
            NetworkConfig.getInstance().restore();

            DeviceInfo.getInstance().collect();
            GameStatsTracker.getInstance().restoreState();

            TimerManager.getInstance().startTimer();
            NetworkConfig.getInstance().loadConfig();
            NetworkConfig.getInstance().requestConfig();
        } catch (Throwable e) {
            e.printStackTrace();
            Logger.debug("tj-dnstatistics", "init Throwable: " + e);
        }

    }

    /**
     * 记录事件 ,用数据库方法达到统计效果
     */
    public synchronized void track(String event, Map<String, Object> properties) {
        try {
            // The filters run before null is replaced, so they can receive null properties.
            if (tryCountEvent(event, properties)) return;
            if (properties == null) {
                properties = new HashMap<>();
            }
            // Only these two event names receive extras from NetworkConfig.
            if ("sdk_mmc_parse_succ".equals(event) || "sdk_b_ch".equals(event)) {
                Map<String, String> data = NetworkConfig.getInstance().getEventExtras(event, 0);
                properties.putAll(data);
            }
            addPresetProperties(event, properties);
            // Runs after the preset properties are added, so GameStatsTracker sees the complete
            // map.
            GameStatsTracker.getInstance().onEvent(event, properties);
            EventReporter.getInstance().saveEvent(event, new JSONObject(properties).toString());
            // Reaching 30 stored events triggers an upload right away instead of waiting for the
            // timer.
            if (EventReporter.getInstance().getEventCount() >= 30) {
                EventReporter.getInstance().sendEvents();
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * 记录游戏关卡状态
     *
     * @param status 关卡状态
     * @param level  关卡的编号
     * @param score  本关卡获取的成绩
     */
    public void trackGameLevel(int status, String level, String score) {
        HashMap<String, Object> properties = GameStatsTracker.getInstance().buildGameStatus(status, level, score);
        track("um_plus_game_level", properties);
    }

    /**
     * 判断事件是否被拦截或计数
     */
    public boolean tryCountEvent(String event, Map<String, Object> properties) {
        // Checks run in order. A switch value of 0 drops every event. A white flag of "1" drops
        // events missing from the white list. Count events are then aggregated by
        // CountEventManager instead of stored. A true result tells track to stop.
        if (NetworkConfig.getInstance().getTrackSwitch() == 0) //0关
        {
            Logger.debug("tj-dnstatistics", "track switch is close => return.");
            return true;
        }
        String whiteFlag = Prefs.getString("mmkv_white_flag", "");
        if ("1".equals(whiteFlag) && !CountEventManager.getInstance().isInWhiteList(event)) {
            Logger.debug("tj-dnstatistics", event + "white_flag: " + whiteFlag + ",not in whiteList => return.");
            return true;
        }
        int index = CountEventManager.getInstance().getCountEventIndex(event);
        if (index != -1) {
            Logger.debug("tj-dnstatistics", "is countEvent: " + event + " ,eventMaps: " + properties);
            CountEventManager.getInstance().countEvent(index, event, properties);
            return true;
        }
        return false;
    }

    /**
     * 游戏切换到前台
     */
    public void onForeground() {
        // resumeTime is always refreshed. A new span opens only when none is open, so repeated
        // calls keep the earliest start.
        resumeTime = TimeManager.getInstance().getCurrentDate().getTime();
        if (backgroundStart == 0) {
            backgroundStart = TimeManager.getInstance().getCurrentDate().getTime();
        }
    }

    public void stopTimerTask() {
        TimerManager.getInstance().stopTimer();
    }

    /**
     * 游戏进入后台
     */
    public void onBackground() {
        Logger.debug("tj-dnstatistics", "back to the background,startTime:" + backgroundStart);
        if (backgroundStart > 0) {
            // Elapsed milliseconds are narrowed to int, which holds spans up to about 24.8 days.
            // For example, a start of 1,000 and a now of 61,000 give 60,000. The span is reset
            // before sending, so a repeated call reports nothing twice.
            int duration = (int) (TimeManager.getInstance().getCurrentDate().getTime() - backgroundStart);
            backgroundStart = 0;
            if (duration > 0) {
                GameStatsTracker.getInstance().sendDurationEvent(duration);
            }
        }
        // Stored events are sent whether or not a span was open.
        EventReporter.getInstance().sendEvents();
    }

    /**
     * 标记游戏开始时间
     */
    public void markStartTime() {
        if (backgroundStart == 0) {
            backgroundStart = TimeManager.getInstance().getCurrentDate().getTime();
        }
    }

    public void flush() {
        NetworkConfig.getInstance().flush();
    }

    /**
     * 记录首次运行时间戳
     */
    public void recordLaunchTime() {
        long launchTime = Prefs.getLong("sdk_kafka_launch_time", 0L);
        // Only the first stored time is kept; later calls leave it unchanged.
        if (launchTime == 0) {
            Prefs.putLong("sdk_kafka_launch_time", TimeManager.getInstance().getCurrentDate().getTime());
        }
    }

    public void setLoginId(String loginId) {
        Prefs.putString("mmkv_login_id", loginId);
    }

    public void setCustomProperties(String key, HashMap<String, String> value) {
        NetworkConfig.getInstance().setCustomProperties(key, value);
    }

    public void setCommonProperties(Map<String, Object> commonFieldsMap) {
        NetworkConfig.getInstance().setCommonProperties(commonFieldsMap);
    }

    public void setUserAccount(String userAccount) {
        NetworkConfig.getInstance().setUserAccount(userAccount);
    }

}
