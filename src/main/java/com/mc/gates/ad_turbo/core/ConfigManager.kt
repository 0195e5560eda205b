/*
 * Holds the ad config as LiveData: requestUpdateConfig fetches an AdcResult through the factory
 * given to init and publishes it to configSource, and configData maps it to an AdConfig. The
 * observer added by init forwards every AdConfig to AdConfigManager's configState. init must come
 * first, since creating a fetcher without a factory throws.
 */
package com.mc.gates.ad_turbo.core

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.Transformations
import com.mc.gates.ad_api.AdConfigManager
import config.AdConfig
import ad.config.AdcResult
import logging.CacheStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.concurrent.atomic.AtomicReference
import ad.config.AdcFetcher
import ad.config.AdcFetcherFactory
import ad.config.fetch.OLAdcFetcher
import com.mc.gates.ad_api.StateResult

object ConfigManager {
    private val fetcherFactory = AtomicReference<AdcFetcherFactory>(null)
    val configSource = MutableLiveData<AdcResult>()
    /**
     * The mapping uses the environment's Gson, so AdCoroutines must be installed before a result
     * is published; LiveData mapping runs only while observed, which the forever observer ensures.
     */
    val configData: LiveData<AdConfig> = Transformations.map(configSource) { createConfigWrapper(it) }
    private val reserved = MutableLiveData<Any>()

    fun init(fetcherFactory: AdcFetcherFactory) {
        if (!ConfigManager.fetcherFactory.compareAndSet(ConfigManager.fetcherFactory.get(), fetcherFactory)) return
        configData.observeForever(ConfigObserver())
    }

    fun requestUpdateConfig(force: Boolean) {
        AdCoroutines.scope.launch {
            val fetcher = createFetcher()
            // Only OLAdcFetcher reports staleness. Other fetchers count as fresh, so they
            // fetch only when no config exists or force is set.
            val outdated = if (fetcher is OLAdcFetcher) fetcher.isCacheOutdate() else {
                CacheStore.getLogger("cfg:man").error("update", "unknown outdate state?")
                false
            }
            val cur = configSource.value
            if (cur == null || force || outdated) {
                val fetched = withContext(Dispatchers.IO) { fetcher.load(force) }
                // 拉取结果为空时保留当前配置
                val result = if (fetched == AdcResult.empty() && cur != null) cur else fetched
                // Publishing is skipped when the result equals the current value, so observers are
                // not notified with an unchanged config.
                if (cur != result) {
                    configSource.setValue(result)
                }
            }
        }
    }

    private fun createFetcher(): AdcFetcher {
        return requireFactory().create()
    }
    private fun createConfigWrapper(result: AdcResult): AdConfig {
        return AdConfig(result, AdCoroutines.env.component.gson)
    }
    private fun requireFactory(): AdcFetcherFactory {
        return fetcherFactory.get() ?: throw IllegalStateException("need call init(factory) first")
    }
    private class ConfigObserver : Observer<AdConfig> {
        override fun onChanged(config: AdConfig?) {
            AdConfigManager.getInstance().configState.setValue(StateResult(0, "", config))
        }
    }
}
