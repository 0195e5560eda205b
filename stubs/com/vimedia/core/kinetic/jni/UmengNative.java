// Stand-in for the vendor SDK's JNI bridge com.vimedia.core.kinetic.jni.UmengNative to Umeng
// analytics (native code and Umeng SDK not served): events are written to the log. Called
// members only.
package com.vimedia.core.kinetic.jni;

import java.util.HashMap;

import util.Logger;

public class UmengNative {
    public static void init() {
        Logger.info("UmengNative", "init");
    }

    public static void event(String eventId) {
        event(eventId, null);
    }

    public static void event(String eventId, HashMap params) {
        Logger.info("UmengNative", "event " + eventId + (params == null ? "" : " " + params));
    }
}
