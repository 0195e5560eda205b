/*
 * Base for fetchers that store a raw JSON string and its save time in CacheReader under keys each
 * subclass supplies. Both reads suspend on background dispatchers, while saving launches a job
 * that callers do not wait for.
 */
package ad.config.fetch

import com.mc.gates.ad_turbo.core.AdCoroutines
import storage.CacheReader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

abstract class CachedDataFetch {

    abstract val cacheKey: String
    abstract val cacheTimeKey: String

    /**
     * Returns 0 when no save time has been stored yet.
     */
    protected open suspend fun getLocalCacheTime(): Long = withContext(Dispatchers.Default) {
        CacheReader.getLong(cacheTimeKey, 0L)
    }

    protected open suspend fun loadFromCache(): String = withContext(Dispatchers.IO) {
        CacheReader.getString(cacheKey, "")
    }

    protected open fun saveLocal(rawJson: String) {

            // Because this job is only launched and not awaited, a loadFromCache call made right
            // after saveLocal may still return the earlier value.
            AdCoroutines.instance.scope().launch(Dispatchers.IO) {
                CacheReader.putString(cacheKey, rawJson)
                CacheReader.putLong(cacheTimeKey, System.currentTimeMillis())
            }
    }
}
