/*
 * Queues statistics events in a local SQLite table and uploads them in batches from a pool thread.
 * saveEvent adds rows. sendEvents asks shouldSkipSend whether the busy flag, network, time sync,
 * device ids or database block a send, then sets dataState to 1. Its pool task reads the oldest
 * batch, wraps it in a common-field JSON body, deletes those rows and posts the encoded body to
 * the report URL. HTTP 200 with errCode 200 ends the cycle and stores ids from the reply; any
 * other outcome posts the same bytes to the IP-domain URL, and a failure there re-inserts the
 * batch as new rows.
 */
package app.statistics;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;
import android.text.TextUtils;

import util.ChannelKeys;
import util.Logger;
import util.Prefs;
import util.TimeManager;

import sdk.core.CoreManager;

import device.DeviceInfo;

import app.http.HttpClientManager;
import app.http.HttpResponse;

import config.NetworkConfig;
import executor.ThreadPool;

import org.json.JSONArray;
import org.json.JSONObject;

import sync.SyncTimeState;

import dn.stats.EventFieldsBuilder;
import dn.stats.Tracker;

/**
 * 事件上传
 */
public class EventReporter {

    /**
     * Null until initDatabase runs. saveEvent, deleteEvents and shouldSkipSend check it;
     * getEventCount instead relies on its catch to return -1.
     */
    private EventDatabaseHelper dbHelper;

    /**
     * 0 空闲,1 忙碌
     */
    public int dataState = 0;
    /**
     * Built by the first getInstance call and returned by every later one.
     */
    private static EventReporter instance;

    private EventReporter() {
    }

    public static EventReporter getInstance() {
        if (instance == null) {
            instance = new EventReporter();
        }
        return instance;
    }

    /**
     * 事件进行格式化
     */
    public JSONObject normalizeEvent(String strEvent) {

        // Stays null when strEvent does not parse, and null is what the caller then puts into the
        // batch.
        JSONObject eventJson = null;
        try {
            eventJson = new JSONObject(strEvent);

            // 状态为0，说明上报的事件存在时间异常，重新进行矫正
            int dataStatus = eventJson.optInt("data_status");
            // optInt gives 0 for a missing data_status, so events without the field are corrected
            // as well.
            if (dataStatus == 0) {
                long elapsedRealTime = eventJson.optLong("elapsed_real_time");
                long currentElapsedTime = SystemClock.elapsedRealtime();
                // Example: stamped at elapsed 10,000 ms and sent at 70,000 ms gives diff 60,000,
                // so event_time becomes the synced current time minus 60 seconds. A zero, missing
                // or not-earlier stamp leaves event_time as stored.
                if (elapsedRealTime > 0 && elapsedRealTime < currentElapsedTime) {
                    long diff = currentElapsedTime - elapsedRealTime;
                    long eventTime = TimeManager.getInstance().getCurrentDate().getTime() - diff;
                    eventJson.put("event_time", eventTime);
                }
            }
            // Both helper fields are removed from every parsed event, corrected or not, so they
            // are not part of the upload.
            eventJson.remove("data_status");
            eventJson.remove("elapsed_real_time");
        } catch (Throwable e) {
            e.printStackTrace();
            Logger.error("tj-dnstatistics", "checkData Throwable: " + e);
        }
        return eventJson;
    }

