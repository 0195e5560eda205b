/*
 * Decides and starts ad loads from the current config. loadAd builds a request context and a
 * session bound to each other, optionally shows the session at once, then runs loadWithConfig for
 * each matching strategy entry. loadWithConfig checks config, strategy and interrupt rules in that
 * order, reporting any rejection to the state source and tracker, before handing off to a
 * single-provider, synchronous multi-provider or parallel multi-provider loader. Entry lookups
 * read the latest value of ConfigManager.configData, so they find nothing while it holds no
 * config.
 */
package com.mc.gates.ad_turbo.core

import com.mc.gates.ad_api.AdLoaderApi
import sessionapi.AdSessionApi
import container.AdContainer
import config.AdConfig
import admodel.AdMeta
import ad.config.CacheKeys
import ad.config.SourceKeys
import ad.config.StrategyEntry
import app.start.AdTracker
import logging.CacheStore
import logging.Logger
import api.AdStateSource
import ad.session.AdSession
import cache.CacheCountQuery
import util.ParamBuilder
import ad.load.ParallelMultiLoader
import ad.load.SingleProviderLoader
import ad.load.SyncMultiLoader
import app.autoload.InterruptManager

/**
 * 广告加载控制
 */
object AdLoader : AdLoaderApi {
    /**
     * The logger is fetched from CacheStore on first use rather than when the object is
     * initialized.
     */
    private val logger = lazy(LoggerSupplier)
    /*
        getCacheCount 内部已经处理过异常
     */
    override fun getCacheCount(position: String): Int {
        // A failed query is logged and counted as 0, and a null count also becomes 0.
        val count = CacheCountQuery().query(position)
        return count.getOrElse {
            logger.value.error("getCacheCount", it.message ?: "getCacheCount error")
            0
        } ?: 0
    }
    // ---- 配置匹配
    fun getConfig(): AdConfig? {
        return ConfigManager.configData.value
    }

    fun getEntries(meta: AdMeta): List<StrategyEntry> {
        // Prefers all entries matching the position; when that yields nothing (and always in
        // placement-id mode, where findEntries returns null) it falls back to the single entry as
        // a one-item list, else an empty list.
        return findEntries(meta)?.let { it.toList() }?.takeIf { it.isNotEmpty() }
            ?: findEntry(meta)?.let { listOf(it) }.takeIf { !it.isNullOrEmpty() }
            ?: emptyList()
    }
    fun load(ctx: AdCoreContext, meta: AdMeta, source: AdStateSource?): Boolean {
        return loadWithConfig(ctx, meta, findEntry(meta), source)
    }

    /**
     * 加载控制，需要广告配置
     * 加载状态会主动通知监听者
     */
    fun loadWithConfig(
        ctx: AdCoreContext,
        meta: AdMeta,
        entry: StrategyEntry?,
        source: AdStateSource?
    ): Boolean {
        // 配置未找到
        val cfg = getConfig()
        if (cfg == null) {
            logger.value.tagged("").warn("cfg_no_found")
            source?.onError(50007, "cfg_no_found")
            AdTracker
                .trackAdEvent(meta, "load_interrupt", "", ParamBuilder.of("a_reason" to "cfg_no_found"))
            return false
        }
        val strategy = entry ?: findEntry(meta)
        // 配置未找到，策略配置为空
        if (strategy == null) {
            source?.onError(404001, "STG_no_found")
            AdTracker
                .trackAdEvent(meta, "load_interrupt", "", ParamBuilder.of("a_reason" to "STG_no_found"))
            return false
        }
        // Unit id and source key are stored on ctx before the interrupt check, so InterruptManager
        // receives a context that already carries them.
        val unitId = strategy.unitId.orEmpty().also(ctx::setUnitId)
        ctx.setSourceKey(SourceKeys.normalize(strategy.sourceKey.orEmpty()))
        // 拦截控制
        val ir = InterruptManager.getInstance().check(ctx)
        if (!ir.isAllowed) {
            logger.value.tagged().warn("$ctx; reject by interrupt ctl; ${ir.reason}")
            source?.onError(500004, "rejected_by_interrupt")
            AdTracker
                .trackAdEvent(meta, "load_interrupt", "", ParamBuilder.of("a_reason" to "rejected_by_interrupt", "app_reason" to ir.reason))
            return false
        }
        val unit = cfg.findUnit(unitId)
        // A known unit counts as multi-provider if flagged multiple or synchronous, or if its
        // first provider is non-null and differs from the second; e.g. providers "a" and "a" with
        // neither flag give the single-provider loader, as does an unknown unit.
        val multiProviders = unit != null && (unit.isMultiple || unit.provider(1)?.takeIf { it != unit.provider(2) } != null || unit.isLoadSync)
        val loadSync = unit?.isLoadSync ?: false
        // 构造加载控制器
        return if (!multiProviders) SingleProviderLoader(
            ctx,
            meta,
            cfg,
            strategy,
            source,
            logger.value
        ).load()
        else if (loadSync) SyncMultiLoader(ctx, meta, cfg, strategy, source, logger.value).load()
        else ParallelMultiLoader(ctx, meta, cfg, strategy, source, logger.value).load()
    }

