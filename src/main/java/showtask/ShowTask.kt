/*
 * Runs as a task that asks AdCache for an ad at the context's position and wraps it in
 * AdLoadResult; cancel withdraws the wait.
 */
package showtask

import adcontext.AdContext
import adload.AdLoadResult
import cache.AdCache
import com.mc.gates.ad_turbo.core.AdCoreContext

/** Takes a loaded ad for the context's position from the cache, at once or when one arrives. */
class ShowTask(private val ctx: AdContext, private val onLoaded: (AdLoadResult) -> Unit) : Runnable {
    /**
     * Empty when ctx is not an AdCoreContext or has no meta.
     */
    private val position get() = (ctx as? AdCoreContext)?.getMeta()?.position.orEmpty()
    /**
     * Kept in a field so that cancel passes the same callback that run registered.
     */
    private val waiter = { ad: api.Ad -> onLoaded(AdLoadResult(ad)) }

    override fun run() = AdCache.instance.takeOrWait(position, waiter)
    fun cancel() = AdCache.instance.cancelWait(position, waiter)
}
