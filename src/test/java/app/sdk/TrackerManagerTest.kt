package app.sdk

import dn.stats.StatsServer
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import util.CacheKeys
import util.Prefs

@RunWith(RobolectricTestRunner::class)
class TrackerManagerTest {
    companion object {
        @BeforeClass @JvmStatic fun up() = StatsServer.start()
        @AfterClass @JvmStatic fun down() = StatsServer.stop()
    }

    @Test
    fun launchStartsTheTrackersWhichFetchRulesReportOnlineTimeAndAdEvents() {
        StatsServer.routes["/reyun/v2/reyunLaunch"] = { StatsServer.json("""{"flag":0}""") }
        StatsServer.routes["/reyun/v5/reyunCfg"] = { StatsServer.json("""{"data":[{"event":"online_0","eventType":1,"times":0,"loop":2,"timeType":3,"eventid":"e7"}]}""") }
        StatsServer.routes["/reach/onlinetime/reach/v1"] = { StatsServer.json("""{"error":1}""") }
        Prefs.putInt("wb_channel_got", 1)
        val got = LinkedBlockingQueue<String>()
        val listener = TrackerManager.EventListener { event, _ -> got.add(event) }
        // The trackers hand their events to TrackerManager.obtain(), the app's manager.
        TrackerManager.obtain().putListener(0, listener)
        val manager = TrackerManager()
        manager.putListener(0, listener)
        manager.init()

        assertEquals("official", JSONObject(StatsServer.value(StatsServer.take("/reyun/v2/reyunLaunch"))).getString("cha"))
        assertEquals("launch", got.poll(10, TimeUnit.SECONDS))
        assertEquals("10086", JSONObject(StatsServer.value(StatsServer.take("/reyun/v5/reyunCfg"))).getString("appid"))
        val reach = JSONObject(StatsServer.value(StatsServer.take("/reach/onlinetime/reach/v1")))
        assertEquals("online_0 e7", reach.getString("event") + " " + reach.getString("eventid"))
        assertTrue(Prefs.getString(CacheKeys.build("track_cfg_dn_0"), "").contains("online_0"))

        manager.event("dnwx_ad", hashMapOf("ad_type" to "video"))
        assertEquals(listOf("event_1", "event_3"), listOf(got.poll(), got.poll()))
        manager.setActiveFlag(1)
        assertEquals(1, manager.activeFlag)
        manager.event("dnwx_ad", hashMapOf("ad_type" to "video"))
        assertTrue(got.isEmpty())
        manager.setActiveFlag(0)
    }
}
