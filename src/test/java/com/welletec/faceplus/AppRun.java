/*
 * Boots the whole app under Robolectric and drives it the way the Dart side would, mostly printing
 * what happened rather than asserting it. First it checks the manifest's application, then runs
 * MainActivity through create, start and resume. settle lets both the main looper and real
 * background threads make progress between steps. call sends each npayflu method through the
 * engine's DartExecutor and records the Result callback it receives, while the dartListener lambda
 * collects every call the app sends toward Dart into fromApp. At the end it prints the Robolectric
 * log, each file under files/xlog and the collected messages, then tears the activity down.
 */
package com.welletec.faceplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodChannel;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * The app's start under Robolectric: CoreApplication comes from the manifest, MainActivity is
 * launched, the app's own startup runs, then this plays Dart's part on the "npayflu" channel and
 * prints what the app logged (Android's log and its xlog file) and what came back over the channel.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRun {
    /**
     * Filled only by the dartListener lambda, in arrival order, and read only after the final
     * settle.
     */
    private final List<String> fromApp = new ArrayList<>();

    @Test
    public void run() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof CoreApplication);
        // Set before the activity is built, so calls made during startup are captured as well.
        DartExecutor.dartListener = (channel, method, args) -> fromApp.add(channel + "." + method + " " + args);
        ActivityController<MainActivity> launch = Robolectric.buildActivity(MainActivity.class);
        MainActivity activity = launch.create().start().resume().get();
        // Sixty 50 ms rounds, so startup work posted to the looper or run on background threads
        // can finish before the engine is used.
        settle(3000);

        DartExecutor dart = activity.getFlutterEngine().getDartExecutor();
        Map<String, Object> init = new HashMap<>();
        init.put("isDebug", true);
        call(dart, "initialize", init);
        call(dart, "createPayConfListen", null);
        call(dart, "requestConfig", null);
        Map<String, Object> pay = new HashMap<>();
        pay.put("chargeId", "vip_month");
        pay.put("payMethod", "wechat");
        call(dart, "pay", pay);
        settle(3000);

        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            System.out.println("log " + item.type + " " + item.tag + ": " + item.msg
                    + (item.throwable != null ? " (" + item.throwable + ")" : ""));
        }
        File[] xlogs = new File(RuntimeEnvironment.getApplication().getFilesDir(), "xlog").listFiles();
        // listFiles returns null when the xlog directory doesn't exist; the loop then runs over an
        // empty array and prints nothing.
        for (File xlog : xlogs != null ? xlogs : new File[0]) {
            for (String line : Files.readAllLines(xlog.toPath())) System.out.println("xlog " + line);
        }
        for (String s : fromApp) System.out.println("to dart " + s);
        // Drives the activity back through pause, stop and destroy so that its teardown code runs
        // too.
        launch.pause().stop().destroy();
    }

    private void call(DartExecutor dart, String method, Object args) throws InterruptedException {
        List<String> answer = new ArrayList<>();
        dart.callFromDart("npayflu", method, args, new MethodChannel.Result() {
            @Override public void success(Object result) { answer.add("success " + result); }
            @Override public void error(String code, String msg, Object details) { answer.add("error " + code + " " + msg); }
            @Override public void notImplemented() { answer.add("notImplemented"); }
        });
        settle(500);
        System.out.println("dart -> npayflu." + method + " " + args + " => " + answer);
        // Only initialize is asserted: within its 500 ms settle, exactly one callback must have
        // come, and it must be success with true.
        if (method.equals("initialize")) assertEquals("[success true]", answer.toString());
    }

    /** Lets the main looper and the app's background threads run for a while. */
    private static void settle(long millis) throws InterruptedException {
        // Each round advances Robolectric's paused main looper by 50 ms of fake time and sleeps 50
        // ms of real time for background threads. A value of 3000 gives 60 rounds, anything from 1
        // to 50 gives one round, and 0 gives none.
        for (long t = 0; t < millis; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }
}
