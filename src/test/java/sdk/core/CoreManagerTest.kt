/*
 * Drives CoreManager's buy-channel handling, its MM result listeners and its UI calls.
 * FreshProcessRunner gives each test its own sandbox, so the singleton and its listeners start
 * empty. Backend hosts point at a closed local port, so network calls fail unless a PayServer
 * answers. mmResults only sees results that arrive after it registers, so each test calls it
 * before the action under test.
 */
package sdk.core

import android.content.Intent
import android.os.Looper
import com.welletec.faceplus.MainActivity
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog
import pay.PayServer
import pay.waitFor
import util.Prefs
import java.time.Duration
import java.util.Vector

@RunWith(FreshProcessRunner::class)
class CoreManagerTest {
    private val cm get() = CoreManager.getInstance()
    /**
     * Delayed work such as the MM timeout runs on the main looper only when a test idles it.
     */
    private val looper get() = shadowOf(Looper.getMainLooper())

    /** CoreManager has no public way to add a result listener; the natives' side would. */
    private fun mmResults(): MutableList<Int> = mutableListOf<Int>().also { got ->
        @Suppress("UNCHECKED_CAST")
        (CoreManager::class.java.getDeclaredField("resultListeners").apply { isAccessible = true }
            .get(cm) as Vector<CoreManager.ResultListener>).add(CoreManager.ResultListener { got += it })
    }

    /**
     * ShadowLog keeps every android.util.Log call; this gives one tag's messages in the order they
     * were logged.
     */
    private fun logged(tag: String) = ShadowLog.getLogsForTag(tag).map { it.msg }

    @Test
    fun buyChannel() {
        val heard = mutableListOf<String>()
        cm.addBuyChannelListener { id, id2 -> heard += "$id/$id2" }
        val mm = mmResults()
        assertEquals(emptyList<String>(), heard)
        cm.setNotMatchBuyChannel(3) // no buy id yet: "notMatch" is stored
        cm.setBuyChannel("toutiao", "c7", 0)
        cm.setNotMatchBuyChannel(2) // a buy id exists: nothing changes
        // The first notMatch call reports "notMatch" for both ids. The second, made once "toutiao"
        // is stored, changes nothing and calls no listener.
        assertEquals(listOf("notMatch/notMatch", "toutiao/c7"), heard)
        assertEquals("toutiao", Prefs.getString("buy_channel_key", ""))
        // One event per channel setting: first sdk_b_ch carrying error_flag=3, which is the
        // notMatch call's argument, then sdk_b_ch1 carrying the real buy_id.
        val events = logged("UmengNative").filter { it.startsWith("event sdk_b_ch") }
        assertEquals(2, events.size)
        assertTrue(events[0], events[0].startsWith("event sdk_b_ch {") && events[0].contains("error_flag=3"))
        assertTrue(events[1], events[1].startsWith("event sdk_b_ch1 {") && events[1].contains("buy_id=toutiao"))
        assertEquals(1, logged("ADNative").count { it.startsWith("forceUpdateADCfg") }) // only for the real channel
        cm.addBuyChannelListener { id, id2 -> heard += "late $id/$id2" }
        assertEquals("late toutiao/c7", heard.last())
        assertTrue(waitFor { mm.isNotEmpty() }) // the real channel's forced MM update fails at the closed port
        looper.idleFor(Duration.ofSeconds(4)) // the first channel armed the 4 s MM timeout
        // No success came, so the listeners stay registered and get both the failure (0) and the
        // timeout (-1).
        assertEquals(listOf(0, -1), mm)
    }

    @Test
    fun mmListenersClearedOnlyBySuccess() {
        // A failure keeps the listeners. The first success reaches them as 1 and removes them, so
        // the second success and the later timeout add nothing, leaving [0, 1].
        val mm = mmResults()
        cm.onCallbackResult(CallbackType.CTYPE_MM.ordinal, ResultCode.FAIL_EXPIRES.ordinal)
        cm.onCallbackResult(CallbackType.CTYPE_MM.ordinal, ResultCode.SUCCESS.ordinal)
        cm.onCallbackResult(CallbackType.CTYPE_MM.ordinal, ResultCode.SUCCESS.ordinal)
        cm.setBuyChannel("toutiao", "", 0) // its timeout after the success reaches nobody
        looper.idleFor(Duration.ofSeconds(5))
        assertEquals(listOf(0, 1), mm)
    }

    @Test
    fun uiCalls() {
        // The MM channel config server: the launcher activity's MM request fetches the notice pages.
        val mmServer = PayServer("mmChannelUrl")
        mmServer.answers["/"] = """{"headline":"http://127.0.0.1:9/h","activity":"http://127.0.0.1:9/a","bonus":"http://127.0.0.1:9/b"}"""
        val mm = mmResults()
        // The server is closed in finally so its port is freed even if the launch or the wait
        // fails. The wait makes sure the MM reply was read first.
        val activity = try {
            Robolectric.buildActivity(MainActivity::class.java).setup().get().also { assertTrue(waitFor { mm.isNotEmpty() }) }
        } finally {
            mmServer.close()
        }
        assertEquals(listOf(1), mm)
        val app = shadowOf(RuntimeEnvironment.getApplication())
        // Takes the next recorded activity start and gives its URL if it is an ACTION_VIEW intent;
        // otherwise it gives null.
        fun opened(): String? = app.nextStartedActivity?.takeIf { it.action == Intent.ACTION_VIEW }?.dataString
        cm.showDialog("hello")
        assertEquals("hello", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        cm.showLatestNotice(); assertEquals("http://127.0.0.1:9/h", opened())
        cm.showActivityNotice(); assertEquals("http://127.0.0.1:9/a", opened())
        cm.showBonusRank(); assertEquals("http://127.0.0.1:9/b", opened())
        cm.openWebPage("http://127.0.0.1:9/w"); assertEquals("http://127.0.0.1:9/w", opened())
        cm.openUrl("http://127.0.0.1:9/u"); assertEquals("http://127.0.0.1:9/u", opened())
        cm.openMoreGames(); assertEquals("http://127.0.0.1:9/moregames?appid=10086", opened())
        cm.openServiceCenter(); assertEquals("http://127.0.0.1:9/service?appid=10086", opened())
        assertSame(activity, cm.topActivity)
        cm.showWebDialog("http://127.0.0.1:9/r", "Reward")
        // The web dialog only appears once the main looper has run.
        looper.idle()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(dialog.isShowing)
        // The dialog's view is a WebView with a JavaScript interface named RewardDialog. onAction
        // is called by reflection, as page script would call it, and each action must log "reward
        // <id>" or "jump <id>" under CoreNative.
        val js = shadowOf(shadowOf(dialog).view as android.webkit.WebView).getJavascriptInterface("RewardDialog")
        val onAction = js.javaClass.getMethod("onAction", String::class.java, String::class.java).apply { isAccessible = true }
        onAction.invoke(js, "giveReward", "p1")
        onAction.invoke(js, "jumpTo", "p2")
        assertEquals(listOf("reward p1", "jump p2"), logged("CoreNative").filter { it.startsWith("reward") || it.startsWith("jump") })
    }
}
