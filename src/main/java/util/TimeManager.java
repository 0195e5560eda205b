/*
 * getCurrentDate takes OpenTimeManager's server-time estimate when it is above zero and
 * System.currentTimeMillis otherwise, and refreshes synced on every call.
 */
package util;

import java.util.Date;

import app.time.OpenTimeManager;
import sync.SyncTimeState;

/**
 * The DN statistics clock: server time once OpenTimeManager has a
 * consistent reading, the device clock until then; synced tells which one it is.
 */
public class TimeManager {
    private static final TimeManager instance = new TimeManager();
    public volatile boolean synced = false;

    public static TimeManager getInstance() {
        return instance;
    }

    public Date getCurrentDate() {
        long server = OpenTimeManager.Companion.getInstance().getEstimatedServerTime();
        // synced follows the latest read, so it turns back to false if the estimate drops to zero.
        synced = server > 0;
        return new Date(synced ? server : System.currentTimeMillis());
    }

    public long getElapsedRealtime() {
        // The monotonic boot clock, which server time does not affect, unlike getCurrentDate.
        return android.os.SystemClock.elapsedRealtime();
    }

    /** Starts a server time request; synced turns true on a later call once a reading exists. */
    public void sync() {
        // Only the first sync records initTime, so later syncs keep the time of the first attempt.
        if (SyncTimeState.getInstance().initTime == 0) {
            SyncTimeState.getInstance().initTime = System.currentTimeMillis();
        }
        OpenTimeManager.Companion.getInstance().syncServerTime();
        // Reads once right away, so synced is already true here when a reading existed before this
        // call.
        getCurrentDate();
    }
}
