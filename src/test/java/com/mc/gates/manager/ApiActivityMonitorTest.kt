/*
 * Tests ApiActivityMonitor's tracking of created activities, the current activity and the
 * foreground flag, together with app-start counting. Each time the count of created activities
 * goes from 0 to 1, an app_start event is sent and ipuApp rises by one. The sink is registered
 * before any activity, so the first app_start is caught.
 */
package com.mc.gates.manager

import android.os.Looper
import app.start.AdTracker
import com.welletec.faceplus.MainActivity
import events.EventSink
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import sdk.core.FreshProcessRunner
import java.time.Duration

@RunWith(FreshProcessRunner::class)
class ApiActivityMonitorTest {
    @Test
    fun activityMonitorAndAppStart() {
        val sent = mutableListOf<String>()
        EventSink.register(object : EventSink {
            override fun track2(event: String, eventScope: String, eventType: String, props: Map<String, Any?>) {
                sent += event
            }
        })
        val monitor = ApiActivityMonitor.getInstance()
        val first = Robolectric.buildActivity(MainActivity::class.java).setup()
        val second = Robolectric.buildActivity(MainActivity::class.java).setup()
        assertEquals(setOf(first.get(), second.get()), monitor.snapshotCreatedActivities().toSet())
        // The most recently set up activity is the current one.
        assertSame(second.get(), monitor.currentActivity)
        assertEquals(true, monitor.foreground.value)
        first.pause().stop().destroy()
        second.pause().stop().destroy()
        // The looper clock is advanced a second before the foreground flag is checked, so any
        // posted update has run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(false, monitor.foreground.value)
        assertNull(monitor.currentActivity)
        assertTrue(monitor.snapshotCreatedActivities().isEmpty())
        Robolectric.buildActivity(MainActivity::class.java).setup() // created activities go 0 -> 1 again
        assertEquals(listOf("app_start", "app_start"), sent.filter { it == "app_start" })
        // Two app starts give totalCount 2, so the counter starts at zero in this test's process.
        assertEquals(2, AdTracker.UgroupHolder.ipuApp.totalCount)
    }
}
