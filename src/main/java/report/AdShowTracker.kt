package report

import ad.session.AdSession
import adcontext.AdContext
import adevent.AdEventFactory
import admodel.AdMeta
import admodel.AdState
import api.Ad
import logging.CacheStore
import java.util.concurrent.ConcurrentHashMap

/** Keeps the show flow of each slot: its last event and the last state of each context. */
class AdShowTracker private constructor() {
    private val log = CacheStore.logger("ad:show")
    private val lastEvents = ConcurrentHashMap<String, AdEventFactory.Event>()
    private val states = ConcurrentHashMap<String, AdState>()

    fun track(event: AdEventFactory.Event) {
        lastEvents[event.slotId] = event
        log.info("event", event.toString())
    }

    fun trackState(meta: AdMeta, ctx: AdContext, state: AdState, adId: String, extra: Any?, ad: Ad, session: AdSession, msg: String) {
        if (state.isFinished()) states.remove(ctx.id) else states[ctx.id] = state
        log.info("state", "$session ${meta.getSlotId()} [aid:$adId] $state $msg${extra?.let { " $it" }.orEmpty()}")
    }

    fun lastEvent(slotId: String) = lastEvents[slotId]
    fun stateOf(ctxId: String) = states[ctxId]

    companion object {
        val instance = AdShowTracker()
    }
}
