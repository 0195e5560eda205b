/*
 * A lazily created singleton that, when its gate is open, subscribes a consumer to the ad config
 * manager. Each AdTrackInfo that carries data is forwarded to AdTracker.reportDnwxState. A track
 * event without data only logs a warning.
 */
package app.start

import com.mc.gates.ad_api.AdConfigManager
import admodel.AdTrackInfo
import logging.CacheStore
import sync.Gate
import functions.Consumer

public class TrackingService private constructor() {

    private val tracker = TrackConsumer()

    private val enabled = Gate()

    public fun register() {
        // Does nothing while the gate is closed.
        if (!enabled.isOpen()) return
        AdConfigManager.instance.get().addListener(tracker)
    }

    private class TrackConsumer : Consumer<AdTrackInfo> {
        override fun accept(ev: AdTrackInfo?) {
            // Null track events are ignored.
            if (ev == null) return
            val info = ev.data
            if (info != null) {
                AdTracker.reportDnwxState(info, ev.state)
            } else {
                CacheStore.tag("track").warn("", "no track properties")
            }
        }

    }

    public companion object Singleton {
        private val lazy = lazy { TrackingService() }
        public val instance: TrackingService
            get() = lazy.value
    }
}
