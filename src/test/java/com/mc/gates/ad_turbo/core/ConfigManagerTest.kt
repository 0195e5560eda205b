package com.mc.gates.ad_turbo.core

import com.mc.gates.ad_turbo.core.AdTestKit.waitFor
import db.AdConfigManager
import ad.config.fetch.OLAdcFetcher
import gb.AdcResult
import hc.DefaultAdcFetcherFactory
import id.CacheReader
import kotlinx.coroutines.runBlocking
import mb.AdcFetcherFactory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ConfigManagerTest {
    /** Job 1: the app's start fetches the bundled config; a stale cache is refetched, an unchanged result not posted. */
    @Test
    fun configFromBundledAssetReachesConfigStateAndCache() {
        val cfg = AdTestKit.config()
        assertEquals("u_splash", cfg.findByPosition("splash")!!.unitId)
        assertEquals(cfg, AdConfigManager.getInstance().current())

        val posted = mutableListOf<AdcResult>()
        ConfigManager.configSource.observeForever { posted += it }
        val stale = System.currentTimeMillis() - 2 * 3600_000L
        CacheReader.putString("cfg:adc", "{}")
        CacheReader.putLong("cfg:adc:updateAt", stale)
        ConfigManager.requestUpdateConfig(false)
        waitFor { CacheReader.getLong("cfg:adc:updateAt", 0) > stale }
        waitFor { CacheReader.getString("cfg:adc", "").contains("u_banner") }
        AdTestKit.settle()
        assertEquals(1, posted.size) // the value current at observe; the unchanged refetch is not posted

        // a fresh cache is read instead of the asset
        CacheReader.putString("cfg:adc", """{"code":200,"success":true,"data":{"cacheLimit":9}}""")
        CacheReader.putLong("cfg:adc:updateAt", System.currentTimeMillis())
        val fetcher = DefaultAdcFetcherFactory().create()
        assertEquals(9, runBlocking { fetcher.load(false) }.getData()!!.cacheLimit)
        assertEquals(4, runBlocking { fetcher.load(true) }.getData()!!.cacheLimit)

        // an empty fetch (the server answers nothing, through a factory that init accepts) keeps the current config
        val cur = ConfigManager.configSource.value
        var asked = false
        ConfigManager.init(object : AdcFetcherFactory {
            override fun create() = object : OLAdcFetcher() { override suspend fun loadFromServer() = "".also { asked = true } }
        })
        ConfigManager.requestUpdateConfig(true)
        waitFor { asked }
        AdTestKit.settle()
        assertSame(cur, ConfigManager.configSource.value)
        assertEquals(1, posted.size)
    }
}
