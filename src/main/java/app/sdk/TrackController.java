/*
 * Tracks how long the app stays in the foreground and reports configured time and ad events for
 * one tracker type, given to the constructor. init() restores saved counters and creates the
 * per-type event lists. Type 0 then loads or fetches the event config, which parseCfg() turns into
 * those lists and which starts a 5-second timer thread. Each timer tick adds elapsed seconds to
 * the counters, checks thresholds, reports events that were reached and prunes events that may no
 * longer fire. Activation ("launch") either comes from the launch-config fetch or waits for a
 * valid buy-channel callback, and reaches the listener only while TrackerManager's active flag is
 * 0.
 */
package app.sdk;

import android.text.TextUtils;

import com.vimedia.core.kinetic.common.param.Utils;
import com.vimedia.core.kinetic.jni.UmengNative;

import util.CacheKeys;
import util.CryptoUtil;
import util.Logger;
import util.Prefs;

import app.http.HttpClient;
import app.http.HttpResponse;

import executor.ThreadPool;

import sdk.core.CoreManager;
import sdk.core.CoreManager.BuyChannelListener;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shared by the caller's thread, the timer thread and pool tasks, so the event lists are guarded
 * by synchronizing on the map and the time counters by synchronized updateOnlineTime().
 */
public class TrackController {
    /**
     * Holds one list per event type, keyed 1 to 7 and created in init(), so init() must run before
     * parseCfg(). Key 1 holds the online-time events that keep the timer thread alive.
     */
    private final ConcurrentHashMap<Integer, Vector<EventConfig>> timeEventsByType = new ConcurrentHashMap<>();
    /**
     * Stops startOnlineTimer() from starting a second thread. The thread clears it when its loop
     * ends, so a later parseCfg() can start a new one.
     */
    boolean timerRunning = false;
    /**
     * Cleared by disableReport(). The timer loop exits at its next check after that.
     */
    boolean reportEnabled = true;
    /**
     * Checked on every timer tick. Counters advance only while this is true, so time spent paused
     * is not counted.
     */
    boolean onlineTracking = false;
    TrackListener listener;
    /**
     * With 0 the controller uses the plain key prefix and fetches the config itself. Any other
     * value uses "track_type_<type>_" keys. With -1 the listener is also dropped after launch.
     */
    private int type = 0;

    /**
     * Seconds online in this process only. init() resets it to 0, and timeType 3 events compare
     * against it.
     */
    private long onlineTime = 0;
    /**
     * Lifetime seconds online, saved to Prefs after each update and read back in init().
     */
    private long totalOnlineTime = 0;
    /**
     * Seconds online counted only while isLaunchDay() holds, so it stops growing after the first
     * calendar day.
     */
    private long dayTotalOnlineTime = 0;
    /**
     * Seconds online counted only while isWithin24Hours() holds, measured from the first launch
     * time. init() zeroes it once that window has passed.
     */
    private long totalOnlineTime24H = 0;

    /**
     * A Utils.getElapsedRealtime() timestamp that marks the start of the interval not yet counted.
     * A value of 0 means tracking never started, and updateOnlineTime() then does nothing.
     */
    private long sessionStartTime = 0;

    /**
     * onConfigParsed fires after every parseCfg() call, even for empty data. onEventReported
     * receives "launch" and ad events, but only when the TrackerManager active flag is 0.
     */
    public interface TrackListener {
        void onConfigParsed(int type);
        void onEventReported(String event, int type, Map<String, String> params);
    }

    public TrackController(int type) {
        this.type = type;
    }

