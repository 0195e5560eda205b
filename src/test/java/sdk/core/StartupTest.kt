/*
 * Checks SdkBootstrap's start-up in three ways. A late initWithConfig must replay the launched
 * activity's callbacks to the modules. The exclusion list must decide which activity CoreManager
 * takes as current. Each launch stage must be reported once. setBootstrap overwrites a private
 * static field of SdkBootstrap by reflection, and FreshProcessRunner gives every test new statics,
 * so these writes end with the test.
 */
package sdk.core

import android.app.Activity
import com.welletec.faceplus.MainActivity
import modules.SdkModule
import org.json.JSONArray
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import registry.ModuleRegistry
import java.util.Vector

@RunWith(FreshProcessRunner::class)
class StartupTest {
    private fun setBootstrap(field: String, value: Any?) =
        SdkBootstrap::class.java.getDeclaredField(field).apply { isAccessible = true }.set(null, value)

    /**
     * setup() takes the activity through create, start and resume, so each call is one full
     * launch.
     */
    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup()

    @Test
    fun initAndActivityFanOut() {
        val seen = mutableListOf<String>()
        ModuleRegistry.baseModule = object : SdkModule { // the one slot the app leaves empty
            override fun init(context: android.content.Context) { seen += "init" }
            override fun onActivityCreated(activity: Activity) { seen += "created" }
            override fun onActivityResumed(activity: Activity) { seen += "resumed" }
            override fun onActivityPaused(activity: Activity) { seen += "paused" }
            override fun onActivityDestroyed(activity: Activity) { seen += "destroyed" }
        }
        // Added by reflection to CoreManager's private resultListeners, as in CoreManagerTest, to
        // see the launcher's MM result.
        val mm = mutableListOf<Int>()
        @Suppress("UNCHECKED_CAST")
        (CoreManager::class.java.getDeclaredField("resultListeners").apply { isAccessible = true }
            .get(CoreManager.getInstance()) as Vector<CoreManager.ResultListener>).add(CoreManager.ResultListener { mm += it })
        setBootstrap("initialized", false) // as if the host had not called initWithConfig yet
        val launched = launch()
        // With initialized set to false, the launch reaches no module and leaves CoreManager
        // without a current activity.
        assertEquals(emptyList<String>(), seen)
        assertNull(CoreManager.getInstance().currentActivity)
        SdkBootstrap.initWithConfig(RuntimeEnvironment.getApplication(), Options.Builder().build())
        assertEquals(listOf("init", "created", "resumed"), seen) // the resume before init is replayed
        assertSame(launched.get(), CoreManager.getInstance().currentActivity)
        assertTrue(CoreManager.getInstance().isUserAgreed) // channel "official" is not a Google channel
        pay.waitFor { mm.isNotEmpty() } // the MM request runs on a background thread
        assertEquals(listOf(0), mm) // the launcher's MM request ran (no vendor server: network failure)
        launched.pause().stop().destroy()
        assertEquals(listOf("init", "created", "resumed", "paused", "destroyed"), seen)
    }

    @Test
    fun activityExclusionMatch() {
        assertEquals(0, (SdkBootstrap::class.java.getDeclaredField("activityWhitelist")
            .apply { isAccessible = true }.get(null) as JSONArray).length()) // assets/wb/actwhitelist.json
        // The entry and the name ("MainActivity") match when either contains the other, ignoring case.
        for ((list, kept) in listOf(listOf("", "splash") to true, listOf("MAINACT") to false,
                listOf("ui.mainactivity.v2") to false)) {
            // The first case expects the activity kept although "MainActivity" contains the empty
            // entry, so an empty entry matches nothing.
            setBootstrap("activityWhitelist", JSONArray(list))
            val activity = launch().get()
            // Kept means CoreManager took the launched activity as its current one. The list text
            // names the failing case in the message.
            assertEquals(list.toString(), kept, CoreManager.getInstance().currentActivity === activity)
        }
    }

    @Test
    fun launchStagesOnlyUpward() {
        // Two launches and stage reports of 2 then 1 must still give each of the five stage events
        // exactly once, in order. A repeated launch and a lower stage send nothing more.
        launch()
        launch()
        Reporter.reportLaunchStage(2)
        Reporter.reportLaunchStage(1)
        val sent = ShadowLog.getLogsForTag("UmengNative").map { it.msg }.filter { it.startsWith("event ") }
        val stages = listOf("sdk_application_create", "app_start_show", "sdk_start_activity_create", "sdk_start_activity_first",
            "sdk_launch_activity")
        // The event name is the second space-separated word of an "event <name> ..." message;
        // other events are dropped.
        assertEquals(stages, sent.map { it.split(' ')[1] }.filter { it in stages })
    }
}
