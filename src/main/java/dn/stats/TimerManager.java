/*
 * Runs a java.util.Timer that calls EventReporter.sendEvents repeatedly. The first delay and the
 * period both equal the configured report interval times 1000; an interval of 60 gives 60000 ms.
 * stopTimer cancels the timer and drops it, so a later startTimer builds a fresh one.
 */
package dn.stats;

import config.NetworkConfig;
import app.statistics.EventReporter;
import util.Logger;

import java.util.Timer;
import java.util.TimerTask;

public class TimerManager {

    private static TimerManager instance;
    private Timer timer;

    private TimerManager() {
        if (timer == null) {
            timer = new Timer();
        }
    }

    public static TimerManager getInstance() {
        if (instance == null) {
            instance = new TimerManager();
        }
        return instance;
    }

    public void startTimer() {
        if (timer == null) {
            timer = new Timer();
        }
        // Every call adds another repeating task to the same timer.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                Logger.info("tj-dnstatistics", "timer start check.");
                EventReporter.getInstance().sendEvents();
            }
        }, NetworkConfig.getInstance().getReportInterval() * 1000, NetworkConfig.getInstance().getReportInterval() * 1000);
    }

    public void stopTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }
}
