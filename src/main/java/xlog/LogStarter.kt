/*
 * Gets or creates the writer from LogManager's holder, then logs the pid, app id, channel and
 * writer class through the default CacheStore logger.
 */
package xlog

import android.os.Process
import logging.CacheStore
import logging.LogManager
import settings.Settings

/** Makes sure a writer is in place and writes the first line of this run. */
object LogStarter {
    @JvmStatic
    fun start() {
        // Obtaining the writer first means the start line names the writer that will take it.
        val writer = LogManager.getHolder().getOrCreate()
        val settings = Settings.get()
        CacheStore.DEFAULT.info("start", "log started: pid ${Process.myPid()}, app ${settings.appId}, " +
                "channel ${settings.channel}, writer ${writer.javaClass.simpleName}")
    }
}
