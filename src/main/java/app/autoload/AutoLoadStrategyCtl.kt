/*
 * Drives automatic ad loading: startDaemon registers a config observer and starts a background
 * loop, and both paths end in onCfgChanged. onCfgChanged picks positions by the app's load mode,
 * maps each to a group or position target and asks AdLoader to load it. A config whose hash
 * differs resets the registry and cache and then updates the merged pool. The daemon's periodic
 * run only tops up, and only while the cache is below its saturation threshold. Preloads go
 * through loadLock, and only a batch launched while startCount is zero waits for the app's first
 * delay.
 */
package app.autoload

import ads.AdRegistry
import ads.Preloader
import androidx.lifecycle.Observer
import app.start.AdTracker
import cache.AdCache
import com.mc.gates.ad_turbo.core.AdCoroutines
import com.mc.gates.ad_turbo.core.AdLoader
import com.mc.gates.ad_turbo.core.ConfigManager
import com.mc.gates.ad_api.AppContext
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import logging.CacheStore
import logging.Logger
import config.AdConfig
import model.LoadTarget
import pool.MergedPool
import sync.Gate
import util.ParamBuilder

class AutoLoadStrategyCtl private constructor() {
    private val log: Logger = CacheStore.logger("ctl:at")

    /**
     * startDaemon goes on only when tryOpen on this gate returns true, so the observer and loop
     * are not set up twice.
     */
    private val running = Gate()
    private val cfgObserver = CfgObserver()
    private val daemon = Daemon()
    private val loadLock = Gate()
    /**
     * Counts load batches that have started. While it is still zero, a batch first waits
     * firstDelayMs.
     */
    private val startCount = AtomicInteger(0)

    fun startDaemon() {
        if (!running.tryOpen()) return
        // LiveData also hands an already present value to a new forever observer, so a loaded
        // config is applied straight away.
        ConfigManager.configData.observeForever(cfgObserver)
        daemon.start()
    }

    // Re-applies the config whenever its hash changes.
    private inner class CfgObserver : Observer<AdConfig> {

        /**
         * Hash of the last config seen, compared with each new one so an unchanged config is not
         * re-applied.
         */
        private var lastHash = ""

        override fun onChanged(adc: AdConfig?) {
            if (adc == null) return

            val oldHash = lastHash
            lastHash = adc.hash()
            if (oldHash != lastHash) {
                log.tag("").error("cfg changed, [$oldHash] -> [$lastHash]")
                AdTracker.trackEvent(
                    "gates__ad_cfg_change", "sdk", ParamBuilder.of(
                        "hash_from" to oldHash,
                        "hash_to" to lastHash
                    )
                )
                // The reset and reload run before the merged pool update. An update failure is
                // only logged, so the observer keeps handling later configs.
                onCfgChanged(adc)
                try {
                    MergedPool.instance.update()
                } catch (e: Exception) {
                    log.errorAt("", "update merged pool error", e)
                }
            }
        }
    }

    private inner class Daemon : Runnable {
        /**
         * Two minutes, used once the first five short waits are spent.
         */
        private val intervalMs = 120000L
        private val job = SupervisorJob()
        private val retries = AtomicInteger()

        // Saturated once the cache holds 80% (at least one) of the configured limit.
        fun isSaturated(): Boolean {
            val cached = AdCache.instance.size()
            // For example, a limit of 10 gives 8 and a limit of 1 gives 1. A non-positive limit
            // stays as it is, and a missing config gives 0, so any cache size at or above that
            // counts as saturated.
            val limit = ConfigManager.configData.value?.cacheLimit()?.let {
                if (it > 0) {
                    (0.8 * it).roundToInt().coerceAtLeast(1)
                } else it
            } ?: 0
            return cached >= limit
        }

        // Checks every minute for the first five runs, then every intervalMs.
        fun start() {
            AdCoroutines.scope().launch(Dispatchers.Default + job) {
                while (true) {
                    // retries goes up after each wait, so runs one to five come 60 s apart and
                    // later runs come 120 s apart.
                    val waitMs = if (retries.get() < 5) {
                        60000L
                    } else intervalMs

                    delay(waitMs)
                    // Ends the loop once job is cancelled.
                    if (!isActive) break
                    retries.incrementAndGet()
                    this@Daemon.run()
                }
            }
        }

        override fun run() {
            if (!isSaturated()) {
                log.tag("dam").debug("try active strategies")
                val adc = ConfigManager.configData.value
                if (adc == null) {
                    log.tag("dam").warn("invalid adc")
                    return
                }
                if (adc.placements().isNullOrEmpty()) {
                    log.tag("dam").debug("skip for nothing")
                    return
                }
                // reset = false keeps the running strategies and cached ads and only issues new
                // loads.
                onCfgChanged(adc, reset = false)
            } else {
                log.tag("dam").debug("bingoo")
            }
        }
    }

    // A changed config drops the running strategies and the cached ads; the daemon's reload keeps them.
    fun onCfgChanged(flatAdc: AdConfig, reset: Boolean = true) {
        if (reset) {
            AdRegistry.instance.reset()
            AdCache.instance.reset()
        }

        val mode = AppContext.instance.loadMode()
        log.tag("").debug("mode: $mode")

        // For example, mode 3 falls to else and loads every placement, and a placement without a
        // unit gives "".
        val currPos: List<String> = when (mode) {
            0 -> emptyList()
            1 -> flatAdc.primaryPositions()
            2 -> flatAdc.secondaryPositions()
            else -> flatAdc.placements().map { placement -> placement.unit()?.positionId() ?: "" }
        }

        AdCoroutines.scope().launch(Dispatchers.Main.immediate) {
            val preloads = flatAdc.preloads()
            // loadLock is only tried when there are preloads, so an empty list leaves it untaken.
            if (preloads.isNotEmpty() && loadLock.tryOpen()) {
                preloads.forEach { Preloader.preload(it) }
            }
        }

        // A position with a non-empty group is loaded as that group rather than on its own.
        val targets = currPos.map {
            val group = flatAdc.groupOf(it)
            if (!group.isNullOrEmpty()) {
                LoadTarget.ofGroup(group)
            } else LoadTarget.ofPosition(it)
        }

        AdCoroutines.scope().launch(Dispatchers.Main.immediate) {
            if (startCount.get() == 0) {
                val firstDelay = AppContext.instance.firstDelayMs()
                log.debugAt("", "first delay [$firstDelay]")
                delay(firstDelay)
            }

            // The count rises after the delay, so a batch launched before that still sees zero and
            // also waits.
            startCount.incrementAndGet()
            targets.forEach {
                log.tag("").debug("start by [$it]")
                AdLoader.loadAd(it, null, "internal")
            }
        }
    }

    companion object {
        /**
         * Lazy creation, synchronized by default, gives one shared controller.
         */
        val instance: AutoLoadStrategyCtl by lazy { AutoLoadStrategyCtl() }
    }
}