    /**
     * Replaces the current config with the JSON array in data, restarts the timer if any type-1
     * events remain, notifies the listener, and only then reports a pending launch event. An empty
     * string skips all parsing but still calls onConfigParsed.
     */
    public void parseCfg(String data) {
        boolean pendingLaunch = false;

        Logger.debug("track-manager", " parseCfg type:" + type + " ,data: " + data);
        if (!TextUtils.isEmpty(data)) {
            synchronized (this.timeEventsByType) {
                //清除历史事件
                for (int index = 1; index <= 6; index++) {
                    Vector<EventConfig> timeEvents = this.timeEventsByType.get(index);
                    if (timeEvents != null && timeEvents.size() != 0) {
                        timeEvents.clear();
                    }
                }
                // 添加到对应类型中。
                try {
                    JSONArray events = new JSONArray(data);
                    if (events.length() > 0) {
                        for (int index = 0; index < events.length(); index++) {
                            JSONObject eventJson = (JSONObject) events.get(index);
                            if (eventJson != null) {
                                EventConfig eventElement = new EventConfig();
                                eventElement.parse(eventJson);

                                // A "launch" event of type 1 with times 0 is not kept as a timed
                                // event. It is reported once parsing ends, so the listener sees
                                // onConfigParsed first.
                                if (eventElement.getEvent().equals("launch") && eventElement.getEventType() == 1 && eventElement.getTimes() == 0) {
                                    pendingLaunch = true;
                                } else {
                                    // Looks up the list by the event's own type, which relies on
                                    // init() having created that key.
                                    this.timeEventsByType.get(eventElement.getEventType()).add(eventElement);
                                }
                            }
                        }

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
            // Drops events that can no longer fire before the timer is started. If that leaves
            // list 1 empty, no thread is started.
            removeExpiredEvents();
            Vector<EventConfig> vector = this.timeEventsByType.get(1);
            if (this.timeEventsByType.size() > 0 && vector != null && vector.size() > 0) {
                startOnlineTimer();
            }
        }
        // Reads the field into a local once, so a concurrent setListener() between the null check
        // and the call does not change the target.
        TrackListener snapshotListener = this.listener;
        if (snapshotListener != null) {
            snapshotListener.onConfigParsed(this.type);
        }
        if (pendingLaunch) {
            reportEvent("launch", new HashMap<>());
        }
    }

    public void disableReport() {
        this.reportEnabled = false;
    }

    /**
     * Same as startOnline(): moves the counting base to now, so time spent paused is never added.
     */
    public void resumeOnline() {
        this.sessionStartTime = Utils.getElapsedRealtime();
        this.onlineTracking = true;
    }

    public void pauseOnline() {
        // Adds the time up to the pause to the counters before tracking stops. Without this call
        // those seconds would be lost, because resume moves the base forward.
        updateOnlineTime();
        this.onlineTracking = false;
    }

    public void startOnline() {
        this.sessionStartTime = Utils.getElapsedRealtime();
        this.onlineTracking = true;
    }

    /**
     * 获取yyyyMMdd字符串形式日期
     */
    private String todayDate() {
        //获取当前时间
        return new SimpleDateFormat("yyyyMMdd", Locale.CHINA).format(new Date(System.currentTimeMillis()));
    }

    /**
     * 根据缓存的激活标识：无标识则拉取启动配置，标识为2且有历史配置则解析历史配置，否则等待渠道回调激活
     */
    private void initLaunchCfg() {
        // -1 means the launch config was never fetched. fetchLaunchCfg() stores the server flag
        // under this key.
        int flag = Prefs.getInt("mmkv_reyunLaunch_flag", -1);
        String historyCfg = Prefs.getString("reyun_launch_cfg", "");
        Logger.debug("track-manager", " initLaunchCfg flag: " + flag + " ,historyCfg: " + historyCfg);
        // Flag -1 fetches from the server. Flag 2 with a cached config parses that cache. Every
        // other case, including a stored 0 or 3, or flag 2 with no cache, waits for a valid
        // channel callback.
        if (flag == -1) {
            fetchLaunchCfg();
        } else if (flag != 2 || TextUtils.isEmpty(historyCfg)) {
            waitForActiveTrigger();
        } else {
            parseCfg(historyCfg);
        }
    }

    /**
     * Registers a listener that activates on the first channel value that is neither empty nor
     * "notMatch". Empty or "notMatch" results are ignored.
     */
    private void waitForActiveTrigger() {
        CoreManager.getInstance().addBuyChannelListener(new BuyChannelListener() {
            @Override
            public void onResult(String channel1, String channel2) {
                // 渠道回调有效时激活
                if (TextUtils.isEmpty(channel1) || TextUtils.equals(channel1, "notMatch")) {
                } else {
                    Logger.debug("track-manager", " waitForTriggerActiveListener onActive! channel1: " + channel1);

                    onActive();
                }
            }
        });
    }

    /**
     * Runs on the pool thread. The server's flag decides between activating now, parsing a launch
     * config, or waiting for a channel trigger.
     */
    private void fetchLaunchCfg() {
        ThreadPool.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Logger.debug("track-manager", " getLaunchCfg.");
                    // With no network it goes straight to the onActive() call at the end.
                    if (Utils.get_net_state() != 0) {
                        JSONObject paramJson = new JSONObject();
                        paramJson.put("appid", Utils.get_appid());
                        paramJson.put("pid", Utils.get_prjid());
                        paramJson.put("cha", Utils.getSubChannel());

                        String hostUrl = Utils.getHostUrl("c", "/v2/reyunLaunch?value=");
                        String encryptedParams = CryptoUtil.encrypt(paramJson.toString());
                        String url = hostUrl + encryptedParams;
                        Logger.info("track-manager", "getLaunchCfg_URL: " + url);
                        if (!TextUtils.isEmpty(url)) {
                            // At most three requests, made back to back with no pause. retry
                            // counts down only on non-200 codes.
                            int retry = 3;
                            while (retry > 0) {
                                HttpResponse resp = new HttpClient().get(url);
                                if (resp.getCode() != 200) {
                                    retry--;
                                    Logger.debug("track-manager", " getLaunchCfg request failed, pull again:" + retry);
                                } else {
                                    try {
                                        Logger.debug("track-manager", " getLaunchCfg req success! body: " + resp.getBody());
                                        JSONObject responseJson = new JSONObject(resp.getBody());
                                        // A response with no flag field activates at once and does
                                        // not store a flag.
                                        if (!responseJson.has("flag")) {
                                            // 当前通道不需要获取激活命中标识
                                            Logger.debug("track-manager", "getLaunchCfg not flag onActive!");
                                            onActive();
                                            return;
                                        } else {
                                            // The flag is saved before branching, so a later
                                            // initLaunchCfg() call takes the cached path instead
                                            // of fetching again.
                                            int cfgFlag = responseJson.optInt("flag");
                                            Prefs.putInt("mmkv_reyunLaunch_flag", cfgFlag);
                                            if (cfgFlag == 0) {
                                                Logger.debug("track-manager", "getLaunchCfg flag 0 onActive!");
                                                onActive();
                                                return;
                                            } else if (cfgFlag != 2) {
                                                if (cfgFlag == 3 && responseJson.has("data")) {
                                                    JSONArray dataArray = responseJson.getJSONArray("data");
                                                    if (dataArray.length() > 0) {
                                                        Prefs.putString("reyun_launch_cfg", dataArray.toString());
                                                        Logger.debug("track-manager", " getLaunchCfg flag is 3 parseLaunchCfg.");
                                                        parseCfg(dataArray.toString());
                                                    }
                                                }
                                                Logger.debug("track-manager", " getLaunchCfg flag is 1 or 3 not onActive.");
                                                waitForActiveTrigger();
                                                return;
                                            } else {
                                                // Flag 2 with a non-empty data array caches and
                                                // parses it. Flag 2 with no data or an empty array
                                                // falls through to the break and ends without
                                                // activating.
                                                if (responseJson.has("data")) {
                                                    JSONArray dataArray = responseJson.getJSONArray("data");
                                                    if (dataArray.length() > 0) {
                                                        Prefs.putString("reyun_launch_cfg", dataArray.toString());
                                                        Logger.debug("track-manager", " getLaunchCfg flag is 2 parseLaunchCfg.");
                                                        parseCfg(dataArray.toString());
                                                        return;
                                                    }
                                                } else {
                                                    // 其余情况则判定为不激活
                                                }
                                            }
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        Logger.debug("track-manager", " getLaunchCfg JSONException: " + e.getMessage());
                                    }
                                    // Reached after a 200 response whose branch did not return,
                                    // including JSON errors. Since retry is still above 0, the
                                    // check below returns without activating.
                                    break;
                                }
                            }
                            // retry reaches 0 only after three non-200 responses, and only that
                            // case continues to the forced onActive() below.
                            if (retry != 0) {
                                return;
                            }
                            Logger.debug("track-manager", "getLaunchCfg fail 3 times onActive!");
                        } else {
                            Logger.debug("track-manager", " getLaunchCfg url is null, onActive!");
                        }
                    } else {
                        Logger.debug("track-manager", " getLaunchCfg notNetwork, onActive!");
                    }
                    onActive();
                } catch (Throwable e) {
                    e.printStackTrace();
                    Logger.debug("track-manager", "getLaunchCfg throwable: " + e);
                }
            }
        });
    }

