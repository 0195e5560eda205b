/*
 * Describes one ad request and writes it into event params. The constructor fields are fixed. The
 * context id, the source info in Info and the cache key in CacheInfo are filled in later by
 * setters. fillReport therefore reports whatever has been set by then, and empty strings before.
 */
package admodel

import androidx.lifecycle.LifecycleOwner
import java.util.concurrent.atomic.AtomicInteger

/** One ad request: the position (or group) asked for, how it is matched and how long it may take. */
class AdMeta(
    val position: String,
    val adType: String = "",
    val placementId: String = "",
    val usePlacementId: Boolean = false,
    val isShowOnly: Boolean = false,
    private val timeoutMs: Long = 15_000L,
    private val owner: LifecycleOwner? = null
) : AdData {
    val cacheInfo = CacheInfo()
    private val info = Info(placementId)
    /**
     * Empty until setContextId is called.
     */
    private var contextId = ""
    private val traced = AtomicInteger()

    fun setContextId(id: String) { contextId = id }
    /**
     * The slot id is always the position itself.
     */
    fun getSlotId() = position
    fun getInfo() = info
    fun getTimeoutMs() = timeoutMs
    fun getOwner() = owner
    fun position() = position

    /** Counts the events tracked for this request. */
    fun trace() = this
    /**
     * trace() hands back this same object; record() increments the count and returns it, 1 on the
     * first call.
     */
    fun record() = traced.incrementAndGet()

    /**
     * Always returns true, and writes adType, placementId and the context id even when they are
     * empty.
     */
    override fun fillReport(bundle: MutableMap<String, Any>): Boolean {
        bundle["ad_pos"] = position
        bundle["ad_type"] = adType
        bundle["ad_sid"] = placementId
        // AdContext writes the same gates__sid key, so if both fill one map the later call wins.
        bundle["gates__sid"] = contextId
        // Reads the Info setters' current values, which are empty until they are set.
        bundle["adsource_type"] = info.getRawType()
        bundle["source_name"] = info.getSourceId()
        return true
    }

    class Info(private val placementId: String) {
        private var sourceId = ""
        private var rawType = ""
        fun getPlacementId() = placementId
        fun setSourceId(v: String) { sourceId = v }
        fun getSourceId() = sourceId
        fun setRawType(v: String) { rawType = v }
        fun getRawType() = rawType
    }

    class CacheInfo {
        private var key = ""
        fun setKey(v: String) { key = v }
        fun getKey() = key
    }

    override fun toString() = "[meta:$position, $placementId]"
}
