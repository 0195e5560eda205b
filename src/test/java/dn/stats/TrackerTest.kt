/*
 * Exercises Tracker and EventReporter against StatsServer, whose URLs are set once for the class
 * and reset after it. The tests share singletons, Prefs and the server's queues, so each test
 * clears the queues it takes from and restores the settings it changed. synced() moves the time
 * sync start so that sending is either allowed or still held back, and await() polls a condition
 * for about ten seconds.
 */
package dn.stats

import app.statistics.EventReporter
import app.time.OpenTimeManager
import com.vimedia.core.kinetic.common.param.Utils
import java.util.zip.GZIPInputStream
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.time.Duration
import org.robolectric.shadows.ShadowSystemClock
import sync.SyncTimeState
import util.ChannelKeys
import util.Prefs

@RunWith(RobolectricTestRunner::class)
class TrackerTest {
    companion object {
        @BeforeClass @JvmStatic fun up() = StatsServer.start()
        @AfterClass @JvmStatic fun down() = StatsServer.stop()
    }

    private val reporter = EventReporter.getInstance()

    /** The time sync Tracker.init started has answered, and the 60 s wait for the device ids has passed (or not). */
    private fun synced(canSend: Boolean) {
        // runBlocking waits for the server-time request to finish, so its answer from /time is in
        // place before initTime is moved.
        runBlocking { OpenTimeManager.getInstance().requestServerTime() }
        // 61_000 moves the start 61 s into the past, beyond the 60 s wait; 0 leaves it at now, so
        // the wait is still running.
        SyncTimeState.getInstance().initTime = System.currentTimeMillis() - if (canSend) 61_000 else 0
    }

    private fun await(what: String, cond: () -> Boolean) {
        // 100 tries, 100 ms apart: about ten seconds before the failure names what never happened.
        for (i in 0 until 100) { if (cond()) return; Thread.sleep(100) }
        throw AssertionError(what)
    }

    @Test
    fun initTrackAndBackgroundSendTheBatchAndSaveTheIds() {
        // The /config answer that init fetches. The /report answer carries the ids that are
        // checked at the end.
        StatsServer.routes["/config"] = { StatsServer.json("""{"switch":1,"batch":50}""") }
        StatsServer.routes["/report"] = { StatsServer.json("""{"errCode":200,"groupid":"77","planid":"88","creativeid":"99","channel":"toutiao","campaginId":"c1"}""") }
        val tracker = Tracker.getInstance()
        tracker.init(RuntimeEnvironment.getApplication())
        // init writes a session id to Prefs without waiting for any network answer.
        assertTrue(Prefs.getString("mmkv_event_session_id", "").isNotEmpty())
        StatsServer.take("/config")
        // launchFlag reads "0" until recordLaunchTime runs, then "1".
        assertEquals("0", tracker.launchFlag)
        tracker.recordLaunchTime()
        assertEquals("1", tracker.launchFlag)
        synced(true)

        tracker.trackGameLevel(1, "L3", "90")
        tracker.onForeground()
        // Advances Robolectric's clock by 5 s between foreground and background, so stay_time
        // should measure at least 5000 ms; going to background sends the batch.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5))
        tracker.onBackground()

        // The batch body is gzip-compressed JSON, so it is unzipped before parsing.
        val sent = JSONObject(GZIPInputStream(StatsServer.take("/report").body.inputStream()).reader().readText())
        assertEquals("10086", sent.getString("appid"))
        assertTrue(sent.has("campaign_id"))
        val events = sent.getJSONArray("events")
        val names = (0 until events.length()).map { events.getJSONObject(it).getString("event_name") }
        assertTrue(names.toString(), names.containsAll(listOf("um_plus_game_level", "stay_time")))
        // lastIndexOf picks the stay_time from this onBackground in case the batch holds earlier
        // ones.
        val stay = events.getJSONObject(names.lastIndexOf("stay_time"))
        assertEquals("L3", stay.getString("level_id"))
        // time is a string of milliseconds; 5 s of advance gives at least 5000.
        assertTrue(stay.getString("time").toInt() >= 5000)
        // The ids from the /report answer are saved asynchronously, so they are polled for: group
        // id 77 from groupid and the buy id from channel.
        await("ids saved") { Prefs.getString(ChannelKeys.GROUP_ID, "") == "77" && Utils.getBuyID() == "toutiao" }
        assertEquals("99", Prefs.getString(ChannelKeys.CREATIVE_ID, ""))

        // Init again after the timer task was stopped still loads the config.
        StatsServer.clear("/config")
        // After stopTimerTask, a second init must fetch /config again. The queue was cleared
        // first, so take() can only see the new request.
        tracker.stopTimerTask()
        tracker.init(RuntimeEnvironment.getApplication())
        StatsServer.take("/config")
    }

