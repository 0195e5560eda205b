// Stand-in for the vendor SDK's JNI class com.vimedia.core.kinetic.jni.CoreNative (native code,
// not served). The MM channel config is fetched from the settings' mmChannelUrl and held; the AD
// and XYX configs stay empty (no vendor backend for them). Other calls are logged. Only the members
// the app calls.
package com.vimedia.core.kinetic.jni;

import android.text.TextUtils;

import java.util.HashMap;

import app.http.HttpClient;
import app.http.HttpResponse;
import executor.ThreadPool;
import settings.Settings;

import sdk.core.CallbackType;
import sdk.core.CoreManager;
import sdk.core.ResultCode;
import util.Logger;
import util.TaskScheduler;

public class CoreNative {
    private static final String TAG = "CoreNative";
    private static String adConfig = "";
    private static String xyxConfig = "";
    private static volatile String mmChannel = "";
    private static int logFlag = 0;

    private static void log(String msg) {
        if (logFlag != 0) Logger.debug(TAG, msg);
    }

    public static void init() {
        Logger.info(TAG, "init");
    }

    public static void setLogFlag(int flag) {
        logFlag = flag;
    }

    public static String nativeGetADCfg() {
        return adConfig;
    }

    public static String nativeGetXYXCfg() {
        return xyxConfig;
    }

    public static String nativeGetMMChl() {
        return mmChannel;
    }

    public static void nativeInitNetMMC() {
        log("nativeInitNetMMC");
        fetchMmChannel();
    }

    public static void forceUpdateMMData() {
        log("forceUpdateMMData");
        fetchMmChannel();
    }

    /**
     * Fetches the MM channel config in the background and holds a non-empty body; CoreManager hears
     * CTYPE_MM on the main thread: SUCCESS when a body came, FAIL_NET when not.
     */
    private static void fetchMmChannel() {
        ThreadPool.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                HttpResponse response = new HttpClient().get(Settings.get().value("mmChannelUrl"));
                final boolean got = response.getCode() == 200 && !TextUtils.isEmpty(response.getBody());
                if (got) {
                    mmChannel = response.getBody();
                }
                TaskScheduler.schedule(new Runnable() {
                    @Override
                    public void run() {
                        ResultCode rc = got ? ResultCode.SUCCESS : ResultCode.FAIL_NET;
                        CoreManager.getInstance().onCallbackResult(CallbackType.CTYPE_MM.ordinal(), rc.ordinal());
                    }
                }, 0L);
            }
        });
    }

    public static void nativeSetActive(int active) {
        log("nativeSetActive " + active);
    }

    public static void showUpdate(HashMap<String, String> data) {
        Logger.info(TAG, "showUpdate " + data);
    }

    public static void nativeRewardFunc(String param) {
        Logger.info(TAG, "reward " + param);
    }

    public static void nativeJumpFunc(String param) {
        Logger.info(TAG, "jump " + param);
    }
}
