/*
 * Starts TimeTracker's clock and logs the SDK start under the sdk-startup tag.
 */
package startup;

import util.Logger;
import util.TimeTracker;

/**
 * Marks the SDK's start, from which launch reports measure their times.
 */
public final class StartupHelper {
    public static void start() {
        TimeTracker.getInstance().start();
        Logger.debug("sdk-startup", "sdk started");
    }
}
