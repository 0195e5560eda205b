/*
 * Posts to one Handler on the main looper, so every task runs on the main thread no sooner than
 * delayMs.
 */
package util;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread after a delay.
 */
public class TaskScheduler {
    private static final Handler handler = new Handler(Looper.getMainLooper());

    public static void postDelayed(Runnable task, long delayMs) {
        handler.postDelayed(task, delayMs);
    }

    public static void schedule(Runnable task, long delayMs) {
        // schedule and postDelayed are the same call.
        postDelayed(task, delayMs);
    }
}
