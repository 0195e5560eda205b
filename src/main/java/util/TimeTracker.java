/*
 * One instance, locked on every call, keeps a start time on the elapsed-realtime clock; the time
 * is set at class load and moved at most once by start.
 */
package util;

import android.os.SystemClock;

/**
 * Measures the time since the SDK started (StartupHelper.start), or since this object was first
 * used when the SDK has not started.
 */
public final class TimeTracker {
    private static final TimeTracker INSTANCE = new TimeTracker();
    /**
     * The class-load time serves as the start until start runs.
     */
    private long startedAt = SystemClock.elapsedRealtime();
    private boolean started = false;

    public static TimeTracker getInstance() {
        return INSTANCE;
    }

    /** Only the first call sets the start. */
    public synchronized void start() {
        if (!started) {
            started = true;
            startedAt = SystemClock.elapsedRealtime();
        }
    }

    /** Milliseconds since the start. */
    public synchronized long getElapsedTime() {
        // Started at 5000 ms of uptime and read at 7500, this gives 2500; before start runs, the
        // count is from class load.
        return SystemClock.elapsedRealtime() - startedAt;
    }
}
