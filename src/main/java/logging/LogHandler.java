package logging;

import java.util.logging.Level;

/** Where the app's log lines end up: android.util.Log (AndroidLogger) or the xlog file (XLogWriter). */
public interface LogHandler {

    void log(Level level, String msg);

    void logThrowable(Level level, String msg, Throwable throwable);
}
