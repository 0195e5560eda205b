/*
 * Loads an ad strategy for a context. Repeated loads are gated by a per-context controller,
 * providers are selected, and the current registry is asked to create a strategy instance, which
 * is then started. If creation throws, it falls back to an already registered strategy with the
 * same name and does not start it. Callers get a LoadResult whose ad may still be null.
 */
package ad.load

import app.autoload.AutoloadController
import app.callback.ProviderRegistry
import app.callback.ProviderSelector
import errors.LoadException
import com.mc.gates.ad_turbo.core.AdCoreContext
import config.AdConfig
import logging.Logger
import strategy.AdInstance

object AdLoader {

    class LoadResult {
        var ad: AdInstance? = null
    }

    @Throws(LoadException::class)
    fun load(
        gCtx: AdCoreContext,
        adc: AdConfig,
        sids: List<String>,
        strategyName: String,
        strategyType: String,
        log: Logger,
        loopCount: Int
    ): LoadResult {
        // Any loopCount other than 1, including 0 or negatives, goes through the controller. For
        // example, loopCount 2 with a rejecting controller throws 500001 before any provider is
        // selected.
        if (loopCount != 1) {
            //first load bypasses the controller check
            val ctl = AutoloadController.controllerFor(gCtx)
            if (!ctl.allowLoad()) {
                //controller rejected, break the loading
                throw LoadException(500001, "$gCtx; reject by ctl, loop limited")
            }
        }

        val providers = ProviderSelector.select(gCtx, adc, sids, strategyType, strategyName)

        if (providers.isEmpty()) {
            throw LoadException(500002, "${gCtx}; not have any platform sdk")
        }
        var ad: AdInstance? = null

        try {
            ad = ProviderRegistry.holder.current().createStrategy(
                gCtx, strategyName, providers, loopCount
            )
        } catch (e: Exception) {
            // Creation failures are swallowed so the fallback lookup below can run. A null message
            // is logged as the same-strategy text.
            log.level().write(e.message ?: "has a same strategy")
            log.level().write("${gCtx}; ignore the load req")
        }

        val result = LoadResult()

        if (ad != null) {
            //only success,can do load
            result.ad = ad

            // Only a freshly created instance is started here. The fallback found below is
            // returned as is.
            ad.start()
        } else {
            val def = ProviderRegistry.holder.current().findStrategy(strategyName)

            if (def != null) {
                result.ad = def
            }
        }

        return result
    }


}
