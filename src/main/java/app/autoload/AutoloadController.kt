/*
 * Counts loads per context id in one shared map. Ctl.allowLoad both checks and counts, so it must
 * be called exactly once per real load.
 */
package app.autoload

import com.mc.gates.ad_turbo.core.AdCoreContext
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/** Limits the repeated loads (loops) of one request to MAX_LOOPS. */
object AutoloadController {
    const val MAX_LOOPS = 3
    private val loops = ConcurrentHashMap<String, AtomicInteger>()

    fun controllerFor(ctx: AdCoreContext) = Ctl(ctx)

    class Ctl(private val ctx: AdCoreContext) {
        fun allowLoad(): Boolean =
            !ctx.isReleased() && loops.getOrPut(ctx.id) { AtomicInteger() }.incrementAndGet() <= MAX_LOOPS
    }
}
