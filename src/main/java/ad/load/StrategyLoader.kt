/*
 * Loads one strategy entry through AdLoader and reports whether an ad came back. load() looks up
 * the request's unit in the config, asks the subclass which source ids to try, and turns a
 * LoadException into false after reporting it. The three subclasses differ only in those ids and
 * in the type string handed to AdLoader: "single", "sync" or "parallel".
 */
package ad.load

import admodel.AdMeta
import api.AdStateSource
import app.start.AdTracker
import com.mc.gates.ad_turbo.core.AdCoreContext
import config.AdConfig
import errors.LoadException
import ad.config.AdcResult
import ad.config.StrategyEntry
import logging.Logger
import util.ParamBuilder

/** Loads one strategy entry through AdLoader; a rejection goes to source and load_interrupt. */
abstract class StrategyLoader(
    private val ctx: AdCoreContext,
    private val meta: AdMeta,
    private val cfg: AdConfig,
    private val strategy: StrategyEntry,
    private val source: AdStateSource?,
    private val log: Logger,
    private val type: String
) {
    /**
     * The unit may be null when the config has no unit for the context's unit id; implementations
     * must cope with that.
     */
    protected abstract fun sids(unit: AdcResult.AdUnit?): List<String>

    fun load(): Boolean {
        // The unit is looked up by the context's unit id, and the result is null when the config
        // does not list that id.
        val unit = cfg.findUnit(ctx.getUnitId())
        return try {
            // The result is true only when AdLoader's result holds an ad; an empty id list is
            // still passed on.
            AdLoader.load(ctx, cfg, sids(unit), strategy.name, type, log, 1).ad != null
        } catch (e: LoadException) {
            log.warn("load", e.message.orEmpty())
            source?.onError(e.code, e.message.orEmpty())
            // The load_interrupt event carries the exception message as a_reason, together with
            // its code.
            AdTracker.trackAdEvent(meta, "load_interrupt", "", ParamBuilder.of("a_reason" to e.message.orEmpty(), "code" to e.code))
            false
        }
    }
}

/** The unit's first provider, or the entry's source when the unit is unknown. */
class SingleProviderLoader(ctx: AdCoreContext, meta: AdMeta, cfg: AdConfig, strategy: StrategyEntry, source: AdStateSource?, log: Logger) :
    StrategyLoader(ctx, meta, cfg, strategy, source, log, "single") {
    /**
     * Read once at construction, so a later change to the context's source key is not seen by this
     * loader.
     */
    private val sourceKey = ctx.getSourceKey()
    /**
     * With providers ["a","b"] this gives ["a"]. With no unit, or a unit with no providers, it
     * falls back to the source key; if that is empty the list is empty.
     */
    override fun sids(unit: AdcResult.AdUnit?) = listOfNotNull(unit?.provider(0) ?: sourceKey.ifEmpty { null })
}

/** The unit's providers, one after another. */
class SyncMultiLoader(ctx: AdCoreContext, meta: AdMeta, cfg: AdConfig, strategy: StrategyEntry, source: AdStateSource?, log: Logger) :
    StrategyLoader(ctx, meta, cfg, strategy, source, log, "sync") {
    /**
     * An unknown unit gives an empty list. The ids are the same as ParallelMultiLoader's; only the
     * "sync" type passed on differs.
     */
    override fun sids(unit: AdcResult.AdUnit?) = unit?.providers.orEmpty()
}

/** The unit's providers, all at once. */
class ParallelMultiLoader(ctx: AdCoreContext, meta: AdMeta, cfg: AdConfig, strategy: StrategyEntry, source: AdStateSource?, log: Logger) :
    StrategyLoader(ctx, meta, cfg, strategy, source, log, "parallel") {
    /**
     * An unknown unit gives an empty list here too, and the "parallel" type is passed on.
     */
    override fun sids(unit: AdcResult.AdUnit?) = unit?.providers.orEmpty()
}