    /**
     * data must be a comma-separated id list such as "3,4,7", which is placed into the IN clause;
     * sendEvents builds it from the ids of the batch it read.
     */
    public void deleteEvents(String data) {
        if (dbHelper == null) {
            Logger.info("tj-dnstatistics", "delete event data to DB error or databaseHelper is null.");
            return;
        }
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            db.execSQL("DELETE FROM dn_statistics WHERE id IN(" + data + ")");
            Logger.info("tj-dnstatistics", " delete the data ID in this transmission: " + data + " to DB.");
        } catch (Throwable e) {
            e.printStackTrace();
            Logger.error("tj-dnstatistics", e.getMessage());
        }
    }

    /**
     * 获取数据库事件数量
     */
    public synchronized int getEventCount() {
        // Returns the row count, or -1 when the query fails, which includes the case where
        // initDatabase has not run and dbHelper is null.
        int rowCount;
        Cursor cursor = null;
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            cursor = db.rawQuery("SELECT COUNT(*) FROM dn_statistics", null);
            // COUNT(*) always yields exactly one row, so moving to the first row needs no check.
            cursor.moveToFirst();
            rowCount = cursor.getInt(0);
        } catch (Throwable e) {
            Logger.error("tj-dnstatistics", "getEventCount error:" + e.getMessage());
            return -1;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return rowCount;
    }

    /**
     * Only the first call builds the helper; later calls keep it and ignore their context. The
     * database file is opened at version 1 with the default cursor factory.
     */
    public void initDatabase(Context context) {
        if (dbHelper == null) {
            dbHelper = new EventDatabaseHelper(context, "dn_statistics.db", null, 1);
        }
    }

    /**
     * ret is the already encoded batch from sendEvents, and jsonAry is the same batch as parsed
     * events so it can be re-queued.
     */
    public void sendIpDomainData(byte[] ret, JSONArray jsonAry) {
        try {
            // 进行 ip 上报
            HttpClientManager httpClient = HttpClientManager.getInstance();
            HttpResponse response = httpClient.postBytes(NetworkConfig.getInstance().getIpDomainUrl(), ret);
            int httpCode = response.getCode();
            if (httpCode == 200) {
                dataState = 0;
                Logger.info("tj-dnstatistics", "ip send success!,data_states set 0");
            } else {
                // dataState returns to 0 on every path, so the next sendEvents is not blocked.
                // Events are re-queued on any non-200 code; a failed post reports 500.
                Logger.info("tj-dnstatistics",
                        "ip send fail,data_states set 0, code: " + httpCode + " ,msg: " + response.getMessage());
                dataState = 0;
                // 失败数据重新插入数据库
                reinsertFailedEvents(jsonAry);
            }
        } catch (Throwable e) {
            // Any throw from the post or from reading the response also clears the busy flag and
            // re-queues the batch.
            dataState = 0;
            e.printStackTrace();
            Logger.info("tj-dnstatistics", "ipDomainSend Throwable: " + e);
            reinsertFailedEvents(jsonAry);
        }
    }

    /**
     * Checks the send conditions in a fixed order, logs the first one that fails and returns true
     * to skip; false means sendEvents may start an upload.
     */
    public boolean shouldSkipSend() {
        String message;

        if (dataState == 1) {
            message = " data_states = 1,->return";
        } else if (!NetworkConfig.getInstance().isNetworkAvailable(Tracker.getInstance().context)) {
            message = " network is error,->return ";
        } else if (!TimeManager.getInstance().synced) {
            // Starts a time sync so that a later call can pass this check, but this call still
            // skips.
            TimeManager.getInstance().sync();
            message = " ntp time is false,->return ";
        } else {
            long currentTime = System.currentTimeMillis();
            long initTime = SyncTimeState.getInstance().initTime;
            // 初始化小于 60秒且 umid 为 null
            boolean isInitTimeZeroAndIdEmpty = (initTime == 0L && (TextUtils.isEmpty(DeviceInfo.getInstance().getAndroidId()) || TextUtils.isEmpty(DeviceInfo.getInstance().getUmid())));
            // Example: initTime set 30,000 ms ago with an empty android_id skips, while 90,000 ms
            // after initTime the same empty id passes, so missing ids block only in the first
            // minute after a nonzero initTime, or always while initTime is 0.
            boolean isWithin60sAndIdEmpty = (currentTime - initTime <= 60000L && (TextUtils.isEmpty(DeviceInfo.getInstance().getAndroidId()) || TextUtils.isEmpty(DeviceInfo.getInstance().getUmid())));
            if (isInitTimeZeroAndIdEmpty) {
                message = " initTime: " + initTime + " ,umid or android_id is null,->return";
            } else if (isWithin60sAndIdEmpty) {
                message = " within 60 seconds ,umid or android_id is null,->return";
            } else {
                // Checked last, so a missing database is reported only after every other condition
                // passes.
                if (dbHelper == null) {
                    message = " databaseHelper is null,->return ";
                } else {
                    // 执行发送操作，返回 false
                    return false;
                }
            }
        }
        Logger.info("tj-dnstatistics", message);
        return true;
    }

    /**
     * 提取关键字段
     */
    public void saveKeyBehaviorParameters(JSONObject bodyJson) {
        // Each of groupid, planid and creativeid is stored only while no value is saved yet, so
        // the first non-empty value from a reply is kept and later ones are ignored.
        Logger.debug("tj-dnstatistics", " keyBehaviorParameter.");
        // groupid
        String groupIdKey = ChannelKeys.GROUP_ID;
        String groupId = Prefs.getString(groupIdKey, "");
        if (TextUtils.isEmpty(groupId)) {
            groupId = bodyJson.optString("groupid");
            if (!TextUtils.isEmpty(groupId)) {
                Prefs.putString(groupIdKey, groupId);
                Logger.debug("tj-dnstatistics", " mmkv put groupid: " + groupId);
            }
        }
        // planid
        String planIdKey = ChannelKeys.PLAN_ID;
        String planId = Prefs.getString(planIdKey, "");
        if (TextUtils.isEmpty(planId)) {
            planId = bodyJson.optString("planid");
            if (!TextUtils.isEmpty(planId)) {
                Prefs.putString(planIdKey, planId);
                Logger.debug("tj-dnstatistics", " mmkv put planid: " + planId);
            }
        }
        // creativeid
        String creativeIdKey = ChannelKeys.CREATIVE_ID;
        String creativeId = Prefs.getString(creativeIdKey, "");
        if (TextUtils.isEmpty(creativeId)) {
            creativeId = bodyJson.optString("creativeid");
            if (!TextUtils.isEmpty(creativeId)) {
                Prefs.putString(creativeIdKey, creativeId);
                Logger.debug("tj-dnstatistics", " mmkv put creativeid: " + creativeId);
            }
        }

        // 没有适配过渠道的情况,将服务端返回的渠道号和 app id 存入 mmkv
        if (!NetworkConfig.getInstance().isChannelAdapted()) {
            // 获取返回的渠道和 app id
            String channel = bodyJson.optString("channel");
            String campaignId = bodyJson.optString("campaginId");
            // Both channel and campaginId must be non-empty; the buy channel is then set and two
            // preference flags mark that it was received.
            if (!TextUtils.isEmpty(channel) && !TextUtils.isEmpty(campaignId)) {
                CoreManager.getInstance().setBuyChannel(channel, campaignId, 0);
                Prefs.putBoolean("mmkv_is_set_buychannel",true);
                Prefs.putInt("wb_channel_got",1);
                Logger.debug("tj-dnstatistics", " mmkv put campaginId : " + campaignId + " ,channel: " + channel);
            }
        }
    }

    /**
     * synchronized covers only the check and setting dataState to 1; the upload runs later on a
     * pool thread, and the flag makes later calls skip until the task sets it back to 0.
     */
    public synchronized void sendEvents() {
        if (shouldSkipSend()) {
            return;
        }

        // 执行发送操作
        dataState = 1;
        ThreadPool.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                StringBuffer sb = new StringBuffer();
                // Takes at most getBatchSize() of the oldest rows in id order; re-queued events
                // get new, higher ids, so they move to the back of the queue.
                Cursor cursor = dbHelper.getWritableDatabase().rawQuery("SELECT id,event_key,event_values FROM dn_statistics ORDER BY id ASC LIMIT " + NetworkConfig.getInstance().getBatchSize(), null);
                int eventCount = cursor.getCount();
                // An empty table ends the cycle at once and clears the busy flag without any
                // network call.
                if (eventCount == 0) {
                    cursor.close();
                    dataState = 0;
                    Logger.info("tj-dnstatistics", " current not data, data_states set 0.");
                    return;
                }

                // The deleted batch until it is delivered; a throw re-queues it.
                JSONArray unsent = null;
                try {
                    // 生成通用字段
                    JSONObject dataObj = EventFieldsBuilder.getInstance().buildFields();
                    // 添加其他字段
                    dataObj.put("umid", DeviceInfo.getInstance().getUmid());// 设备标识id
                    dataObj.put("android_id", DeviceInfo.getInstance().getAndroidId());// 设备标识id
                    dataObj.put("timestamp", TimeManager.getInstance().getCurrentDate().getTime());
                    // 事件数量
                    dataObj.put("eventsize", eventCount);

                    // 获取事件的 JSONArray
                    JSONArray jsonAry = dataObj.getJSONArray("events");

                    // 拼接事件中的内容
                    while (cursor.moveToNext()) {
                        int id = cursor.getInt(cursor.getColumnIndex("id"));
                        String eventValue = cursor.getString(cursor.getColumnIndex("event_values"));
                        jsonAry.put(normalizeEvent(eventValue));
                        // 拼接id字符串
                        sb.append(id + ",");
                    }

                    // 关闭游标
                    cursor.close();

                    // 删除上一步已上报的数据

                    if (sb.length() > 0) {
                        // Drops the trailing comma, so "3,4,7," becomes "3,4,7".
                        sb.deleteCharAt(sb.length() - 1);
                    }
                    // Rows are deleted before the upload. They come back through
                    // reinsertFailedEvents unless the report or the fallback post succeeds.
                    deleteEvents(sb.toString());
                    unsent = jsonAry;

                    String eventsDataStr = dataObj.toString();
                    Logger.info("tj-dnstatistics", "send data: " + eventsDataStr);
                    // The encoded bytes are reused by the fallback post, so both endpoints receive
                    // the same payload.
                    byte[] ret = NetworkConfig.getInstance().encode(eventsDataStr);

                    String url = NetworkConfig.getInstance().getReportUrl();

                    HttpResponse response = HttpClientManager.getInstance().postBytes(url, ret);
                    String body = response.getBody();
                    Logger.info("tj-dnstatistics", "https url: " + url + " ,body: " + body);

                    // 返回码是 200,需要再判断一次 body 中的 code
                    String httpCode = "" + response.getCode();
                    // Success needs HTTP 200 and errCode 200 in the body. A 200 whose body is not
                    // JSON throws into the catch below, which skips the fallback post and re-queues
                    // the batch.
                    if ("200".equals(httpCode)) {
                        JSONObject bodyJson = new JSONObject(body);
                        // An HTTP 200 with any other errCode falls through to the fallback post,
                        // just as a non-200 code does.
                        int errCode = bodyJson.optInt("errCode");
                        String msg = bodyJson.optString("errMsg");
                        // 正常返回 errCode 为 200
                        if (errCode == 200) {
                            // Clearing unsent before saveKeyBehaviorParameters means a throw there
                            // does not re-queue a batch the server already accepted.
                            unsent = null;
                            // 对关键的几个字段，进行字符串提取，存入mmkv
                            saveKeyBehaviorParameters(bodyJson);
                            dataState = 0;
                            Logger.debug("tj-dnstatistics", "end succes! data_states set 0,code: " + errCode + " msg: " + msg);
                            return;
                        }
                    }

                    // 没有成功走上面的逻辑都走失败上报的逻辑
                    sendIpDomainData(ret, jsonAry);

                } catch (Throwable e) {
                    e.printStackTrace();
                    dataState = 0;
                    cursor.close();
                    Logger.error("tj-dnstatistics", "queryAndSend Throwable: " + e);
                    // A null unsent means the throw came before deleteEvents, so the rows are
                    // still stored and need no re-insert.
                    if (unsent != null) {
                        reinsertFailedEvents(unsent);
                    }
                }
            }
        });
    }

    /**
     * 保存数据库
     *
     */
    public void saveEvent(String key, String data) {
        Logger.debug("tj-dnstatistics", "save: " + key);

        // Without a database the event is only logged and then dropped.
        if (dbHelper == null) {
            Logger.info("tj-dnstatistics", "save event data to DB error or databaseHelper is null");
            return;
        }
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            // Key and data are bound as parameters, and autoincrement gives each new row an id
            // above every existing one.
            db.execSQL("INSERT INTO dn_statistics(event_key,event_values) VALUES(?,?)", new String[]{key, data});
        } catch (Throwable e) {
            e.printStackTrace();
            // Failures are only logged; the caller gets no signal that the event was lost.
            Logger.error("tj-dnstatistics", e.getMessage());
        }
    }

    /**
     * 失败数据重新插入数据库
     */
    public void reinsertFailedEvents(JSONArray array) {
        // Each event becomes a new row keyed send_fail, so its original key is lost.
        Logger.info("tj-dnstatistics", " insert the previously failed data into the database again.");

        try {
            for (int i = 0; i < array.length(); i++) {
                // getJSONObject throws on a null or non-object element, which stops the loop
                // there; events saved before that index stay saved, and the rest of the batch is
                // not re-queued.
                saveEvent("send_fail", array.getJSONObject(i).toString());
            }
        } catch (Throwable e) {
            e.printStackTrace();
            Logger.info("tj-dnstatistics", "sendFailedInsertHistoricalData Throwable: " + e);
        }
    }
}
