/*
 * Tests TrackController against StatsServer routes for the launch check and the online-time reach
 * report, and records each listener callback in got as type:parsed or type:event. Every tracker
 * gets its own type number, so callbacks from several live trackers can be told apart. Trackers
 * share Prefs, so each test sets the launch flag it needs before acting and turns reporting off
 * when it is done.
 */
package app.sdk

import dn.stats.StatsServer
import java.time.Duration
import java.util.Collections
import okhttp3.mockwebserver.MockResponse
import org.json.JSONObject
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSystemClock
import sdk.core.CoreManager
import util.Prefs

@RunWith(RobolectricTestRunner::class)
class TrackControllerTest {
    companion object {
        @BeforeClass @JvmStatic fun up() = StatsServer.start()
        @AfterClass @JvmStatic fun down() = StatsServer.stop()
    }

    /**
     * Synchronized because listener callbacks may come from network threads.
     */
    private val got: MutableList<String> = Collections.synchronizedList(mutableListOf())

    private fun tracker(type: Int) = TrackController(type).apply {
        setListener(object : TrackController.TrackListener {
            override fun onConfigParsed(type: Int) { got.add("$type:parsed") }
            override fun onEventReported(event: String, type: Int, params: MutableMap<String, String>?) { got.add("$type:$event") }
        })
        init()
    }

    /**
     * Serves one fixed launch answer and clears earlier requests, then waits for the given number
     * of requests and gives the tracker 300 ms to act on the last answer.
     */
    private fun launchAnswer(answer: MockResponse, type: Int, tries: Int = 1): TrackController {
        StatsServer.routes["/reyun/v2/reyunLaunch"] = { answer }
        StatsServer.clear("/reyun/v2/reyunLaunch")
        val t = tracker(type)
        // Resetting the stored flag after init makes checkLaunchCfg ask the server instead of
        // reusing a flag from an earlier tracker.
        Prefs.putInt("mmkv_reyunLaunch_flag", -1) // each as on a first start
        t.checkLaunchCfg()
        repeat(tries) { StatsServer.take("/reyun/v2/reyunLaunch") }
        Thread.sleep(300)
        return t
    }

    @Test
    fun launchFlagsZeroToThreeRetriesAndTheCachedConfig() {
        val data = """"data":[{"event":"x","eventType":1,"times":99999,"loop":4,"timeType":1}]"""
        // A 500 answer is retried, so three requests are awaited before type 14 gives up.
        val all = listOf(launchAnswer(MockResponse().setResponseCode(500), 14, 3),
            launchAnswer(StatsServer.json("""{"flag":0}"""), 10),
            launchAnswer(StatsServer.json("""{"flag":1,$data}"""), 11),
            launchAnswer(StatsServer.json("""{"flag":3,$data}"""), 13),
            launchAnswer(StatsServer.json("""{"flag":2,$data}"""), 12))
        // The failed request and flag 0 launch at once, and flags 2 and 3 parse the data; flag 1
        // and flag 3 hold their launch until the buy channel is set below.
        assertEquals(setOf("14:launch", "10:launch", "13:parsed", "12:parsed"), got.toSet())
        CoreManager.getInstance().setBuyChannel("toutiao", "c1", 0)
        assertEquals(setOf("14:launch", "10:launch", "13:parsed", "12:parsed", "11:launch", "13:launch"), got.toSet())

        // Next start: flag 2 with the cached config parses it without asking again.
        tracker(15).checkLaunchCfg()
        assertTrue(got.contains("15:parsed"))
        assertTrue(StatsServer.none("/reyun/v2/reyunLaunch"))
        // Reporting is turned off so these trackers send no online-time events into later tests.
        all.forEach { it.disableReport() }
    }

    @Test
    fun timeTypesAndLoopsDecideWhichOnlineEventsAreReportedAndHowOften() {
        StatsServer.routes["/reach/onlinetime/reach/v1"] = { StatsServer.json("""{"error":1}""") }
        StatsServer.clear("/reach/onlinetime/reach/v1")
        Prefs.putInt("mmkv_reyunLaunch_flag", 2) // a qualifying timed event activates, once
        val t = tracker(20)
        t.pauseOnline()
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1))
        fun rule(event: String, times: Int, loop: Int, timeType: Int) =
            """{"event":"$event","eventType":1,"times":$times,"loop":$loop,"timeType":$timeType}"""
        t.parseCfg("[" + listOf(rule("t1", 0, 4, 1), rule("t2", 0, 4, 2), rule("t3", 0, 4, 3), rule("t4", 0, 4, 4),
            rule("big", 99999, 4, 1), rule("l1", 0, 1, 3), rule("l2", 0, 2, 3), rule("l3", 0, 3, 3),
            rule("l5", 0, 5, 3), rule("l6", 0, 6, 3)).joinToString(",") + "]")
        t.checkOnlineTimeEvents()
        t.checkOnlineTimeEvents()
        // Thirteen reports are expected in all, which is the sum of the counts asserted below, and
        // none after them.
        val events = (1..13).map { JSONObject(StatsServer.value(StatsServer.take("/reach/onlinetime/reach/v1"))).getString("event") }
        assertTrue(StatsServer.none("/reach/onlinetime/reach/v1"))
        // Over two checks, the loop-4 rules with time types 1 to 3 report twice and time type 4
        // never does; big never reaches 99999; loops 1, 2 and 5 report once and loops 3 and 6
        // twice.
        assertEquals(mapOf("t1" to 2, "t2" to 2, "t3" to 2, "l1" to 1, "l2" to 1, "l3" to 2, "l5" to 1, "l6" to 2),
            events.groupingBy { it }.eachCount())
        // Two checks still give one launch only.
        assertEquals(listOf("20:launch"), got.filter { it.endsWith(":launch") })
        t.disableReport()
    }

    @Test
    fun aPausedSpanIsNotCountedAsOnlineTime() {
        val t = tracker(22)
        t.pauseOnline()
        // Read after pausing, so only time added from here on counts.
        val before = Prefs.getLong("reyun_totalOnlineTime", 0)
        ShadowSystemClock.advanceBy(Duration.ofSeconds(60))
        t.resumeOnline()
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2))
        t.pauseOnline()
        // The 60 paused seconds add nothing; only the 2 seconds between resume and pause reach the
        // stored total.
        assertEquals(before + 2, Prefs.getLong("reyun_totalOnlineTime", 0))
    }

    @Test
    fun adTypesMapToEventsOneToFour() {
        val t = tracker(21)
        for (ad in listOf("Video", "plaque", "plaque_video", "minivideo", "splash", "banner", "msg", "icon")) {
            t.checkAd("dnwx_ad", mapOf("ad_type" to ad))
        }
        // Eight ad types give six events in this order, so two of the types produce none.
        assertEquals(listOf("21:event_1", "21:event_3", "21:event_2", "21:event_4", "21:event_2", "21:event_4"), got)
    }
}
