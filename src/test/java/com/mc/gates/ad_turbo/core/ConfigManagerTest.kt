/*
 * Tests how ConfigManager fetches, caches and posts the ad config. The first test starts from the
 * config fetched at app start. It then drives the cache keys cfg:adc and cfg:adc:updateAt to show
 * three things: a stale cache is refetched, a fresh one is read, and an unchanged or empty result
 * is not posted. The second test runs an https MockWebServer, trusted through JVM trust-store
 * properties, and points adcHost at it; all changed properties are restored in finally.
 */
package com.mc.gates.ad_turbo.core

import com.mc.gates.ad_turbo.core.AdTestKit.waitFor
import com.mc.gates.ad_api.AdConfigManager
import ad.config.fetch.OLAdcFetcher
import ad.config.AdcResult
import ad.config.fetch.DefaultAdcFetcherFactory
import storage.CacheReader
import java.io.File
import java.net.InetAddress
import java.security.KeyStore
import java.util.Base64
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import ad.config.AdcFetcherFactory
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ConfigManagerTest {
    /** Job 1: the app's start asks the config server (a closed port here) and falls back to adc_default.json; a stale cache is refetched, an unchanged result not posted. */
    @Test
    fun configFromDefaultReachesConfigStateAndCache() {
        val cfg = AdTestKit.config()
        assertEquals("u_splash", cfg.findByPosition("splash")!!.unitId)
        // AdConfigManager's config state holds the same config as ConfigManager.
        assertEquals(cfg, AdConfigManager.getInstance().current())

        val posted = mutableListOf<AdcResult>()
        // observeForever delivers the current value at once, so posted starts with one entry.
        ConfigManager.configSource.observeForever { posted += it }
        // Two hours old counts as stale here; the refetch replaces "{}" with the default config
        // and moves the time stamp forward.
        val stale = System.currentTimeMillis() - 2 * 3600_000L
        CacheReader.putString("cfg:adc", "{}")
        CacheReader.putLong("cfg:adc:updateAt", stale)
        ConfigManager.requestUpdateConfig(false)
        waitFor { CacheReader.getLong("cfg:adc:updateAt", 0) > stale }
        waitFor { CacheReader.getString("cfg:adc", "").contains("u_banner") }
        AdTestKit.settle()
        assertEquals(1, posted.size) // the value current at observe; the unchanged refetch is not posted

        // a fresh cache is read instead of asking
        CacheReader.putString("cfg:adc", """{"code":200,"success":true,"data":{"cacheLimit":9}}""")
        CacheReader.putLong("cfg:adc:updateAt", System.currentTimeMillis())
        val fetcher = DefaultAdcFetcherFactory().create()
        // load(false) reads the fresh cache with cacheLimit 9, while load(true) skips it and gets
        // the default's 4.
        assertEquals(9, runBlocking { fetcher.load(false) }.getData()!!.cacheLimit)
        assertEquals(4, runBlocking { fetcher.load(true) }.getData()!!.cacheLimit)

        // an empty fetch (the server answers nothing, through a factory that init accepts) keeps the current config
        val cur = ConfigManager.configSource.value
        var asked = false
        // init swaps the fetcher factory; the fetcher answers an empty string and flags that it
        // was asked.
        ConfigManager.init(object : AdcFetcherFactory {
            override fun create() = object : OLAdcFetcher() { override suspend fun loadFromServer() = "".also { asked = true } }
        })
        ConfigManager.requestUpdateConfig(true)
        waitFor { asked }
        AdTestKit.settle()
        // assertSame shows the very same object remains, not an equal replacement.
        assertSame(cur, ConfigManager.configSource.value)
        assertEquals(1, posted.size)
    }

    /** Job 1: the config server at adcHost is asked over https with the app's ids; its placements become the config, and when it fails, adc_default.json's. */
    @Test
    fun configServerIsAskedOverHttps() {
        AdTestKit.config()
        val cert = HeldCertificate.Builder().addSubjectAlternativeName("127.0.0.1").build()
        val server = MockWebServer()
        // The false flag means the server doesn't ask clients for certificates.
        server.useHttps(HandshakeCertificates.Builder().heldCertificate(cert).build().sslSocketFactory(), false)
        server.enqueue(MockResponse().setBody(SERVED))
        // The first request gets SERVED and the second a 500, so the second update falls back to
        // the default config.
        server.enqueue(MockResponse().setResponseCode(500))
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        // The JVM trusts the server's certificate through its trust store, as it would any other.
        val trust = File.createTempFile("adc", ".p12").apply { deleteOnExit() }
        KeyStore.getInstance("PKCS12").apply { load(null, null); setCertificateEntry("adc", cert.certificate) }
            .store(trust.outputStream(), "test".toCharArray())
        val props = mapOf("javax.net.ssl.trustStore" to trust.path, "javax.net.ssl.trustStorePassword" to "test",
            "javax.net.ssl.trustStoreType" to "PKCS12", "adcHost" to "127.0.0.1:${server.port}")
        // Old values are kept, null where unset, so finally can clear or restore each one.
        val saved = props.keys.associateWith { System.getProperty(it) }
        props.forEach { (k, v) -> System.setProperty(k, v) }
        try {
            ConfigManager.requestUpdateConfig(true)
            waitFor(rounds = 1000) { server.requestCount == 1 } // a TLS handshake can take seconds on a busy host
            val asked = server.takeRequest(10, TimeUnit.SECONDS)!!.requestUrl!!
            assertEquals("/v13/extend", asked.encodedPath)
            // The value query parameter is Base64 of a JSON object holding appid and pid, compared
            // against fixed ids.
            val ids = JSONObject(String(Base64.getDecoder().decode(asked.queryParameter("value"))))
            assertEquals("10086 200100", ids.getString("appid") + " " + ids.getString("pid"))
            // The served placements become the config, so position served maps to u_served.
            waitFor { ConfigManager.configData.value?.findByPosition("served")?.unitId == "u_served" }

            ConfigManager.requestUpdateConfig(true)
            waitFor(rounds = 1000) { server.requestCount == 2 } // a TLS handshake can take seconds on a busy host
            // After the 500, the default's banner unit is back in the config.
            waitFor { ConfigManager.configData.value?.findByPosition("banner")?.unitId == "u_banner" }
        } finally {
            saved.forEach { (k, v) -> if (v == null) System.clearProperty(k) else System.setProperty(k, v) }
            server.shutdown()
        }
    }

    companion object {
        /**
         * One position, served, with one strategy and one unit on adnet; its placement id differs
         * from the default's.
         */
        private const val SERVED = """{"code":200,"success":true,"data":{"cacheLimit":4,"placements":[
            {"position":"served","placementId":"3001","type":"banner","strategies":[{"name":"served_main","unitId":"u_served","sourceKey":"adnet"}]}],
            "units":[{"id":"u_served","position":"served","providers":["adnet"]}]}}"""
    }
}
