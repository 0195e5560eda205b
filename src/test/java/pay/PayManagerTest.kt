/*
 * Drives PayManager and its two fetchers against a PayServer bound to the payApiHost property.
 * Each test starts with uuid u-2 and both cache timestamps at 0, so any cache held is older than
 * its limit. Afterwards the uuid is emptied and the server closed. initAndLoad is the shared
 * start: init runs, then the uuid arrives, and both live data values and both timestamps must fill
 * from the server. The tests then check what a failed fetch leaves behind, where the cache age
 * limits lie, and when a request keeps what is held.
 */
package pay

import app.fetcher.OrderSecureFetcher
import app.fetcher.PayFetcher
import storage.CacheReader
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import pay.model.ResponseWrap
import pay.model.VipInfo
import teltenex.TeltenexCtl

@RunWith(RobolectricTestRunner::class)
class PayManagerTest {
    private lateinit var api: PayServer
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun start() {
        api = PayServer("payApiHost")
        api.answers["/pay/config"] = """{"code":0,"msg":"ok","data":[{"payPageId":"p-server"}]}"""
        api.answers["/pay/vip"] = """{"code":0,"data":{"asuId":"a-server","isVip":"1","expiresDateMs":9}}"""
        // Timestamp 0 makes both caches look older than any limit, so the first load goes to the
        // server.
        listOf("cfg:pay:updateAt", "cfg:sign:updateAt").forEach { CacheReader.putLong(it, 0) }
        TeltenexCtl.setUuid("u-2")
    }

    @After
    fun stop() {
        TeltenexCtl.setUuid("")
        api.close()
    }

    /**
     * payPageId of the first config entry, or null when the wrapper, its data or the list is
     * missing or empty.
     */
    private fun page(w: ResponseWrap?) = w?.data?.firstOrNull()?.payPageId

    /** init, then the uuid: config and VIP state come from the pay API into the live data and the cache. */
    private fun initAndLoad() {
        PayManager.init(app)
        TeltenexCtl.attachUuid()
        // The VIP request carries the uuid, so both values are only complete once attachUuid has
        // run.
        assertTrue(waitFor { page(PayManager.configLiveData.value) == "p-server" && PayManager.orderLiveData.value?.asuId == "a-server" })
        assertTrue(waitFor { CacheReader.getLong("cfg:pay:updateAt", 0) > 0 && CacheReader.getLong("cfg:sign:updateAt", 0) > 0 })
        // The condition is always false, so this is just 300 ms of looper and background time for
        // pending saves to finish.
        waitFor(300) { false }
    }

    @Test
    fun initLoadsConfigAndVipOnceTheUuidComes() {
        initAndLoad()
        // The config request carries the appId and the VIP request carries the uuid, both in the
        // query.
        assertTrue(api.paths.containsAll(listOf("/pay/config?appId=10086", "/pay/vip?uuid=u-2")))
        assertEquals("p-server", page(CacheReader.getObject("cfg:pay", ResponseWrap::class.java)))

        // A failed fetch gives an empty result and saves nothing.
        api.answers.clear()
        val savedAt = CacheReader.getLong("cfg:pay:updateAt", 0)
        // true asks the server even though the cache was just saved, and both fetches fail.
        PayManager.requestUpdateConfig(true)
        PayManager.requestOrderInfo(true)
        assertTrue(waitFor { PayManager.configLiveData.value?.hasData() == false && PayManager.orderLiveData.value?.asuId == null })
        waitFor(300) { false }
        // The failed fetch left both the timestamp and the cached config as they were.
        assertEquals(savedAt, CacheReader.getLong("cfg:pay:updateAt", 0))
        assertEquals("p-server", page(CacheReader.getObject("cfg:pay", ResponseWrap::class.java)))
    }

    @Test
    fun cacheAgeBoundaries() = runBlocking {
        CacheReader.putObject("cfg:pay", ResponseWrap().apply { data = listOf(pay.model.PayPage().apply { payPageId = "p-cache" }) })
        CacheReader.putObject("cfg:sign", VipInfo().apply { asuId = "a-cache" })
        val hour = 3_600_000L
        val now = System.currentTimeMillis()
        val pays = PayFetcher()
        // The pay cache limit is one hour. At 5 s younger the cache is fresh and load(false)
        // returns p-cache; at exactly one hour it is out of date and load(false) fetches p-server.
        CacheReader.putLong("cfg:pay:updateAt", now - hour + 5000)
        assertFalse(pays.isCacheOutDate())
        assertEquals("p-cache", page(pays.load(false)))
        CacheReader.putLong("cfg:pay:updateAt", now - hour)
        assertTrue(pays.isCacheOutDate())
        assertEquals("p-server", page(pays.load(false)))

        val signs = OrderSecureFetcher(app, SecretKeySpec(ByteArray(16), "AES"))
        // The sign cache limit is hour / 6 = 600 000 ms. The same 5 s margin keeps a-cache, and
        // the exact limit fetches a-server.
        CacheReader.putLong("cfg:sign:updateAt", now - hour / 6 + 5000)
        assertFalse(signs.isCacheOutDate())
        assertEquals("a-cache", signs.load(false).asuId)
        CacheReader.putLong("cfg:sign:updateAt", now - hour / 6)
        assertTrue(signs.isCacheOutDate())
        assertEquals("a-server", signs.load(false).asuId)
    }

    @Test
    fun vipActiveAndHasDataDecideAReloadOfAFreshCache() {
        initAndLoad()
        val asked = api.paths.size
        // The VIP held is inactive, or the config held has no data: the fresh cache is loaded again.
        PayManager.orderLiveData.value = VipInfo()
        PayManager.configLiveData.value = ResponseWrap()
        PayManager.requestOrderInfo(false)
        PayManager.requestUpdateConfig(false)
        // The fresh cache from initAndLoad supplies a-server and p-server again.
        assertTrue(waitFor { PayManager.orderLiveData.value?.asuId == "a-server" && page(PayManager.configLiveData.value) == "p-server" })

        // An active VIP or a config with data stays as held.
        val vip = VipInfo().apply { isVip = "0"; expiresDateMs = 1 }
        val conf = ResponseWrap().apply { data = emptyList() }
        PayManager.orderLiveData.value = vip
        PayManager.configLiveData.value = conf
        PayManager.requestOrderInfo(false)
        PayManager.requestUpdateConfig(false)
        // Gives any reload 500 ms to happen; none should.
        waitFor(500) { false }
        // assertSame: the very objects set are still held, and the server was asked nothing more.
        assertSame(vip, PayManager.orderLiveData.value)
        assertSame(conf, PayManager.configLiveData.value)
        assertEquals(asked, api.paths.size)
    }
}