    fun loadAd(meta: AdMeta, container: AdContainer?, reqScope: String): AdSessionApi {
        // 需要重新检查实体 key 内容
        applyCacheKey(meta)
        val rCtx = AdCoroutines.newContext().also {
            it.setAdType(meta.adType)
            it.setReqScope(reqScope)
            it.setStartTime(System.currentTimeMillis())
        }

        // 创建广告会话
        return AdSession(meta).also { s ->
            // session 绑定 context
            s.bindContext(rCtx)
            // ctx 绑定 session
            rCtx.attachSession(s)
            // 中心化广告配置查询内容
            findEntry(meta)?.let {
                it.unitId.orEmpty().let(rCtx::setUnitId)
                rCtx.setSourceKey(SourceKeys.normalize(it.sourceKey.orEmpty()))
            }
            // 若容器不为空，立即进入展现状态
            if (container != null) {
                rCtx.setShowNow(true)
                s.show(container)
            }
            // 仅展示的会话不执行加载
            if (!meta.isShowOnly) {
                val sessionMeta = rCtx.getMeta()!!
                val list = getEntries(sessionMeta)
                if (list.isNotEmpty()) {
                    // With several entries each gets a derived context tagged by its 1-based
                    // index, e.g. an empty tag becomes "1", "2" and tag "x" becomes "x-1", "x-2";
                    // a single entry reuses rCtx untagged.
                    val bottomStrategy = list.size > 1
                    // 对所有 pld 执行加载
                    list.forEachIndexed { i, strategy ->
                        var subCtx = rCtx
                        if (bottomStrategy) {
                            subCtx = AdMetaFactory.derive(rCtx, strategy.unitId.orEmpty(), strategy.sourceKey.orEmpty())
                            subCtx.setTag(if (subCtx.getTag().isNullOrEmpty()) "${i + 1}" else "${subCtx.getTag()}-${i + 1}")
                        }
                        // Each entry is loaded in its own try, so one failure is logged without
                        // stopping the remaining entries.
                        try {
                            val subMeta = subCtx.getMeta()!!
                            loadWithConfig(subCtx, subMeta, strategy, s.getMachine())
                        } catch (e: Exception) {
                            logger.value.error(
                                "loadWithStrategy ",
                                "perform loading error. [${strategy.name}]",
                                e
                            )
                        }
                    }
                } else {
                    // Reached when no entry matched; with the config unchanged, load finds no
                    // entry either and reports cfg_no_found or STG_no_found to the session
                    // machine.
                    val sessionMeta = rCtx.getMeta()!!
                    load(rCtx, sessionMeta, s.getMachine())
                }
            } else {
                logger.value.tagged("").info("$rCtx; this is a show-only session")
            }
            // The timeout is started on every path, including show-only sessions.
            s.startTimeout()
        }
    }

    private fun findEntry(meta: AdMeta): StrategyEntry? {
        val config = getConfig()
        return if (!meta.usePlacementId) {
            config?.findByPosition(meta.position)
        } else {
            config?.findByPlacementId(meta.placementId)
        }
    }
    /**
     * Only position mode supports multiple entries; placement-id mode returns null so callers fall
     * back to findEntry.
     */
    private fun findEntries(meta: AdMeta): List<StrategyEntry>? {
        val config = getConfig()
        return if (!meta.usePlacementId) {
            config?.findAllByPosition(meta.position)
        } else null
    }

    private fun applyCacheKey(meta: AdMeta) {
        // 需要重新检查实体 key 内容，
        val entry = findEntry(meta) ?: return
        // The cache key is built from the entry's source key, an absent one giving an empty input;
        // when no entry matches, the earlier return leaves the key unchanged.
        meta.cacheInfo.setKey(entry.sourceKey.orEmpty().let(CacheKeys::build))
    }

    private object LoggerSupplier : () -> Logger {
        override fun invoke(): Logger {
            return CacheStore.getLogger("adm")
        }
    }
}
