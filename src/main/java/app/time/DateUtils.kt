/*
 * Compares a timestamp's year and day of year with the current time's, in the default time zone,
 * and returns the Calendar it read as now.
 */
package app.time

import java.util.Calendar

object DateUtils {
    /** Whether ts falls on today's calendar day, and now. */
    fun checkSameDay(ts: Long): Pair<Boolean, Calendar> {
        val now = Calendar.getInstance()
        val then = Calendar.getInstance().apply { timeInMillis = ts }
        val same = now.get(Calendar.YEAR) == then.get(Calendar.YEAR) && now.get(Calendar.DAY_OF_YEAR) == then.get(Calendar.DAY_OF_YEAR)
        return same to now
    }
}
