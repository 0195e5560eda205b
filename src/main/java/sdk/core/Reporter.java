/*
 * Sends analytics events through UmengNative.event and reports app launch stages.
 * reportLaunchStage keeps the highest accepted stage in static state, so each stage event is sent
 * at most once and only in rising order, timed from the first accepted stage.
 */
package sdk.core;

import android.os.Build;
import android.text.TextUtils;
import android.util.ArrayMap;

import com.vimedia.core.kinetic.jni.UmengNative;

import util.Logger;
import util.Prefs;
import util.TimeTracker;

import java.util.HashMap;
import java.util.Map;

public final class Reporter
{
    /**
     * Zero until the first accepted launch stage, which sets it.
     */
    private static long startTime = 0;
    /**
     * Starts at -1, so any stage of 0 or more is accepted first.
     */
    private static int launchStage = -1;

    public static long getStartTime()
    {
        return startTime;
    }

    public static void reportEvent(String eventId, Map<String, String> map)
    {
        reportEventInternal(eventId, map, false);
    }

    public static void reportEventInternal(String eventId, Map<String, String> map, boolean isServer)
    {
        // Events are sent from a fresh copy of the map; a null map sends no parameters.
        HashMap<String, String> params = new HashMap<>();
        if (map != null) {
            for (String key : map.keySet()) {
                params.put(key, map.get(key));
            }
        }
        Logger.info("DNReport", "reportEvent , eventId : " + eventId);
        UmengNative.event(eventId, params);
    }

    public static void reportLaunchStage(int stage)
    {
        // A stage not above the last accepted one is dropped; for example, after 3, a later 2 is
        // ignored, and a skipped stage is never sent afterwards.
        if (stage <= Reporter.launchStage) {
            return;
        }
        Reporter.launchStage = stage;
        if (startTime == 0) {
            startTime = System.currentTimeMillis();
        }
        String event = "";
        switch (Reporter.launchStage) {
            case 1:
                event = "sdk_application_create";
                break;
            case 2:
                event = "sdk_start_activity_create";
                break;
            case 3:
                event = "sdk_launch_activity";
                break;
        }
        if (event.length() > 0) {
            ArrayMap<String, String> params = new ArrayMap<>(1);
            params.put("cpu", Build.CPU_ABI);
            long times = System.currentTimeMillis() - startTime;
            long MAX = 10 * 60 * 1000; //ms
            // Elapsed time is capped at 600000 ms, becomes -1 if the clock went back, and is
            // otherwise rounded down to 100 ms; for example, 1234 ms reports 1200.
            if (times > MAX) {
                times = MAX;
            } else if (times < 0) {
                times = -1;
            } else {
                long d = 100;
                times = times / d;
                times = times * d;
            }
            params.put("times", times + "");
            // Stage 2 also sends app_start_show with the same parameters.
            if (event.equals("sdk_start_activity_create")) {
                Reporter.reportEvent("app_start_show", params);
            }
            Reporter.reportEvent(event, params);
            // Sent only while the __sdk_start_first pref is 0; the pref is set before the event
            // goes out, so it fires once per stored prefs.
            if (TextUtils.equals(event, "sdk_start_activity_create") && Prefs.getInt("__sdk_start_first", 0) == 0) {
                Map<String, String> firstParam = new HashMap<>();
                firstParam.put("dtime", TimeTracker.getInstance().getElapsedTime() + "");
                Prefs.putInt("__sdk_start_first", 1);
                Reporter.reportEvent("sdk_start_activity_first", firstParam);
            }
        }
    }
}
