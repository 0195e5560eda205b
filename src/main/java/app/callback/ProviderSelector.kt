/*
 * Records the strategy type on the context as a side effect, then maps the source ids to
 * registered providers.
 */
package app.callback

import com.mc.gates.ad_turbo.core.AdCoreContext
import config.AdConfig
import ad.config.SourceKeys

/** Picks the registered providers for the source ids, in their order, for one strategy load. */
object ProviderSelector {
    fun select(ctx: AdCoreContext, adc: AdConfig, sids: List<String>, strategyType: String, strategyName: String): List<Provider> {
        ctx.strategyType = strategyType
        // ["AdNet", "adnet ", "x"] normalizes to ["adnet", "x"] and gives [NetworkProvider] when x
        // is unregistered; unknown ids are skipped.
        return sids.map(SourceKeys::normalize).distinct().mapNotNull(ProviderRegistry::find)
    }
}
