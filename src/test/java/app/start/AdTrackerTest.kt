/*
 * Tests AdTracker and AdEventReporter through two things: the events AdTestKit captures from
 * EventSink, and the counters kept in PrefsStore. Each test first calls AdTestKit.start, so
 * named() sees only that test's events. AdTestKit.config is awaited where the tracked params
 * depend on the fetched config.
 */
package app.start

import admodel.AdState
import admodel.AdTrackInfo
import app.ad.PlaceholderAd
import com.mc.gates.ad_turbo.core.AdTestKit
import com.mc.gates.ad_turbo.core.AdTestKit.named
import com.mc.gates.ad_api.AdConfigManager
import storage.PrefsStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AdTrackerTest {
    /** Job 4: events get base params, ugroup, scope, home sequence and stats; home events are counted and switch the ugroup. */
    @Test
    fun trackEventAddsParamsAndCountsHomeEvents() {
        AdTestKit.config()
        AdTestKit.start()
        val prefs = PrefsStore.instance
        // The counter is read before tracking, so the test holds whatever count earlier runs left
        // in the store. One app_home_show raises it by one, and the next event carries the new
        // count as gates__home_seq: with before = 3, the counter becomes 4 and is_open_app carries
        // "4".
        val before = prefs.getInt("ev:c:app_home_show", 0)
        AdTracker.trackEvent("app_home_show", "sdk", mapOf("k" to "v"))
        AdTracker.trackEvent("is_open_app", "sdk", emptyMap())
        assertEquals(before + 1, prefs.getInt("ev:c:app_home_show", 0))
        // After a home event the stored ugroup is switched; the expected text is compared as
        // given.
        assertEquals("1066C_C", prefs.getString("cugroup", ""))
        // The caller's props reach the tracked event unchanged, next to the params the tracker
        // adds.
        assertEquals("v", named("app_home_show").single()["k"])
        val ev = named("is_open_app").single()
        assertEquals("${before + 1}", ev["gates__home_seq"])
        assertEquals("10086", ev["app_id"])
        assertEquals("sdk", ev["event_scope"])
        for (k in listOf("ad_ugroup", "ad_cfg_md5", "active_times_all", "ad_show_times_all", "is_first_day")) assertTrue(k, ev.containsKey(k))
    }

    /** Job 4: ad states reach dnwx with the ad's fields; request reports tell success from drop. */
    @Test
    fun adStatesAndRequestsReported() {
        AdTestKit.start()
        val ad = PlaceholderAd("ctx9", "banner", "home")
        AdConfigManager.getInstance().post(AdTrackInfo(ad, AdState.LOADED))
        val dnwx = named("dnwx_loaded_ad").single()
        assertEquals("home", dnwx["ad_pos"])
        assertEquals("ctx9", dnwx["gates__sid"])
        // ad_status holds the state's numeric code as text, not the enum name.
        assertEquals(AdState.LOADED.code().toString(), dnwx["ad_status"])
        ad.onAdLoaded(ad)
        // Each report adds one ad_source_request event in call order, so index 1 below is the
        // drop.
        AdEventReporter.reportRequestOk(ad)
        AdEventReporter.reportDrop(ad, "dup")
        assertEquals(listOf("success", "drop"), named("ad_source_request").map { it["request_result"] })
        assertEquals("dup", named("ad_source_request")[1]["drop_reason"])
    }

    /** Job 4: the app-start counter counts in total and per day, and events report it. */
    @Test
    fun dailyCounterCountsPerDay() {
        AdTestKit.start()
        val c = AdTracker.UgroupHolder.ipuApp
        val total = c.totalCount
        c.add()
        assertEquals(total + 1, c.totalCount)
        // Moving the last timestamp two days back makes the stored day stale. todayCount then
        // reads 0 while totalCount keeps its value, and add(2) starts the new day at 2.
        c.lastTimestamp = System.currentTimeMillis() - 2 * 86_400_000L
        assertEquals(0, c.todayCount)
        c.add(2)
        assertEquals(2, c.todayCount)
        AdTracker.trackEvent("x", "sdk", emptyMap())
        // total + 3 is one from add() and two from add(2); events read the counter's total at the
        // time they are tracked.
        assertEquals(total + 3, named("x").single()["active_times_all"])
    }
}
