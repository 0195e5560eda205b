/*
 * Robolectric tests of the Sensors analytics start-up. They cover the install track recorded in
 * the "track:install" counter of the "ev:sensors" store, the uuid binding to the SDK's distinct
 * id, and which EventSink events reach the SDK. A listener on the shared SDK instance collects
 * tracked event names. stop removes the listener and sets the counter back to 0 after each test,
 * so the next test starts untracked. userGrants refuses any permission the manifest does not
 * request.
 */
package analytics.sensors

import android.Manifest
import android.content.pm.PackageManager
import android.os.Looper
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI
import com.sensorsdata.analytics.android.sdk.listener.SAEventListener
import com.welletec.faceplus.MainActivity
import com.mc.gates.ad_api.AppContext
import events.EventSink
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import pay.waitFor
import storage.KvStoreManager

@RunWith(RobolectricTestRunner::class)
class SensorsTrackerTest {
    private val store = KvStoreManager.getInstance().open("ev:sensors")
    private val events = CopyOnWriteArrayList<String>()
    private val listener = object : SAEventListener {
        // Only the event name of each tracked JSON is kept; the list is safe for writes from the
        // SDK's threads.
        override fun trackEvent(json: JSONObject) { events.add(json.optString("event")) }
        override fun login() {}
        override fun logout() {}
        override fun identify() {}
        override fun resetAnonymousId() {}
    }

    @After
    fun stop() {
        SensorsDataAPI.sharedInstance().removeEventListener(listener)
        // Resetting here as well as at the start of each test keeps one test's install from
        // leaking into the next.
        store.putInt("track:install", 0)
    }

    /** As a user would: the system offers only a permission that the app's manifest requests. */
    private fun userGrants(permission: String) {
        val app = RuntimeEnvironment.getApplication()
        val requested = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions
        // Fails the test, with the permission as its message, when the app does not request it.
        assertTrue(permission, requested.orEmpty().contains(permission))
        shadowOf(app).grantPermissions(permission)
    }

    /**
     * The first check passes only once sharedInstance is exactly SensorsDataAPI, not a subclass of
     * it, and it may wait up to 15 s.
     */
    @Test
    fun startedSdkTracksInstallOnActivityAndForwardsEvents() {
        // initSdk started the SDK once the core was installed.
        assertTrue(waitFor(15000) { SensorsDataAPI.sharedInstance().javaClass == SensorsDataAPI::class.java })
        val sdk = SensorsDataAPI.sharedInstance()
        // Network sending is off, so tracked events reach the listener and are not uploaded.
        sdk.enableNetworkRequest(false)
        sdk.addEventListener(listener)
        store.putInt("track:install", 0)
        userGrants(Manifest.permission.READ_PHONE_STATE)

        // ActivityTracker tries the install on each created activity; it is tracked once.
        Robolectric.buildActivity(MainActivity::class.java).create().destroy()
        // The store holds 1 once the install has been tracked; it stays 0 while the track waits.
        assertEquals(1, store.getInt("track:install", 0))

        sdk.logout() // the SDK instance outlives a test class here; on a fresh install no user is logged in
        // The distinct id is polled because the change takes effect asynchronously.
        SensorsTracker.getInstance().bindUuid("u-5")
        // identify is queued, login is not, and the SDK skips a login equal to the anonymous id: either way the user is u-5.
        assertTrue(waitFor(15000) { sdk.distinctId == "u-5" })

        // SensorsEventTracker, the EventSink's destination, drops ad_load.
        EventSink.instance.track2("ad_load", "ad", "load", mapOf("slot" to "s1"))
        // ad_load was sent first, so its absence once ad_show has arrived shows that it was
        // dropped.
        EventSink.instance.track2("ad_show", "ad", "show", mapOf("slot" to "s1"))
        assertTrue(waitFor { events.contains("ad_show") })
        assertTrue(!events.contains("ad_load"))
    }

    /**
     * The reflection below sets AppContext's private initialized flow to false, and only the main
     * looper's clock, advanced by Robolectric, drives the 10 s wait.
     */
    @Test
    fun installFallbackAfterTenSeconds() {
        // As if the app start had not finished: initSdk's wait for it times out after 10 s.
        @Suppress("UNCHECKED_CAST")
        (AppContext::class.java.getDeclaredField("initialized").apply { isAccessible = true }
            .get(AppContext.instance) as MutableStateFlow<Boolean>).value = false
        store.putInt("track:install", 0)
        // 9 s is short of the 10 s timeout, so nothing is tracked yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9))
        assertEquals(0, store.getInt("track:install", 0))
        // Two more seconds make 11 in all, past the timeout, so the fallback tracks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(1, store.getInt("track:install", 0)) // tracked without READ_PHONE_STATE
    }

    @Test
    fun installResultCodes() {
        // Return codes seen here: 0 means the track waits for the permission, 2 means tracked now,
        // and 1 means tracked before.
        val tracker = SensorsTracker.getInstance()
        store.putInt("track:install", 0)
        assertEquals(0, tracker.trackInstall())       // no READ_PHONE_STATE: waits
        assertEquals(2, tracker.trackInstall(false))  // the fallback skips the check
        assertEquals(1, tracker.trackInstall(false))  // once per install
        store.putInt("track:install", 0)
        userGrants(Manifest.permission.READ_PHONE_STATE)
        // After the counter reset and with the permission granted, the checked path tracks and
        // returns 2.
        assertEquals(2, tracker.trackInstall())
    }
}
