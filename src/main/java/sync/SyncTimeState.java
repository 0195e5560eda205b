/*
 * Holds one process-wide timestamp in a single instance, created eagerly at class load.
 */
package sync;

/**
 * When the DN statistics time sync was first started (wall clock ms, 0 = not yet); set by
 * TimeManager.sync(), read by EventReporter to give device ids 60 s to appear.
 */
public class SyncTimeState {
    private static final SyncTimeState instance = new SyncTimeState();
    /**
     * Volatile, so a value set on one thread is seen by readers on other threads without locking.
     */
    public volatile long initTime = 0;

    public static SyncTimeState getInstance() {
        return instance;
    }
}