    /**
     * Adds whole elapsed seconds since sessionStartTime to each counter whose window is open,
     * saves them, then moves the base to now. Example: 12,700 ms since the base adds 12 s, and the
     * 700 ms remainder is not carried over.
     */
    public synchronized void updateOnlineTime() {
        //  计算获取启动计时上报参数
        long startTime = this.sessionStartTime;
        if (startTime > 0) {
            long elapsedSeconds = (Utils.getElapsedRealtime() - startTime) / 1000;
            // Skips intervals under one second, but still moves the base forward below.
            if (elapsedSeconds > 0) {
                this.onlineTime += elapsedSeconds;
                this.totalOnlineTime += elapsedSeconds;
                Prefs.putLong("reyun_totalOnlineTime", this.totalOnlineTime);
                if (isLaunchDay()) {
                    this.dayTotalOnlineTime += elapsedSeconds;
                    Prefs.putLong("reyun_dayTotalOnlineTime", this.dayTotalOnlineTime);
                }
                if (isWithin24Hours()) {
                    this.totalOnlineTime24H += elapsedSeconds;
                    Prefs.putLong("reyun_d24HoursTotalOnlineTime", this.totalOnlineTime24H);
                }
            }
            // Resetting the base on every call stops the next tick from counting the same seconds
            // again.
            this.sessionStartTime = Utils.getElapsedRealtime();
        }
    }

