/*
 * Writes show events and state changes to the "ad:show" logger through one shared instance.
 */
package report

import ad.session.AdSession
import adcontext.AdContext
import adevent.AdEventFactory
import admodel.AdMeta
import admodel.AdState
import api.Ad
import logging.CacheStore

/** Logs the show flow of each slot: its events and the states of each context. */
class AdShowTracker private constructor() {
    private val log = CacheStore.logger("ad:show")

    fun track(event: AdEventFactory.Event) {
        log.info("event", event.toString())
    }

    fun trackState(meta: AdMeta, ctx: AdContext, state: AdState, adId: String, extra: Any?, ad: Ad, session: AdSession, msg: String) {
        // The line gives the session, slot id, [aid:adId], state and msg. extra is appended after
        // a space only when non-null, e.g. 5 adds " 5".
        log.info("state", "$session ${meta.getSlotId()} [aid:$adId] $state $msg${extra?.let { " $it" }.orEmpty()}")
    }

    companion object {
        val instance = AdShowTracker()
    }
}
