/*
 * Polls a server for attribution channel data and stores what it returns. The constructor only
 * schedules onChannelReady, which sets a Prefs flag; requestBuyChannel must be called separately.
 * Each request runs on a new thread and sends encrypted device identifiers. On success it saves
 * numeric ids and passes the channel to CoreManager. While no usable buy ID exists, the thread
 * sleeps and requests again, with the delay growing at set attempt counts.
 */
package app.reyun;

import android.os.Build;
import android.text.TextUtils;

import com.vimedia.core.kinetic.common.param.Utils;

import util.CryptoUtil;
import util.TaskScheduler;
import util.Logger;
import util.Prefs;
import util.ChannelKeys;

import sdk.core.CoreManager;

import org.json.JSONException;
import org.json.JSONObject;

import app.http.HttpClient;
import app.http.HttpResponse;

/**
 * reyun精细化渠道跟踪
 */
public class ChannelTracker {
    /**
     * Incremented once per call. The threads update it one after another, because each thread
     * starts the next request only at its end.
     */
    int retryCount=0;
    /**
     * Milliseconds slept before the next attempt. Set only at milestone counts and kept until the
     * next milestone.
     */
    int delayTime = 1000;

    public ChannelTracker(){
        scheduleStart();
    }

    /**
     * 延迟
     */
    private void scheduleStart(){
        Logger.debug("track-reyun"," startDelay");
        // Runs onChannelReady after 70000 ms, whatever any request returns.
        TaskScheduler.postDelayed(
                new Runnable(){
                    @Override
                    public void run() {
                        onChannelReady();
                    }
                },
                70000);
    }

    /**
     * 判断字符串是正整数或者整数
     */
    private boolean isNumeric(String str) {
        // Whole string must be an optional leading minus plus one or more ASCII digits: "42" and
        // "-7" pass; "", "-", "+5" and "1.0" fail.
        if(!TextUtils.isEmpty(str)) {
            if(str.startsWith("-")){
                String s = str.substring(1,str.length());
                if (s.matches("[0-9]+"))
                    return true;
            }else{
                if (str.matches("[0-9]+"))
                    return true;
            }
        }
        return false;
    }

    public void onChannelReady(){
        // Reached from the constructor timer, from the attempt at count 25 and from a successful
        // response, so it may run more than once.
        Prefs.putInt("wb_channel_got",1);
        Logger.info("track-reyun", "cBack ---- ");
    }

    public void requestBuyChannel() {
        // Checks the count before it is incremented. Calls 1–10 wait 1 s, 11–15 wait 2 s, 16–25
        // wait 5 s, 26–50 wait 10 min and 51–100 wait 1 h. The 101st call returns without
        // requesting.
        if (retryCount == 10) {
            CoreManager.getInstance().setNotMatchBuyChannel(3);
            delayTime = 2000;
        } else if (retryCount == 15) {
            delayTime = 5000;
        }else if (retryCount == 25) {
            delayTime = 1000*60*10;
            onChannelReady();
        }else if (retryCount == 50) {
            delayTime = 1000*60*60;
        }else if (retryCount >= 100) {
            return;
        }
        retryCount++;
        Logger.debug("track-reyun"," getBuyChannel.");
        new Thread() {
            public void run() {
                //请求地址
                String url = "";
                // A zero net state means no request is made and the channel is marked unmatched
                // with code 2; the retry check below still runs.
                if (Utils.get_net_state() != 0) {
                    JSONObject dataJson = new JSONObject();

                    try {
                        // Both IMEI fields default to get_imei(); when get_imeis returns two or
                        // more entries, the first two replace them.
                        String[] imeis = Utils.get_imeis();
                        String imei1 = Utils.get_imei();
                        String imei2 = Utils.get_imei();
                        if (imeis != null && imeis.length > 1) {
                            imei1 = imeis[0];
                            imei2 = imeis[1];
                        }
                        dataJson.put("", Utils.get_c_lsn());
                        dataJson.put("appid", Utils.get_appid());
                        dataJson.put("idfa", "");                       // iOS设备IDFA
                        dataJson.put("imei", imei1);                          // Android设备IMEI
                        dataJson.put("imei2", imei2);                       // Android双卡设备IMEI-2
                        dataJson.put("oaid", Utils.get_oaid());                      // Android设备OAID
                        dataJson.put("androidid", Utils.get_androidid());       // Android设备androidid

                        dataJson.put("", Utils.getIsHarmonyOs() == 1 ? "HarmonyOS" : "Android");
                        dataJson.put("model", Build.MODEL);                     // 设备型号
                        dataJson.put("os_version", Build.VERSION.RELEASE);      // 系统版本

                        // The whole JSON is encrypted and appended as the value query parameter; a
                        // JSONException leaves url empty.
                        url = Utils.getHostUrl("", "/query/channel/v3?value=") + CryptoUtil.encrypt(dataJson.toString());
                        Logger.info("track-reyun", " getBuyChannel_URL: " + url);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    HttpResponse response = new HttpClient().get(url);
                    if (response.getCode() == 200) {
                        try {
                            Logger.info("track-reyun", " getBuyChannel body: " + response.getBody());
                            JSONObject origin = new JSONObject(response.getBody());
                            if (origin.has("msg")) {
                                String msg = origin.getString("msg");
                                // msg holds encrypted JSON; empty values and the literal text
                                // "null" are skipped.
                                if(!TextUtils.isEmpty(msg) && !msg.equals("null")){
                                    String decode = CryptoUtil.decrypt(msg);
                                    JSONObject pdata = new JSONObject(decode);
                                    Logger.info("track-reyun", " getBuyChannel decrypt data: " + pdata);
                                    if(pdata.has("groupid")){
                                        String groupid = pdata.getString("groupid");
                                        // Non-numeric ids are not stored, so an earlier stored
                                        // value stays in place.
                                        if(isNumeric(groupid)){
                                            Prefs.putString(ChannelKeys.GROUP_ID,groupid);
                                        }
                                    }
                                    if(pdata.has("planid")){
                                        String planid = pdata.getString("planid");
                                        if(isNumeric(planid)){
                                            Prefs.putString(ChannelKeys.PLAN_ID,planid);
                                        }
                                    }
                                    if(pdata.has("creativeid")){
                                        String creativeid = pdata.getString("creativeid");
                                        if(isNumeric(creativeid)){
                                            Prefs.putString(ChannelKeys.CREATIVE_ID,creativeid);
                                        }
                                    }
                                    // 渠道信息
                                    if(pdata.has("channel")){
                                        CoreManager.getInstance().setBuyChannel(pdata.optString("channel"),pdata.optString("campaginId"),0);
                                        onChannelReady();
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    CoreManager.getInstance().setNotMatchBuyChannel(2);
                }
                // Retries only while the normal buy ID is empty or "notMatch". The recursive call
                // starts a new thread, so this thread finishes instead of deepening the stack.
                if (TextUtils.isEmpty(Utils.getNormalBuyID()) || TextUtils.equals(Utils.getNormalBuyID(), "notMatch")) {
                    try {
                        Thread.sleep(delayTime);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    requestBuyChannel();
                }
            }
        }.start();
    }
}
