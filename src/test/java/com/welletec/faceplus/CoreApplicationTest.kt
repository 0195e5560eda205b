/*
 * Checks what CoreApplication's startup hooks and MainActivity's launch leave behind: the
 * analytics event names logged, the lifecycle callbacks registered and their order, the order of
 * lines in the xlog file, and what is persisted. events() reduces the lines of one log tag that
 * begin with "event " to their second word, so event names can be counted and compared in order.
 */
package com.welletec.faceplus

import android.os.Looper
import holder.ApplicationHolder
import lifecycle.AppLifecycleDispatcher
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import sdk.core.CoreManager
import sdk.core.FreshProcessRunner
import sdk.core.SdkBootstrap
import util.Prefs
import java.io.File

@RunWith(FreshProcessRunner::class)
class CoreApplicationTest {
    private val app get() = RuntimeEnvironment.getApplication() as CoreApplication

    private fun events() = ShadowLog.getLogsForTag("UmengNative").map { it.msg }.filter { it.startsWith("event ") }
        .map { it.split(' ')[1] }

    @Test
    fun appStart() {
        assertSame(app, ApplicationHolder.getApplication())
        // Calls the two bootstrap hooks directly, attachBaseContext before onApplicationCreate,
        // the same order the platform uses.
        SdkBootstrap.attachBaseContext(app, app.baseContext)
        SdkBootstrap.onApplicationCreate(app)
        // Exactly one sdk_application_create must be logged, so the create hook ran once.
        assertEquals(1, events().count { it == "sdk_application_create" })
        assertTrue(CoreManager.getInstance().isInitialized) // ThirdPartyInitializer -> initWithConfig
        // The dispatcher keeps its callbacks in a private field, which is read by reflection. The
        // expected list fixes both which callbacks registered and their order.
        val callbacks = AppLifecycleDispatcher::class.java.getDeclaredField("callbacks").apply { isAccessible = true }
        assertEquals(listOf("LogAppCallback", "GatesAppCallback", "AdAppCallback", "PayInitCallBack"),
            (callbacks.get(AppLifecycleDispatcher.getManager()) as List<*>).map { it!!.javaClass.simpleName })
        // Main-process work of each: the log opened first, pay started after the ad start marked the app initialized.
        shadowOf(Looper.getMainLooper()).idle()
        // single() requires exactly one xlog file. The check fails if "log started" is missing
        // (index -1), and also if "PayManagerInit Start" is missing, because 0 until -1 is an
        // empty range.
        val log = File(app.filesDir, "xlog").listFiles()!!.single().readText()
        assertTrue(log, log.indexOf("log started") in 0 until log.indexOf("PayManagerInit Start"))
        // Cached vendor configs are read from files/VigamePrefs.xml.
        assertNull(CoreManager.getInstance().mmChannelConfig)
        // Writes a cached entry in the map layout the reader expects. applicationAttachBaseContext
        // is then run again so that it rereads the file.
        File(app.filesDir, "VigamePrefs.xml").writeText("<map><MMChnl>{\"headline\":\"h\"}</MMChnl></map>")
        CoreManager.getInstance().applicationAttachBaseContext(app, app.baseContext)
        assertNotNull(CoreManager.getInstance().mmChannelConfig)
    }

    @Test
    fun mainActivityLaunch() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The activity draws edge to edge, so its window must not fit system windows.
        assertFalse(activity.window.decorFitsSystemWindows())
        assertEquals(listOf("sdk_application_create", "app_start_show", "sdk_start_activity_create",
            "sdk_start_activity_first", "sdk_launch_activity"), events().filter { it.contains("start") || it.contains("launch") || it.contains("application") })
        // The first-start counter reads 1 after a single launch.
        assertEquals(1, Prefs.getInt("__sdk_start_first", 0))
    }
}
