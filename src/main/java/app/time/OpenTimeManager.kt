/*
 * Keeps two recorded moments as OpenTime values, the first start and the first activity, cached in
 * memory and persisted through TimeHelper. Each getter reloads from storage while the cache is
 * missing or inconsistent. An inconsistent stored record is replaced with a fresh one, so elapsed
 * time starts again from now. Server time comes from ServerTimeImpl. requestServerTime fills in
 * serverTime on records created before any server time was known, so records should exist before
 * it runs.
 */
package app.time

import android.os.SystemClock
import com.mc.gates.ad_api.manager.time.work.ServerTimeWorker

class OpenTimeManager private constructor() {

    private var firstStartAt: OpenTime? = null               // 首次启动时间
    private var firstActiveAt: OpenTime? = null              // 首次活跃时间
    private val timeImpl by lazy { ServerTimeImpl() }  // 服务器时间实现

    companion object {
        private const val KEY_FIRST_START_AT = "key_first_start_at"
        private const val KEY_FIRST_ACTIVE_AT = "key_first_active_at"

        fun getInstance() = sInstance

        /**
         * Kotlin lazy is synchronized by default, so only one instance is created.
         */
        private val sInstance by lazy { OpenTimeManager() }
    }

    fun syncServerTime(): Boolean {
        // The first-active record is created only once; syncServerTime then queues
        // ServerTimeWorker with zero delay and always returns true.
        if (getFirstActiveAt() == null) {
            setFirstActiveAt(createOpenTime())
        }
        ServerTimeWorker.enqueueDelayed(0L)
        return true
    }

    fun getElapsedTime(): Long {
        val openTime = getFirstActiveAt()
        return openTime?.estimateElapsedTime() ?: 0L
    }

    fun getFirstActiveAt(): OpenTime? {
        // If the cache is inconsistent and storage holds nothing, this returns null; a new record
        // is created only by setFirstActiveAt.
        if (firstActiveAt == null || !firstActiveAt!!.isConsistent) {
            var openTime = TimeHelper.getOpenTime(KEY_FIRST_ACTIVE_AT)
            if (openTime != null && !openTime.isConsistent) {
                openTime = createOpenTime()
                TimeHelper.saveOpenTime(KEY_FIRST_ACTIVE_AT, openTime)
            }
            firstActiveAt = openTime
        }
        return firstActiveAt
    }

    fun getFirstStartAt(): OpenTime? {
        if (firstStartAt == null || !firstStartAt!!.isConsistent) {
            var openTime = TimeHelper.getOpenTime(KEY_FIRST_START_AT)
            if (openTime != null && !openTime.isConsistent) {
                openTime = createOpenTime()
                TimeHelper.saveOpenTime(KEY_FIRST_START_AT, openTime)
            }
            firstStartAt = openTime
        }
        return firstStartAt
    }

    fun createOpenTime(): OpenTime {
        return OpenTime().apply {
            serverTime = getEstimatedServerTime()
            localTime = System.currentTimeMillis()
            startTime = SystemClock.elapsedRealtime()
        }
    }

    fun getEstimatedServerTime(): Long {
        val time = getServerTimeImpl().getLastServerTime()
        return if (time != null && time.isConsistent) {
            // Projects the last fetched server time forward by the uptime since it was fetched.
            // For example, serverTime 1,000,000 with startTime 5,000 and current uptime 8,000
            // gives 1,003,000. With no record, or an inconsistent one, the result is 0.
            SystemClock.elapsedRealtime() + time.serverTime - time.startTime
        } else {
            0L
        }
    }

    suspend fun requestServerTime(): Long {
        val serverTime = getServerTimeImpl().fetchServerTime()
        if (serverTime > 0) {
            // 更新首次启动时间
            val firstStartAt = getFirstStartAt()
            if (firstStartAt != null && firstStartAt.serverTime <= 0) {
                // Back-dates the fetched time to the moment of the record. For example, a fetch of
                // 2,000,000 at uptime 50,000 on a record with startTime 20,000 gives 1,970,000.
                // Records that already have a server time are left unchanged.
                firstStartAt.serverTime = serverTime - (SystemClock.elapsedRealtime() - firstStartAt.startTime)
                TimeHelper.saveOpenTime(KEY_FIRST_START_AT, firstStartAt)
            }
            // 更新首次活跃时间
            val firstActiveAt = getFirstActiveAt()
            if (firstActiveAt != null && firstActiveAt.serverTime <= 0) {
                firstActiveAt.serverTime = serverTime - (SystemClock.elapsedRealtime() - firstActiveAt.startTime)
                TimeHelper.saveOpenTime(KEY_FIRST_ACTIVE_AT, firstActiveAt)
            }
        }
        return serverTime
    }

    /**
     * getFirstStartAt is checked first, so a record already stored is loaded instead of being
     * overwritten.
     */
    fun ensureFirstStart() {
        if (getFirstStartAt() == null) {
            setFirstStartAt(createOpenTime())
        }
    }

    private fun getServerTimeImpl(): ServerTimeImpl {
        return timeImpl
    }

    private fun setFirstActiveAt(t: OpenTime?) {
        if (t == null) return
        // An existing in-memory record is never replaced, so the first value set is kept.
        if (firstActiveAt != null) return
        firstActiveAt = t
        TimeHelper.saveOpenTime(KEY_FIRST_ACTIVE_AT, t)
    }

    private fun setFirstStartAt(t: OpenTime?) {
        if (t == null) return
        if (firstStartAt != null) return
        firstStartAt = t
        TimeHelper.saveOpenTime(KEY_FIRST_START_AT, t)
    }

}
