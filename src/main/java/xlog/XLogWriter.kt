/*
 * open starts the xlog appender in files/xlog with the name "gates" and echoes to logcat only in
 * debug builds. log then maps each java.util.logging level onto an xlog call under one tag.
 */
package xlog

import com.tencent.mars.xlog.Log
import holder.ApplicationHolder
import logging.LogHandler
import settings.Settings
import java.io.File
import java.util.logging.Level

/** Writes the app's log lines through Mars xlog into files/xlog. */
class XLogWriter : LogHandler {

    fun open() {
        Log.setConsoleLogOpen(Settings.get().isDebug)
        Log.appenderOpen(File(ApplicationHolder.getContext().filesDir, "xlog").path, "gates")
    }

    override fun log(level: Level, msg: String) {
        val value = level.intValue()
        when {
            // OFF is checked first because its intValue is the highest and would otherwise fall
            // into the error band.
            level == Level.OFF -> {}
            value >= Level.SEVERE.intValue() -> Log.e(TAG, msg)
            // Bands by intValue: SEVERE and above go to e, WARNING to w, INFO to i, and CONFIG,
            // FINE and lower to d.
            value >= Level.WARNING.intValue() -> Log.w(TAG, msg)
            value >= Level.INFO.intValue() -> Log.i(TAG, msg)
            else -> Log.d(TAG, msg)
        }
    }

    /**
     * The stack trace is appended after a line break and goes out at the same level as the
     * message.
     */
    override fun logThrowable(level: Level, msg: String, throwable: Throwable) =
        log(level, msg + '\n' + android.util.Log.getStackTraceString(throwable))

    private companion object {
        const val TAG = "gates"
    }
}
