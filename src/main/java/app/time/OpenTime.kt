/*
 * Records one moment as server wall time, local wall time and time since boot. It uses these to
 * tell whether the local clock has been changed since then, and to measure how much time has
 * passed. A serverTime of 0 means no server time was known when the moment was recorded.
 */
package app.time

import android.os.SystemClock
import logging.CacheStore.LOG_CACHE_TYPE
import logging.Logger
import kotlin.math.abs

/**
 * 开机时间
 *  serverTime 服务器时间
 *  localTime  本机时间
 *  startTime  开机时间
 */
class OpenTime {
    var serverTime: Long = 0
    var localTime: Long = 0
    var startTime: Long = 0

    val isConsistent: Boolean
        get() {
            // If serverTime is known, the record always counts as consistent and the clock checks
            // are skipped.
            if (serverTime > 0) {
                return true
            }
            // 1.服务器时间可能为0。
            // 2.系统时间有可能被改的非常大。
            // 本机时间改变，开机时间本机时间不变。
            val timeInterval = System.currentTimeMillis() - localTime
            val startInterval = getUpTimeEstimate() - startTime
            Logger.log(LOG_CACHE_TYPE, TAG, "check: timeInterval:$timeInterval startInterval:$startInterval")
            // Both clocks must have advanced by the same amount, within one second. For example,
            // if localTime was 10,000 and startTime 2,000, and now the wall clock reads 70,000 and
            // uptime 62,000, both intervals are 60,000 and the record is consistent. Moving the
            // wall clock or rebooting breaks this.
            return abs(timeInterval - startInterval) < 1000
        }

    // 如果没有服务器时间，则使用本机时间
    fun estimateElapsedTime(): Long {
        val serverNow = OpenTimeManager.getInstance().getEstimatedServerTime()
        // Server time is preferred only when the current estimate is later than the recorded one.
        // Otherwise the local clock is used, and 0 means the elapsed time cannot be trusted.
        if (serverTime > 0 && serverNow > serverTime) {
            return serverNow - serverTime
        }
        return if (isConsistent) {
            System.currentTimeMillis() - localTime
        } else {
            // 时间计算不正确
            0L
        }
    }

    private fun getUpTimeEstimate() = SystemClock.elapsedRealtime()

    override fun toString(): String {
        return "OpenTime(serverTime=$serverTime, localTime=$localTime, startTime=$startTime)"
    }

    companion object {
        private const val TAG = "OpenTime"
    }
}