    /**
     * Starts at most one polling thread at a time. Other methods start no thread.
     */
    public void startOnlineTimer() {
        if (!this.timerRunning) {
            this.timerRunning = true;
            new Thread() {
                public void run() {
                    // Reads list 1 on every pass, so the thread ends once removeExpiredEvents()
                    // empties it or parseCfg() loads a config with no type-1 events.
                    while (TrackController.this.reportEnabled && TrackController.this.timeEventsByType.get(1) != null && TrackController.this.timeEventsByType.get(1).size() > 0) {
                        try {
                            if (TrackController.this.onlineTracking) {
                                TrackController.this.updateOnlineTime();
                                TrackController.this.checkOnlineTimeEvents();
                            }
                            // The 5-second sleep sets how fine-grained the thresholds are. An
                            // event can fire up to about 5 s after its time is reached.
                            Thread.sleep(5000);
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                    TrackController.this.timerRunning = false;
                }
            }.start();
        }
    }

    /**
     * Only types 1 and 2 map to events. Returning false for other types tells checkAd() to skip
     * the launch-day report as well.
     */
    public boolean reportEventByType(int adType, Map<String, String> map) {
        if (adType == 1) {
            reportEvent("event_1", map);
            return true;
        } else if (adType != 2) {
            return false;
        } else {
            reportEvent("event_2", map);
            return true;
        }
    }

    /**
     * Maps the map's ad_type text to a numeric type, then reports it. If the map has no ad_type
     * key, the exception is caught below and nothing is reported.
     */
    public void checkAd(String eventId, Map<String, String> map) {
        Logger.info("track-manager", "checkAD eventId: " + eventId);
        if (map == null) {
            return;
        }
        try {
            String adType = map.get("ad_type").toLowerCase();
            // 1：video，2：plaque，3：splash，4：banner，5：msg/yuans，6：icon/minivideo
            int cfgAdType = -1;
            // Order matters: "plaquevideo" matches plaque first and gives 2. "minivideo" is
            // excluded from video so that it reaches 6. "rewardvideo" gives 1.
            if (adType.contains("plaque")) {
                cfgAdType = 2;
            } else if (adType.contains("splash")) {
                cfgAdType = 3;
            } else if (adType.contains("banner")) {
                cfgAdType = 4;
            } else if (adType.contains("video") && !adType.contains("minivideo")) {
                cfgAdType = 1;
            } else if (adType.contains("msg") || adType.contains("yuans")) {
                cfgAdType = 5;
            } else if (adType.contains("icon") || adType.contains("minivideo")) {
                cfgAdType = 6;
            }
            if (cfgAdType == -1) {
                Logger.warn("track-manager", "checkAD adType is error ,type is " + adType);
                return;
            }
            Logger.info("track-manager", " checkAD adType: " + cfgAdType + " ,isLaunchDay: " + isLaunchDay());
            // Types 3 to 6 are recognized but report nothing, because reportEventByType() returns
            // false for them.
            if (reportEventByType(cfgAdType, map)) {
                reportAdEventByType(cfgAdType, map);
            }
        } catch (Throwable e) {
            e.printStackTrace();
            Logger.warn("track-manager", "checkAD Throwable: " + e);
        }
    }

    /**
     * Sends a second, launch-day-only event on top of the one reportEventByType() sent. On other
     * days only that first event goes out.
     */
    public void reportAdEventByType(int adType, Map<String, String> map) {
        if (adType == 1 && isLaunchDay()) {
            reportEvent("event_3", map);
        } else if (adType == 2 && isLaunchDay()) {
            reportEvent("event_4", map);
        }
    }

    /**
     * Called from the timer thread after updateOnlineTime(). Picks the counter that matches each
     * event's timeType, reports events whose threshold is met, then prunes.
     */
    public void checkOnlineTimeEvents() {
        //  检查并按类别进行时长上报功能。
        try {
            Vector<EventConfig> timeEvents = this.timeEventsByType.get(1);
            Logger.warn("track-manager", " checkOnlineTimeEvents type :" + this.type + " timeEvents.size: " + timeEvents.size());
            if (timeEvents.size() > 0) {
                for (EventConfig eventElement : timeEvents) {
                    int times = eventElement.getTimes();
                    int timeType = eventElement.getTimeType();
                    Logger.debug("track-manager", " checkOnlineTimeEvents type: " + this.type + " ,eventElement getTimes: " + times + "  ,getTimeType: " + timeType);
                    Logger.debug("track-manager", " checkOnlineTimeEvents type: " + this.type + " ,onLineTime = " + this.onlineTime + "  ,dayTotalOnlineTime: " + this.dayTotalOnlineTime + "  ,totalOnlineTime24H: " + this.totalOnlineTime24H + "  ,totalOnlineTime: " + this.totalOnlineTime);
                    // 这里只保留4种处理方式
                    String eventid = null;
                    // timeType 1 uses lifetime seconds, 2 uses launch-day seconds (only on that
                    // day), 3 uses this process's seconds, and 4 uses first-24-hour seconds. Any
                    // other timeType never fires.
                    if (timeType == 1) {
                        if (this.totalOnlineTime >= times) {
                            eventid = eventElement.getEvent();
                        }
                    } else if (timeType == 2 && isLaunchDay()) {
                        if (this.dayTotalOnlineTime >= times) {
                            eventid = eventElement.getEvent();
                        }
                    } else if (timeType == 3) {
                        if (this.onlineTime >= times) {
                            eventid = eventElement.getEvent();
                        }
                    } else if (timeType == 4) {
                        // Only this case uses a strict comparison. With times 60 and 60 counted
                        // seconds, type 1 fires but type 4 waits for 61.
                        if (this.totalOnlineTime24H > times) {
                            eventid = eventElement.getEvent();
                        }
                    }
                    // 未达到时长条件的事件不上报
                    if (eventid == null) {
                        continue;
                    }
                    // Whether the event is actually sent, and whether it is counted, is decided by
                    // reportTimeTypeEvent() from the loop value.
                    reportTimeTypeEvent(eventid, eventElement.getLoop(), eventElement);
                }
            }
            // Runs after reporting, so a one-shot event counted during this pass is removed before
            // the next tick.
            removeExpiredEvents();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes events that can never fire again, using the same per-event Prefs counter that
     * reportTimeTypeEvent() writes. Events with loop 4 or 6 are removed only through the
     * timeType-2 rule.
     */
    public void removeExpiredEvents() {
        try {
            synchronized (this.timeEventsByType) {
                for (int index = 1; index <= 6; index++) {
                    Vector<EventConfig> timeEvents = this.timeEventsByType.get(index);
                    if (timeEvents != null && timeEvents.size() != 0) {
                        Iterator<EventConfig> iterator = timeEvents.iterator();
                        while (iterator.hasNext()) {
                            EventConfig eventElement = iterator.next();
                            int loopType = eventElement.getLoop();
                            String prefix = "reyun_";
                            if (this.type != 0) {
                                prefix = "track_type_" + this.type + "_";
                            }
                            String key = prefix + eventElement.getEvent();
                            int reportCount = Prefs.getInt(key, 0);
                            // Removed when: loop 1 was already reported or the launch day is over;
                            // loop 2 or loop 5 was already reported; loop 3 is past the launch
                            // day; or timeType 2 is past the launch day.
                            if ((loopType == 1 && (reportCount > 0 || !isLaunchDay())) || ((loopType == 2 && reportCount > 0) || ((loopType == 3 && !isLaunchDay()) || ((eventElement.getTimeType() == 2 && !isLaunchDay()) || (loopType == 5 && reportCount > 0))))) {
                                iterator.remove();
                            }
                        }
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Must run before parseCfg() or the timer, since it builds the event lists. It also opens a
     * session, so time starts counting from here.
     */
    public void init() {
        // 初始化各项数据
        Logger.debug("track-manager", " init type: " + this.type);
        // Stores the first-launch date and time only once, when missing. isLaunchDay() and
        // isWithin24Hours() measure from these values.
        if (Prefs.getString("launch_date", "").equals("")) {
            Prefs.putString("launch_date", todayDate());
        }
        if (Prefs.getLong("reyun_launch_time", 0) == 0) {
            Prefs.putLong("reyun_launch_time", System.currentTimeMillis());
        }
        this.onlineTime = 0;
        this.totalOnlineTime = Prefs.getLong("reyun_totalOnlineTime", 0);
        this.dayTotalOnlineTime = Prefs.getLong("reyun_dayTotalOnlineTime", 0);
        this.totalOnlineTime24H = Prefs.getLong("reyun_d24HoursTotalOnlineTime", 0);
        // Zeroes the 24-hour counter once the window has passed, so a stale total cannot meet a
        // type-4 threshold.
        if (!isWithin24Hours()) {
            this.totalOnlineTime24H = 0;
            Prefs.putLong("reyun_d24HoursTotalOnlineTime", 0);
        }
        this.sessionStartTime = Utils.getElapsedRealtime();
        this.onlineTracking = true;
        // Creates lists 1 to 7 on every call, replacing existing lists. parseCfg() also stores
        // events in the list that matches their type.
        for (int i = 1; i <= 7; i++) {
            this.timeEventsByType.put(i, new Vector<>());
        }
        // Only type 0 loads and fetches the config. Loading the cached config first lets events
        // run before the network fetch.
        if (this.type == 0) {
            loadLocalCfg();
            initChannelCfg();
        }
        // A non-zero type that was activated in an earlier run reports launch again on each
        // init().
        if (this.type != 0 && Prefs.getInt("track_active_flag_" + this.type, 0) == 1) {
            Logger.debug("track-manager", "init track_active_flag is 1 onActive!");
            onActive();
        }
    }

    /**
     * Fetches the config once the buy channel is known. It also registers a listener that fetches
     * again if no buy id was matched yet.
     */
    public void initChannelCfg() {
        if (Prefs.getInt("wb_channel_got", 0) != 1 && !Utils.isSubPack()) {
            ThreadPool.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    boolean channelGotFlag = false;
                    // Polls Prefs every 1.5 s, blocking one pool thread until another component
                    // sets the channel flag to 1. There is no timeout.
                    while (!channelGotFlag) {
                        try {
                            Thread.sleep(1500L);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        if (Prefs.getInt("wb_channel_got", 0) == 1) {
                            channelGotFlag = true;
                        }
                    }
                    TrackController.this.fetchKeyBehaviorCfg();
                }
            });
        } else {
            fetchKeyBehaviorCfg();
        }
        // A missing or "notMatch" buy id, when the channel was already received, means a later
        // valid channel result should trigger a new fetch.
        if (TextUtils.isEmpty(Utils.getNormalBuyID()) || TextUtils.equals(Utils.getNormalBuyID(), "notMatch")) {
            if (Prefs.getInt("wb_channel_got", 0) == 1) {
                BuyChannelListener localListener = new BuyChannelListener() {
                    public void onResult(String channel1, String channel2) {
                        Logger.debug("track-manager", " addAlwaysChResultListener onResult ,channel1:" + channel1);
                        if (TextUtils.isEmpty(channel1) || TextUtils.equals(channel1, "notMatch")) {
                            return;
                        }
                        TrackController.this.fetchKeyBehaviorCfg();
                    }
                };
                CoreManager.getInstance().addBuyChannelListener(localListener);
            }
        }
    }

    /**
     * Starts the launch-config flow only while this type has not been activated. After activation
     * the stored flag 1 skips it.
     */
    public void checkLaunchCfg() {
        if (Prefs.getInt("track_active_flag_" + this.type, 0) == 0) {
            initLaunchCfg();
        }
    }

    /**
     * The cache key includes both type and buy id, so a new buy id leads to a new fetch. An
     * existing cache entry skips the network, because loadLocalCfg() has already parsed it.
     */
    private void fetchKeyBehaviorCfg() {
        ThreadPool.getInstance().execute(new Runnable() {
            public void run() {
                Logger.debug("track-manager", " getKeyBehaviorCfg network.");
                String buyId = Utils.getBuyID();
                String key = CacheKeys.build("track_cfg_dn_" + type + buyId);
                if (TextUtils.isEmpty(Prefs.getString(key, ""))) {
                    if (Utils.get_net_state() != 0) {
                        // Up to three attempts with a 3-second pause after each non-200 response.
                        // After three failures the task ends without parsing or notifying
                        // anything.
                        int retry = 3;

                        JSONObject paramJson = new JSONObject();
                        String url = "";
                        try {
                            paramJson.put("appid", Utils.get_appid());
                            paramJson.put("pid", Utils.get_prjid());
                            paramJson.put("cha", Utils.getSubChannel());
                            paramJson.put("buy_id", buyId);
                            paramJson.put("buy_act", Utils.getBuyAct());

                            url = Utils.getHostUrl("c", "/v5/reyunCfg?value=") + CryptoUtil.encrypt(paramJson.toString());
                            Logger.debug("track-manager", "getNetCfg_URL: " + url);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        if (!TextUtils.isEmpty(url)) {
                            while (retry > 0) {
                                UmengNative.event("sdk_track_cfg_req");
                                HttpResponse resp = new HttpClient().get(url);
                                if (resp.getCode() == 200) {
                                    UmengNative.event("sdk_track_cfg_resp");
                                    try {
                                        String content = resp.getBody();
                                        Logger.debug("track-manager", "getKeyBehaviorCfg body: " + content);

                                        JSONObject jsonObject = new JSONObject(content);
                                        if (jsonObject.has("data")) {
                                            JSONArray dataArray = jsonObject.getJSONArray("data");
                                            // A data array that is present but empty is neither
                                            // cached nor parsed, so onConfigParsed is not called.
                                            if (dataArray == null || dataArray.length() <= 0) {
                                            } else {
                                                UmengNative.event("sdk_track_cfg_parse_succ");
                                                Prefs.putString(key, dataArray.toString());
                                                parseCfg(dataArray.toString());
                                            }
                                        } else {
                                            // Missing data, or an unparseable body (below), calls
                                            // parseCfg("") only so that the listener gets
                                            // onConfigParsed. The current lists are kept.
                                            parseCfg("");
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        parseCfg("");
                                    }
                                    return;
                                } else {
                                    UmengNative.event("sdk_track_cfg_resp_fail");
                                    retry--;
                                    try {
                                        Thread.sleep(3000);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    } else {
                        // With no network it waits 30 s on this pool thread and then queues a new
                        // fetch task. This repeats until the network is back.
                        try {
                            Thread.sleep(30000);
                            fetchKeyBehaviorCfg();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    Logger.debug("track-manager", "getKeyBehaviorCfg use locol cfg. ");
                }

            }
        });
    }

    /**
     * Applies the config cached for the current type and buy id without network access. It does
     * nothing when no cache exists.
     */
    public void loadLocalCfg() {
        String key = CacheKeys.build("track_cfg_dn_" + this.type + Utils.getBuyID());
        String cfgStr = Prefs.getString(key, "");
        if (!TextUtils.isEmpty(cfgStr)) {
            Logger.debug("track-manager", "initLocal type : " + this.type + " ,cfg : " + cfgStr);
            parseCfg(cfgStr);
        }
    }

    public void setListener(TrackListener eventListener) {
        this.listener = eventListener;
    }

    /**
     * 事件上报，包含可达，日活相关上报方式
     */
    public void reportTimeTypeEvent(String event, int loop, EventConfig eventElement) {
        try {
            Logger.debug("track-manager", " reportTimeTypeEvent eventId: " + event + " loopType: " + loop);
            String prefix = "reyun_";
            if (this.type != 0) {
                prefix = "track_type_" + this.type + "_";
            }
            String key = prefix + event;
            int localCount = Prefs.getInt(key, 0);
            boolean report = false;
            // Loop 4 is sent every time and loop 3 every time on the launch day. Neither changes
            // the counter, so both repeat on every 5-second tick while the threshold holds.
            if (loop == 4 || (loop == 3 && isLaunchDay())) {
                report = true;
            } else if ((loop == 1 && localCount == 0 && isLaunchDay()) || (loop == 2 && localCount == 0)) {
                report = true;
                Prefs.putInt(key, localCount + 1);
            } else if ((loop == 5 && isWithin24Hours() && localCount == 0)) {
                report = true;
                Prefs.putInt(key, localCount + 1);
            } else if (loop == 6 && isWithin24Hours()) {
                report = true;
            }
            if (report) {
                // With a stored launch flag of 2 and no activation yet, the first time event that
                // is sent also activates this type.
                if (Prefs.getInt("mmkv_reyunLaunch_flag", -1) == 2 && Prefs.getInt("track_active_flag_" + this.type, 0) == 0) {
                    Logger.debug("track-manager", "reportTimeTypeEvent flag 2 ,onActive!");
                    onActive();
                }
                reportTimeTypeToService(event, eventElement);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Forwards a named event to the listener. A "launch" event also saves this type as activated,
     * so checkLaunchCfg() will not run the launch flow again.
     */
    public void reportEvent(String eventName, Map<String, String> map) {
        try {
            int activeFlag = TrackerManager.getInstance().getActiveFlag();
            // Nothing is reported unless the TrackerManager active flag is 0.
            if (activeFlag == 0) {
                Logger.info("track-manager", " report event: " + eventName + " ,type: " + this.type + "  , map: " + (map != null ? map.toString() : "null"));
                if ("launch".equals(eventName)) {
                    Prefs.putInt("track_active_flag_" + this.type, 1);
                }
                if (this.listener != null) {
                    this.listener.onEventReported(eventName, this.type, map);
                    // For type -1 the listener is dropped after launch, so later events from this
                    // controller reach no one until setListener() is called again.
                    if (this.type == -1 && "launch".equals(eventName)) {
                        this.listener = null;
                    }
                }
            } else {
                Logger.info("track-manager", "event: " + eventName + " ,activeFlag: " + activeFlag + " ,not report!");
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Saves the activated flag and sends "launch" with null params. Unlike reportEvent(), it never
     * passes a map.
     */
    public void onActive() {
        // 激活
        int activeFlag = TrackerManager.getInstance().getActiveFlag();
        if (activeFlag == 0) {
            Logger.debug("track-manager", " onActive type: " + this.type);
            Prefs.putInt("track_active_flag_" + this.type, 1);
            if (this.listener != null) {
                this.listener.onEventReported("launch", this.type, null);
                if (this.type == -1) {
                    this.listener = null;
                }
            }
        } else {
            Logger.info("track-manager", "event: launch ,activeFlag: " + activeFlag + " ,not onActive!");
        }
    }

    /**
     * True only while the time since the first launch is above 0 and at most 86,400,000 ms (24
     * hours). A clock set before the first launch time gives false.
     */
    public boolean isWithin24Hours() {
        long milliseconds = System.currentTimeMillis() - Prefs.getLong("reyun_launch_time", 0);
        return milliseconds > 0 && milliseconds <= 86400000;
    }

    /**
     * 当前是否为首次启动当天
     */
    public boolean isLaunchDay() {
        // Compares the stored first-launch date with today's date, both in yyyyMMdd form. A
        // missing date gives "", which never matches.
        return Prefs.getString("launch_date", "").equals(todayDate());
    }

    /**
     * 上报可达事件
     */
    public void reportTimeTypeToService(String eventId, EventConfig eventElement) {
        ThreadPool.getInstance().execute(new Runnable() {
            public void run() {
                try {
                    JSONObject paramJson = new JSONObject();
                    paramJson.put("appid", Utils.get_appid());
                    paramJson.put("cha", Utils.getChannel());
                    paramJson.put("pid", Utils.get_prjid());

                    paramJson.put("imei", Utils.get_imei());
                    paramJson.put("oaid", Utils.get_oaid());
                    paramJson.put("androidid", Utils.get_androidid());
                    paramJson.put("idfa", "");
                    paramJson.put("lsn", Utils.get_lsn());
                    paramJson.put("os", "android");

                    paramJson.put("event", eventId);
                    paramJson.put("eventid", eventElement.getEventId());
                    String requestUrl = Utils.getHostUrl("d", "/onlinetime/reach/v1?value=") + CryptoUtil.encrypt(paramJson.toString());
                    Logger.debug("track-manager", " reportTimeTypeToService requestUrl: " + requestUrl);
                    HttpResponse response = new HttpClient().get(requestUrl);
                    if (response.getCode() == 200) {
                        Logger.debug("track-manager", " reportTimeTypeToService response: " + response.getBody());
                        JSONObject jsonObject = new JSONObject(response.getBody());
                        int errorCode = jsonObject.optInt("error");
                        // The server's error field uses 1 to mean success. Any other value,
                        // including a missing field read as 0, is logged as a failure.
                        if (errorCode == 1) {
                            Logger.debug("track-manager", " reportTimeTypeToService report success!");
                        } else {
                            Logger.debug("track-manager", " reportTimeTypeToService report errorCode: " + errorCode + " ,errmsg: " + jsonObject.optString("errmsg"));
                        }
                    }

                } catch (Throwable e) {
                    e.printStackTrace();
                    Logger.debug("track-manager", " reportTimeTypeToService Throwable: " + e.getMessage());
                }
            }
        });
    }
}
