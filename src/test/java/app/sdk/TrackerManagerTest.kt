/*
 * Runs in a fresh process so the app start itself launches the trackers against StatsServer routes
 * that are set before start. The test then checks the launch, rules and reach requests, loads a
 * reward video ad through AdLoader with a one-placement config to see the ad events reach a
 * listener, and confirms that active flag 1 mutes events. Finally it reads the private trackers
 * map by reflection to show that destroying the main activity turns reporting off and that stop
 * ends online tracking.
 */
package app.sdk

import ad.session.AdSession
import ad.session.AdStateMachine
import admodel.AdState
import android.widget.FrameLayout
import com.google.gson.Gson
import com.mc.gates.ad_turbo.core.AdLoader
import com.mc.gates.ad_turbo.core.AdTestKit
import com.mc.gates.ad_turbo.core.ConfigManager
import com.welletec.faceplus.MainActivity
import container.AdContainer
import dn.stats.StatsServer
import ad.config.AdcResult
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import model.LoadTarget
import org.json.JSONObject
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import sdk.core.FreshProcessRunner
import util.CacheKeys
import util.Prefs

@RunWith(FreshProcessRunner::class)
class TrackerManagerTest {
    companion object {
        /** Before the app starts: the reyun backends answer. */
        @BeforeClass @JvmStatic fun up() {
            // Routes are set before start so that the first requests the app sends already get
            // these answers.
            StatsServer.routes["/reyun/v2/reyunLaunch"] = { StatsServer.json("""{"flag":0}""") }
            // One online-time rule carrying eventid e7, so the reach report below can be matched
            // by both event and id.
            StatsServer.routes["/reyun/v5/reyunCfg"] = { StatsServer.json("""{"data":[{"event":"online_0","eventType":1,"times":0,"loop":2,"timeType":3,"eventid":"e7"}]}""") }
            StatsServer.routes["/reach/onlinetime/reach/v1"] = { StatsServer.json("""{"error":1}""") }
            StatsServer.start()
        }
        @AfterClass @JvmStatic fun down() = StatsServer.stop()

        /**
         * The config holds only the reward position, so the load below can only be served by this
         * placement.
         */
        private const val VIDEO = """{"code":200,"success":true,"data":{"cacheLimit":4,"placements":[
            {"position":"reward","placementId":"2001","type":"video","strategies":[{"name":"reward_main","unitId":"u_reward","sourceKey":"adnet"}]}],
            "units":[{"id":"u_reward","position":"reward","providers":["adnet"]}]}}"""
    }

    @Test
    fun appStartLaunchesTheTrackersWhichFetchRulesReportOnlineTimeAndAdEvents() {
        assertEquals("official", JSONObject(StatsServer.value(StatsServer.take("/reyun/v2/reyunLaunch"))).getString("cha"))
        val got = LinkedBlockingQueue<String>()
        TrackerManager.obtain().putListener(0) { event, _ -> got.add(event) }
        Prefs.putInt("wb_channel_got", 1) // the channel query has answered
        assertEquals("10086", JSONObject(StatsServer.value(StatsServer.take("/reyun/v5/reyunCfg"))).getString("appid"))
        val reach = JSONObject(StatsServer.value(StatsServer.take("/reach/onlinetime/reach/v1")))
        assertEquals("online_0 e7", reach.getString("event") + " " + reach.getString("eventid"))
        // The fetched rules are stored in Prefs under the key built from track_cfg_dn_0.
        assertTrue(Prefs.getString(CacheKeys.build("track_cfg_dn_0"), "").contains("online_0"))

        // A video ad shown through AdLoader reaches the reyun ad rules (event_3 on the launch day).
        AdTestKit.config()
        ConfigManager.configSource.value = Gson().fromJson(VIDEO, AdcResult::class.java)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        val s = AdLoader.loadAd(LoadTarget.ofPosition("reward"), AdContainer(activity.get(), FrameLayout(activity.get())), "test")
        // The casts reach the session's state machine; two events cover event_1 and event_3, which
        // may arrive after the ad is shown.
        AdTestKit.waitFor { ((s as AdSession).getMachine() as AdStateMachine).getState().get() == AdState.SHOWN && got.size >= 2 }
        assertEquals(listOf("event_1", "event_3"), got.filter { it != "launch" }) // the trackers' launch may come after the listener
        got.clear()

        TrackerManager.obtain().setActiveFlag(1)
        TrackerManager.obtain().event("dnwx_ad", hashMapOf("ad_type" to "video"))
        // With active flag 1 the ad event is not passed to the listener; the flag is set back to 0
        // right after.
        assertTrue(got.isEmpty())
        TrackerManager.obtain().setActiveFlag(0)

        // Destroying the main activity stops the trackers' online-time reporting.
        activity.pause().stop().destroy()
        // trackers is private, so reflection reads it to check each TrackController's
        // reportEnabled and onlineTracking flags.
        @Suppress("UNCHECKED_CAST")
        val trackers = TrackerManager::class.java.getDeclaredField("trackers").apply { isAccessible = true }
            .get(TrackerManager.obtain()) as Map<Int, TrackController>
        // Destroying the activity has to leave trackers in place, none of them still reporting.
        assertTrue(trackers.isNotEmpty() && trackers.values.none { it.reportEnabled })
        TrackerManager.obtain().stop() // stopping ends the online sessions
        assertTrue(trackers.values.none { it.onlineTracking })
    }
}