    @Test
    fun switchWhitelistAndCountedEventsDecideWhatIsStored() {
        // The wait is left running, so the counts below see only what tracking stores.
        synced(false)
        val tracker = Tracker.getInstance()
        // The white list allows w1 and c1, and c1 is stored only on its third call. Traced: w1
        // gives +1, "other" isn't listed and gives nothing, two c1 calls give nothing, and the
        // third c1 makes +2.
        Prefs.putString("mmkv_dn_config", """{"whiteList":["w1","c1"],"countEvents":[{"event":"c1","times":3}]}""")
        Prefs.putString("mmkv_white_flag", "1")
        // Both managers keep what they read from Prefs, so they are reloaded after the strings
        // change.
        CountEventManager.getInstance().load()
        config.NetworkConfig.getInstance().loadConfig()
        val before = reporter.eventCount
        tracker.track("w1", null)
        tracker.track("other", HashMap())
        repeat(2) { tracker.track("c1", null) }
        assertEquals(before + 1, reporter.eventCount)
        tracker.track("c1", null)
        assertEquals(before + 2, reporter.eventCount)

        // switch 0 stops storing even the white-listed w1. The empty config afterwards reloads
        // NetworkConfig for later tests.
        Prefs.putString("mmkv_dn_config", """{"switch":0}""")
        config.NetworkConfig.getInstance().loadConfig()
        tracker.track("w1", null)
        assertEquals(before + 2, reporter.eventCount)
        Prefs.putString("mmkv_dn_config", "{}")
        config.NetworkConfig.getInstance().loadConfig()
    }

    @Test
    fun aFailedBatchIsTriedOnTheIpUrlThenStoredAgain() {
        // Both the main and the IP report URL answer 500, so the batch fails twice.
        StatsServer.routes["/report"] = { okhttp3.mockwebserver.MockResponse().setResponseCode(500) }
        StatsServer.routes["/ip"] = { okhttp3.mockwebserver.MockResponse().setResponseCode(500) }
        Tracker.getInstance().track("r1", null)
        // Counted after r1 is stored; every failed send below must end back at this count.
        val before = reporter.eventCount
        StatsServer.clear("/report"); StatsServer.clear("/ip")
        // Now past the wait, so sendEvents actually posts the batch.
        synced(true)
        reporter.sendEvents()
        StatsServer.take("/report")
        StatsServer.take("/ip")
        await("batch stored again") { reporter.dataState == 0 && reporter.eventCount == before }

        // A 200 whose body is not JSON, and a fallback post that throws, store the batch again too.
        StatsServer.routes["/report"] = { StatsServer.json("busy") }
        reporter.sendEvents()
        StatsServer.take("/report")
        await("batch stored again after a bad body") { reporter.dataState == 0 && reporter.eventCount == before }
        StatsServer.routes["/report"] = { okhttp3.mockwebserver.MockResponse().setResponseCode(500) }
        // With /report failing and an empty IP URL, the fallback post has no URL to go to.
        System.setProperty("dnIpReportUrl", "")
        reporter.sendEvents()
        StatsServer.take("/report")
        await("batch stored again after a throw") { reporter.dataState == 0 && reporter.eventCount == before }
        // Restores the IP URL and restarts the wait, so later tests begin with nothing sendable.
        System.setProperty("dnIpReportUrl", StatsServer.url("/ip"))
        SyncTimeState.getInstance().initTime = System.currentTimeMillis()
    }
}
