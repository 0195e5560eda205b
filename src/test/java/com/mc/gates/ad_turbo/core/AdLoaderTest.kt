/*
 * Tests AdLoader from session start to close: loading through AdNetwork with set latencies,
 * showing in an AdContainer, the events tracked along the way, how entries and the loading
 * strategy come from the config, and the codes reported when loading is refused. AdRegistry,
 * AdCache, ConfigManager and AdNetwork keep state across tests. So tests reset the registry and
 * cache, restore any config they replace, and the @After method sets the banner latency back to
 * zero.
 */
package com.mc.gates.ad_turbo.core

import ad.session.AdSession
import ad.session.AdStateMachine
import admodel.AdMeta
import admodel.AdState
import adnet.AdNetwork
import ads.AdRegistry
import android.widget.FrameLayout
import android.widget.TextView
import androidx.lifecycle.MutableLiveData
import api.Ad
import api.AdStateSource
import cache.AdCache
import com.google.gson.Gson
import com.mc.gates.ad_turbo.core.AdTestKit.named
import com.mc.gates.ad_turbo.core.AdTestKit.waitFor
import com.welletec.faceplus.MainActivity
import config.AdConfig
import container.AdContainer
import com.mc.gates.ad_api.AppContext
import errors.LoadException
import ad.config.AdcResult
import logging.CacheStore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AdLoaderTest {
    /**
     * Reads the session's current state through its machine; the casts throw if loadAd returns
     * another session type.
     */
    private fun state(s: Any) = ((s as AdSession).getMachine() as AdStateMachine).getState().get()
    /**
     * A container with no activity, enough for sessions that are checked before or without
     * showing.
     */
    private fun container() = AdContainer(null, FrameLayout(RuntimeEnvironment.getApplication()))

    @After
    fun answerAtOnce() = AdNetwork.setLatency("u_banner", 0)

    /** Job 2: a session loads the banner from the ad service and shows it in the container. */
    @Test
    fun loadAdLoadsAndShowsInContainer() {
        AdTestKit.config()
        AdRegistry.instance.reset()
        AdCache.instance.reset()
        AdTestKit.start()
        // A 300 ms latency keeps the session in LOADING right after loadAd returns; waitFor then
        // moves the looper 100 ms a round until the banner is shown.
        AdNetwork.setLatency("u_banner", 300)
        val act = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val frame = FrameLayout(act)
        val s = AdLoader.loadAd(AdMeta("banner"), AdContainer(act, frame), "test")
        assertEquals(AdState.LOADING, state(s))
        waitFor(stepMs = 100) { state(s) == AdState.SHOWN }
        val view = frame.getChildAt(0) as TextView
        // The network's banner is a TextView whose text names the unit.
        assertEquals("Ad u_banner", view.text)
        view.performClick()
        view.performClick()
        // After two clicks the session is CLOSED and the container empty.
        assertEquals(AdState.CLOSED, state(s))
        assertEquals(0, frame.childCount)

        // Events are matched to this session by gates__sid, which holds the session's context id,
        // so other sessions' events are left out.
        val mine = AdTestKit.events.toList().filter { it.second["gates__sid"] == s.getContextId() }
        // The dnwx_ events come in this fixed order, and below each carries ad_pos equal to the
        // meta's position.
        assertEquals(listOf("dnwx_load_ad", "dnwx_loaded_ad", "dnwx_self_ad", "dnwx_ad", "dnwx_clicked_ad"),
            mine.map { it.first }.filter { it.startsWith("dnwx_") })
        assertTrue(mine.filter { it.first.startsWith("dnwx_") }.all { it.second["ad_pos"] == "banner" })
        for (ev in listOf("ad_perform_show", "ad_prepare_show", "ad_show", "ad_showed", "ad_impression", "ad_click", "ad_close", "ad_inbound"))
            assertTrue(ev, mine.any { it.first == ev })
        assertEquals("success", mine.single { it.first == "ad_source_request" }.second["request_result"])
        // Only the ad_click event that carries take is checked; take must be a Long above zero.
        assertTrue((mine.single { it.first == "ad_click" && "take" in it.second }.second["take"] as Long) > 0) // from the show to the network's impression
    }

    /** Rule: an ad whose load ends after the placement's timeout is marked, and its request reports timeout_success. */
    @Test
    fun lateLoadReportsTimeoutSuccess() {
        AdTestKit.config()
        AdRegistry.instance.reset()
        AdCache.instance.reset()
        AdTestKit.start()
        // A 2000 ms latency against the meta's 1000 ms timeout makes the load end after the
        // timeout. waitFor moves the looper 200 ms a round, up to 200 rounds.
        AdNetwork.setLatency("u_banner", 2000)
        AdLoader.loadAd(AdMeta("banner", timeoutMs = 1000), null, "test")
        waitFor(stepMs = 200) { named("ad_source_request").isNotEmpty() }
        // The request is reported once, when the late load ends, and its result is
        // timeout_success.
        assertEquals("timeout_success", named("ad_source_request").single()["request_result"])
    }

    /** Rule: entries by position, or by placement id when the meta asks for it. */
    @Test
    fun entryLookupAndLoaderChoice() {
        AdTestKit.config()
        // Without usePlacementId the lookup goes by position banner; with it, placementId 1001
        // selects the splash entry, so one position gives different entries.
        assertEquals(listOf("banner_main"), AdLoader.getEntries(AdMeta("banner", placementId = "1001")).map { it.name })
        assertEquals(listOf("splash_main"), AdLoader.getEntries(AdMeta("banner", placementId = "1001", usePlacementId = true)).map { it.name })

        val saved = ConfigManager.configSource.value!!
        // CHOICE replaces the config for the strategy check, and finally restores the saved value
        // so later tests see the fetched config.
        ConfigManager.configSource.value = Gson().fromJson(CHOICE, AdcResult::class.java)
        try {
            // loadWithConfig sets the context's strategyType from the position's unit. One
            // provider gives single, sync true gives sync, and multiple true or two providers give
            // parallel: p1 to p4 map to those four cases.
            val type = { pos: String -> AdCoroutines.newContext().also { AdLoader.loadWithConfig(it, AdMeta(pos), null, null) }.strategyType }
            assertEquals(listOf("single", "sync", "parallel", "parallel"), listOf("p1", "p2", "p3", "p4").map(type))
        } finally {
            ConfigManager.configSource.value = saved
        }
    }

    /** Rule: rejections report their codes to the source and track load_interrupt; an interrupt also stops the show. */
    @Test
    fun rejectionsCarryCodesAndLoadInterrupt() {
        val cfg = AdTestKit.config()
        AdTestKit.start()
        val codes = mutableListOf<Int>()
        val src = object : AdStateSource {
            override fun onLoadStart() {}
            override fun onAdLoaded(ad: Ad) {}
            override fun onLoadFailed(code: Int, msg: String) { codes += code }
        }
        @Suppress("UNCHECKED_CAST") val data = ConfigManager.configData as MutableLiveData<AdConfig?>
        // With a null config, loadWithConfig refuses, reports the first code and tracks
        // cfg_no_found.
        data.value = null
        try {
            assertFalse(AdLoader.loadWithConfig(AdCoroutines.newContext(), AdMeta("banner"), null, src))
        } finally {
            data.value = cfg
        }
        // A position missing from the config gives the second code and STG_no_found.
        assertFalse(AdLoader.loadWithConfig(AdCoroutines.newContext(), AdMeta("nowhere"), null, src))
        // With the app disabled, loadAd ends in SHOW_FAIL with an ad_show_interrupt, and
        // loadWithConfig is rejected by interrupt; enabled is restored in finally.
        AppContext.getInstance().setEnabled(false)
        try {
            val s = AdLoader.loadAd(AdMeta("banner"), container(), "test")
            assertEquals(AdState.SHOW_FAIL, state(s))
            assertEquals("ad_disabled", named("ad_show_interrupt").single()["app_reason"])
            assertFalse(AdLoader.loadWithConfig(AdCoroutines.newContext(), AdMeta("banner"), null, src))
        } finally {
            AppContext.getInstance().setEnabled(true)
        }
        // Three codes reach src while four load_interrupt events are tracked, because the loadAd
        // session was not given src.
        assertEquals(listOf(50007, 404001, 500004), codes)
        assertEquals(listOf("cfg_no_found", "STG_no_found", "rejected_by_interrupt", "rejected_by_interrupt"),
            named("ad_load_interrupt").map { it["a_reason"] })

        val log = CacheStore.logger("test")
        // Turns a call into 0 on success or into the thrown LoadException's code.
        val code = { run: () -> Unit -> try { run(); 0 } catch (e: LoadException) { e.code } }
        val released = AdCoroutines.newContext().also { it.release() }
        // A released context and a provider name with no loader each fail with their own code.
        assertEquals(500001, code { ad.load.AdLoader.load(released, cfg, listOf("adnet"), "t1", "single", log, 2) })
        assertEquals(500002, code { ad.load.AdLoader.load(AdCoroutines.newContext(), cfg, listOf("none"), "t2", "single", log, 1) })
    }

    /** Rule: a session that gets no material fails on its timeout and tracks show_timeout. */
    @Test
    fun sessionFailsOnTimeout() {
        AdTestKit.config()
        AdTestKit.start()
        // Unit never gets no material. isShowOnly leaves the session INITIALIZED instead of
        // LOADING, and after the 1000 ms timeout it reaches LOAD_FAIL with one show_timeout.
        val s = AdLoader.loadAd(AdMeta("never", isShowOnly = true, timeoutMs = 1000), container(), "test")
        assertEquals(AdState.INITIALIZED, state(s))
        waitFor(stepMs = 200) { state(s) == AdState.LOAD_FAIL }
        assertEquals(1, named("ad_show_timeout").size)
    }

    companion object {
        /**
         * Four positions, one per strategy type checked above; the units differ only in sync,
         * multiple and provider count. trimMargin strips the leading '|' of each line.
         */
        private val CHOICE = """{"code":200,"success":true,"data":{"cacheLimit":4,"placements":[
            |{"position":"p1","strategies":[{"name":"s1","unitId":"u1"}]},{"position":"p2","strategies":[{"name":"s2","unitId":"u2"}]},
            |{"position":"p3","strategies":[{"name":"s3","unitId":"u3"}]},{"position":"p4","strategies":[{"name":"s4","unitId":"u4"}]}],
            |"units":[{"id":"u1","providers":["adnet"]},{"id":"u2","providers":["adnet"],"sync":true},
            |{"id":"u3","providers":["adnet"],"multiple":true},{"id":"u4","providers":["adnet","adnet"]}]}}""".trimMargin()
    }
}
