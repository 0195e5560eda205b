/*
 * Stores a running total and a same-day count in a KeyValueStore under three keys built from key,
 * such as "x:total", "x:daily" and "x:last". add updates all three, and todayCount reads the daily
 * count back.
 */
package app.start

import app.time.DateUtils
import storage.KeyValueStore

/**
 * Persistent counter kept both as a running total and per calendar day.
 */
class DailyCounter(private val key: String, private val db: KeyValueStore) {

    private val totalKey = key + ":total"
    private val dailyKey = key + ":daily"
    private val lastKey = key + ":last"

    fun add(n: Int = 1) {
        // The old timestamp is read before it is overwritten, so the same-day check compares
        // against the previous add: a daily count of 3 from yesterday followed by add(2) today
        // stores 2.
        val last = lastTimestamp
        totalCount += n
        val result = DateUtils.checkSameDay(last)
        lastTimestamp = result.second.getTimeInMillis()
        if (result.first) {
            dailyCount += n
        } else {
            dailyCount = n
        }
    }

    var totalCount: Int
        get() = db.getInt(totalKey, 0)
        private set(value) {
            db.putInt(totalKey, value)
        }

    val todayCount: Int
        get() {
            // Reading this property writes a stale daily count back as 0.
            if (DateUtils.checkSameDay(lastTimestamp).first) {
                return dailyCount
            } else {
                // last update was on another day: reset the daily count
                dailyCount = 0
                return 0
            }
        }

    var dailyCount: Int
        get() = db.getInt(dailyKey, 0)
        private set(value) {
            db.putInt(dailyKey, value)
        }

    var lastTimestamp: Long
        get() = db.getLong(lastKey, 0L)
        set(value) {
            db.putLong(lastKey, value)
        }
}
