/*
 * Runs ChannelTracker against the channel query route of StatsServer. After 70 seconds on the main
 * looper a new tracker has stored wb_channel_got as 1. Ten rounds without an answer mark the buy
 * id notMatch. An answer whose msg field is encrypted with CryptoUtil then stores the buy channel,
 * the activity and the group, plan and creative ids.
 */
package app.reyun

import com.vimedia.core.kinetic.common.param.Utils
import dn.stats.StatsServer
import java.time.Duration
import org.json.JSONObject
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import android.os.Looper
import util.ChannelKeys
import util.CryptoUtil
import util.Prefs

@RunWith(RobolectricTestRunner::class)
class ChannelTrackerTest {
    companion object {
        @BeforeClass @JvmStatic fun up() = StatsServer.start()
        @AfterClass @JvmStatic fun down() = StatsServer.stop()
    }

    @Test
    fun theEncryptedAnswerStoresTheIdsAndTheBuyChannel() {
        val answer = """{"groupid":"12","planid":"p9","creativeid":"-5","channel":"toutiao","campaginId":"c1"}"""
        val tracker = ChannelTracker()
        // Idling the main looper for 70 seconds runs the tracker's delayed work.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(70))
        assertEquals(1, Prefs.getInt("wb_channel_got", 0))

        tracker.retryCount = 10 // ten rounds without an answer: marked "notMatch" before this one
        tracker.requestBuyChannel()
        assertEquals("notMatch", Utils.getNormalBuyID())
        StatsServer.routes["/chan/query/channel/v3"] = { StatsServer.json(JSONObject().put("msg", CryptoUtil.encrypt(answer)).toString()) }
        // The request the tracker sent carries appid 10086.
        assertEquals("10086", JSONObject(StatsServer.value(StatsServer.take("/chan/query/channel/v3"))).getString("appid"))
        // Polls for up to ten seconds, 100 tries of 100 ms, because the answer is handled away
        // from the test thread.
        for (i in 0 until 100) { if (Utils.getBuyAct() == "c1") break; Thread.sleep(100) }
        assertEquals("toutiao c1", Utils.getBuyID() + " " + Utils.getBuyAct())
        // planid p9 ends up stored as empty, so two spaces stand between 12 and -5.
        assertEquals("12  -5", listOf(ChannelKeys.GROUP_ID, ChannelKeys.PLAN_ID, ChannelKeys.CREATIVE_ID).joinToString(" ") { Prefs.getString(it, "") })
    }
}
