// Stand-in for the vendor SDK's com.vimedia.core.kinetic.common.param.Utils: its values come from
// JNI natives that are not served. Here app identity comes from assets/settings.json
// (settings.Settings), device ids from the system, buy channel and attribution ids from the prefs
// CoreManager and ChannelTracker write. Only the members the app calls.
package com.vimedia.core.kinetic.common.param;

import android.content.Context;
import android.os.SystemClock;
import android.provider.Settings.Secure;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.UUID;

import settings.Settings;
import util.ChannelKeys;
import util.Logger;
import util.NetworkUtil;
import util.Prefs;
import util.TaskScheduler;

public class Utils {
    private static Context context;

    public static void setContext(Context ctx) {
        context = ctx;
    }

    private static Context ctx() {
        return context != null ? context : holder.ApplicationHolder.getContext();
    }

    private static String setting(String key) {
        return Settings.get(ctx()).value(key);
    }

    public static String get_appid() {
        return setting("appId");
    }

    public static String get_prjid() {
        return setting("projectId");
    }

    public static String getChannel() {
        return setting("channel");
    }

    /** The sub-package channel; the main channel when the settings name none. */
    public static String getSubChannel() {
        String sub = setting("subChannel");
        return sub.isEmpty() ? getChannel() : sub;
    }

    public static boolean isSubPack() {
        return !getSubChannel().equals(getChannel());
    }

    /** 0 for an app build, 1 for a game build (settings "appType"). */
    public static int get_app_type() {
        String type = setting("appType");
        return type.isEmpty() ? 0 : Integer.parseInt(type);
    }

    /** Backend base URL of host "c" (reyun), "d" (online-time reach) or the channel query, plus path. */
    public static String getHostUrl(String hostKey, String path) {
        String key = "c".equals(hostKey) ? "reyunHost" : "d".equals(hostKey) ? "reachHost" : "channelQueryHost";
        return setting(key) + path;
    }

    public static String getBuyChannel() {
        return Prefs.getString("buy_channel_key", "");
    }

    public static String getBuyChannel2() {
        return Prefs.getString("buy_channel_key_2", "");
    }

    /** The stored buy id as it is, the "notMatch" marker included. */
    public static String getNormalBuyID() {
        return getBuyChannel();
    }

    /** The buy id, "" while unknown or "notMatch". */
    public static String getBuyID() {
        String id = getBuyChannel();
        return "notMatch".equals(id) ? "" : id;
    }

    public static String getBuyAct() {
        return getBuyChannel2();
    }

    /** The natives pushed channel 2 to their own store a while after init; here it is only logged. */
    public static void delaySetBuyChannel2() {
        TaskScheduler.schedule(new Runnable() {
            @Override
            public void run() {
                Logger.info("vimedia-utils", "buy channel 2: " + getBuyChannel2());
            }
        }, 3000L);
    }

    public static String getGroupId() {
        return Prefs.getString(ChannelKeys.GROUP_ID, "");
    }

    public static String getPlanId() {
        return Prefs.getString(ChannelKeys.PLAN_ID, "");
    }

    public static long getElapsedRealtime() {
        return SystemClock.elapsedRealtime();
    }

    /** 0 without a network, else the NetworkUtil type (2..6). */
    public static int get_net_state() {
        int type = NetworkUtil.getNetworkType(ctx());
        return type == 1 ? 0 : type;
    }

    /** This install's serial number, made once. */
    public static String get_lsn() {
        String lsn = Prefs.getString("mmkv_lsn", "");
        if (lsn.isEmpty()) {
            lsn = UUID.randomUUID().toString().replace("-", "");
            Prefs.putString("mmkv_lsn", lsn);
        }
        return lsn;
    }

    public static String get_c_lsn() {
        return get_lsn();
    }

    public static String get_androidid() {
        String id = Secure.getString(ctx().getContentResolver(), Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    /** The device's IMEIs; none without the phone-state permission. */
    public static String[] get_imeis() {
        ArrayList<String> imeis = new ArrayList<>();
        try {
            TelephonyManager tm = (TelephonyManager) ctx().getSystemService(Context.TELEPHONY_SERVICE);
            for (int slot = 0; tm != null && slot < tm.getPhoneCount(); slot++) {
                String imei = tm.getImei(slot);
                if (!TextUtils.isEmpty(imei)) imeis.add(imei);
            }
        } catch (SecurityException e) {
            Logger.info("vimedia-utils", "no phone-state permission, no IMEI");
        }
        return imeis.toArray(new String[0]);
    }

    public static String get_imei() {
        String[] imeis = get_imeis();
        return imeis.length > 0 ? imeis[0] : "";
    }

    /** The MSA OAID needs the MSA SDK, which is not part of this build: none. */
    public static String get_oaid() {
        return "";
    }

    /** 1 on HarmonyOS (Huawei's BuildEx reports the OS brand "harmony"), else 0. */
    public static int getIsHarmonyOs() {
        try {
            Class<?> buildEx = Class.forName("com.huawei.system.BuildEx");
            Object brand = buildEx.getMethod("getOsBrand").invoke(null);
            return "harmony".equalsIgnoreCase(String.valueOf(brand)) ? 1 : 0;
        } catch (Exception e) {
            return 0;
        }
    }
}
