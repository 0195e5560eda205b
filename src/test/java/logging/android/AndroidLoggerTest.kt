/*
 * Logs one message at each java.util.logging level through AndroidLogger and checks which Android
 * priority each one lands on, as captured by Robolectric's log under the logger's name as tag.
 */
package logging.android

import android.util.Log
import java.util.logging.Level
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class AndroidLoggerTest {
    @Test
    fun mapsLevelsToLogPriorities() {
        val logger = AndroidLogger("bus")
        for (level in listOf(Level.FINEST, Level.FINER, Level.FINE, Level.CONFIG, Level.INFO, Level.WARNING, Level.SEVERE, Level.OFF)) {
            logger.log(level, level.name)
        }
        logger.logThrowable(Level.WARNING, "oops", RuntimeException("why"))
        val logs = ShadowLog.getLogsForTag("bus")
        // FINEST and FINER become VERBOSE, and FINE and CONFIG become DEBUG. OFF logs nothing, so
        // the eighth entry is the WARN from logThrowable.
        assertEquals(listOf(Log.VERBOSE, Log.VERBOSE, Log.DEBUG, Log.DEBUG, Log.INFO, Log.WARN, Log.ERROR, Log.WARN), logs.map { it.type })
        // The throwable is written on a new line after the message.
        assertTrue(logs.last().msg.startsWith("oops\njava.lang.RuntimeException: why"))
    }
}
