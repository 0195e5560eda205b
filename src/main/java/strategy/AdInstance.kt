/*
 * A strategy walks its provider list by index in sequential mode, or starts every provider at once
 * in parallel mode, and each ad gets its own Callback. The shared active flag marks the run as
 * live. The first success or the final failure calls finish, which clears the flag and removes the
 * instance from AdRegistry; cancel clears it too. Each callback reads active to decide whether to
 * tell the session, move on to the next provider or load again.
 */
package strategy

import ad.load.AdLoader
import admodel.AdInfo
import ads.AdRegistry
import api.Ad
import api.AdStateSource
import app.ad.BaseAd
import app.autoload.AutoloadController
import app.callback.Provider
import app.start.AdEventReporter
import app.start.AdTracker
import cache.AdCache
import com.mc.gates.ad_turbo.core.AdCoreContext
import com.mc.gates.ad_turbo.core.ConfigManager
import errors.LoadException
import logging.CacheStore
import util.ParamBuilder
import util.TaskScheduler

/**
 * One running load strategy: it asks its providers for an ad, one after another ("sync"/"single")
 * or all at once ("parallel"), puts what loads into the cache and tells the context's session.
 * An autoload ("internal") strategy loads again after a success while AutoloadController allows.
 */
class AdInstance(
    private val ctx: AdCoreContext,
    val name: String,
    private val providers: List<Provider>,
    private val loopCount: Int
) {
    private val log = CacheStore.logger("adm:stg")
    /**
     * Any strategy type other than "parallel" tries its providers one at a time.
     */
    private val parallel = ctx.strategyType == "parallel"
    /**
     * Index of the next provider in sequential mode; start takes providers[0] and sets it to 1.
     */
    private var next = 0
    /**
     * Counts only failures that arrive while the run is active; parallel mode ends the run when
     * this reaches the provider count.
     */
    private var failed = 0

    /**
     * Volatile, so a cancel written on one thread is visible to callback reads on any other
     * thread.
     */
    @Volatile
    private var active = true

    fun start() {
        ctx.getSource()?.onLoadStart()
        if (parallel) providers.forEach(::loadFrom) else loadFrom(providers[next++])
    }

    fun cancel() {
        active = false
    }

    private fun loadFrom(provider: Provider) {
        // The last AdInfo value is placementId, or position when placementId is empty or absent:
        // placementId "" with position "home" gives "home".
        val meta = ctx.getMeta()
        // The ad reports its strategy type as ad_type, which the reyun ad rules read: the placement's ad type.
        val info = AdInfo(
            ctx.id, provider.id, meta?.position.orEmpty(), ctx.getAdType(), ctx.getUnitId(),
            name, ctx.getAdType(), meta?.placementId?.ifEmpty { null } ?: meta?.position.orEmpty()
        )
        val ad = provider.create(info)
        val callback = Callback(ad)
        // Loads with the current config snapshot, which can be null here; loop, by contrast, stops
        // when it is null.
        ad.load(ConfigManager.configData.value, callback)
        // An ad whose load has not ended within the placement's timeout is marked, so a later load
        // reports timeout_success.
        meta?.let { TaskScheduler.schedule({ if (!callback.ended) (ad as? BaseAd)?.onTimeout() }, it.getTimeoutMs()) }
    }

    private fun finish() {
        // Cleared before the registry removal, so callbacks arriving after this see the run as
        // over.
        active = false
        AdRegistry.instance.remove(this)
    }

    private fun loop() {
        // Only internal-scope strategies load again; any other scope stops after one success.
        if (ctx.getReqScope() != "internal") return
        val cfg = ConfigManager.configData.value ?: return
        try {
            // Starts the same providers under the same name and type again, with loopCount one
            // higher.
            AdLoader.load(ctx, cfg, providers.map { it.id }, name, ctx.strategyType, log, loopCount + 1)
        } catch (e: LoadException) {
            log.warn("loop", e.message.orEmpty())
            // The interruption is tracked only when placement meta exists; it is logged either
            // way.
            ctx.getMeta()?.let {
                AdTracker.trackAdEvent(it, "load_interrupt", "", ParamBuilder.of("a_reason" to e.message.orEmpty(), "code" to e.code))
            }
        }
    }

    private inner class Callback(private val ad: Ad) : AdStateSource {
        @Volatile
        var ended = false

        override fun onLoadStart() {}

        override fun onAdLoaded(ad: Ad) {
            ended = true
            // A sequential ad that arrives after cancel or finish is destroyed unused, while in
            // parallel mode a late success still goes on to be reported and cached.
            if (!active && !parallel) return ad.destroy()
            AdEventReporter.reportRequestOk(ad)
            // first is true only for the success that ends the run. With three parallel providers,
            // if A loads first it is told to the session, cached and starts the loop; if B loads
            // later it is only reported and cached.
            val first = active
            finish()
            // The session hears LOADED before the cache hands the ad to a show that waits for it.
            if (first) ctx.getSource()?.onAdLoaded(ad)
            AdCache.instance.put(ctx.getMeta()?.position.orEmpty(), ad)
            AdEventReporter.reportInbound(ad)
            if (first) loop()
        }

        override fun onLoadFailed(code: Int, msg: String) {
            ended = true
            // The request end is reported for every failure, including one that arrives after the
            // run ended.
            AdEventReporter.reportRequestEnd(ad)
            // After finish or cancel, failures are neither counted nor passed on.
            if (!active) return
            failed++
            if (!parallel && next < providers.size) return loadFrom(providers[next++])
            // Sequential with 2 providers: the first failure loads providers[1], and the second
            // finds next == 2 and ends the run with that failure's code and message. In parallel
            // mode only the failure that brings failed up to providers.size ends the run.
            if (!parallel || failed == providers.size) {
                finish()
                ctx.getSource()?.onLoadFailed(code, msg)
            }
        }
    }
}
