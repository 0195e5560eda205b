// Stand-in for the vendor SDK's JNI class com.vimedia.core.kinetic.jni.CoreNative (native code,
// not served). The configs the natives would fetch and hold (AD, XYX, MM channel) stay empty: no
// vendor backend answers, so an MM request reports a network failure back to CoreManager. Other
// calls are logged. Only the members the app calls.
package com.vimedia.core.kinetic.jni;

import java.util.HashMap;

import sdk.core.CallbackType;
import sdk.core.CoreManager;
import sdk.core.ResultCode;
import util.Logger;
import util.TaskScheduler;

public class CoreNative {
    private static final String TAG = "CoreNative";
    private static String adConfig = "";
    private static String xyxConfig = "";
    private static String mmChannel = "";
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

    /** The MM channel request: without a vendor server it ends in FAIL_NET, delivered on the main thread. */
    public static void nativeInitNetMMC() {
        log("nativeInitNetMMC");
        TaskScheduler.schedule(new Runnable() {
            @Override
            public void run() {
                CoreManager.getInstance().onCallbackResult(CallbackType.CTYPE_MM.ordinal(), ResultCode.FAIL_NET.ordinal());
            }
        }, 0L);
    }

    public static void forceUpdateMMData() {
        log("forceUpdateMMData");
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
