/*
 * Runs as a task that counts the show in CounterManager and then reports a show_stat event through
 * AdTracker.
 */
package showtask

import adcontext.AdContext
import admodel.AdMeta
import api.AdTypes
import counter.CounterManager

/** Counts one show (all and today, video apart) and reports the show with its sequence numbers. */
class AdShowStat(private val ctx: AdContext, private val meta: AdMeta, private val params: MutableMap<String, Any>) : Runnable {
    override fun run() {
        // The show counts as video if either the raw type or adType is a video type.
        CounterManager.instance.addShow(AdTypes.isVideo(meta.getInfo().getRawType()) || AdTypes.isVideo(meta.adType))
        // Writes into the caller's map, so the session id stays in params after run.
        params["gates__sid"] = ctx.id
        app.start.AdTracker.trackAdEvent(meta, "show_stat", meta.getSlotId(), params)
    }
}
