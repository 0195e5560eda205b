/*
 * Marks a point in elapsed realtime, which wall-clock changes cannot shift, and reads the
 * milliseconds since that point.
 */
package timing

import android.os.SystemClock

/** Measures show steps on the monotonic clock. */
object ShowClock {
    fun now() = Mark(SystemClock.elapsedRealtime())

    class Mark(private val at: Long) {
        fun elapsed(): Long = SystemClock.elapsedRealtime() - at
    }
}
