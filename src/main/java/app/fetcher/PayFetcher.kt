/*
 * Loads the pay ResponseWrap and reuses the cached copy for up to one hour. load goes to the
 * server when forced or when the stored time is at least an hour from now, and saves any non-null
 * reply. Otherwise it reads the cache and returns it only if hasData() is true. A blank
 * ResponseWrap is returned when the server gives null or the cache has nothing usable.
 */
package app.fetcher

import java.util.concurrent.TimeUnit
import kotlin.math.abs
import logging.CacheStore
import pay.model.ResponseWrap

open class PayFetcher() : PayCachedDataFetch() {
    override val configKey = "cfg:pay"
    override val updateTimeKey = "cfg:pay:updateAt"
    private val cacheDuration = TimeUnit.HOURS.toMillis(1)
    private val cache = CacheStore.scope("pay").child("ol")

    suspend fun isCacheOutDate(): Boolean {
        val currentTime = System.currentTimeMillis()
        val cacheTime = getLocalCacheTime()
        return abs(currentTime - cacheTime) > cacheDuration
    }

    /*
    强制获取 或者缓存过期才获取
     */
    open suspend fun load(forceRefresh: Boolean): ResponseWrap {
        cache.print("load")
        val currentTime = System.currentTimeMillis()
        val cacheTime = getLocalCacheTime()
        // For example, data saved 30 minutes ago gives 1,800,000 ms, which is below 3,600,000, so
        // the cache is read.
        val outdate = abs(currentTime - cacheTime)
        val fallback = ResponseWrap()
        return if (forceRefresh || outdate >= cacheDuration) {
            val result = loadFromServer()
            if (result == null) {
                // 处理服务器返回为空的情况
                return fallback
            }
            saveLocal(result)
            return result
        } else {
            val cacheResult = loadFromCache()
            // A cached object that is present but has no data is also replaced by the blank
            // fallback.
            if (cacheResult != null && cacheResult.hasData()) cacheResult else fallback
        }
    }


}
