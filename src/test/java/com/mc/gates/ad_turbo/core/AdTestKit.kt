/*
 * Captures every tracked event through an EventSink registered when the object is first used, and
 * drives the main looper until a test's condition holds. Tests call start() before acting so the
 * captured list holds only their own events.
 */
package com.mc.gates.ad_turbo.core

import android.os.Looper
import events.EventSink
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Test kit of the ad tests: the events the app tracks, and waiting on the main looper. */
object AdTestKit {
    /**
     * A synchronized list, so appends from other threads and the copies taken by named() and
     * callers don't interleave.
     */
    val events: MutableList<Pair<String, Map<String, Any?>>> = java.util.Collections.synchronizedList(mutableListOf())

    init {
        EventSink.register(object : EventSink {
            override fun track2(event: String, eventScope: String, eventType: String, props: Map<String, Any?>) {
                // Props are copied, so later changes to the caller's map don't alter the recorded
                // event.
                events += event to HashMap(props)
            }
        })
    }

    fun start() = events.clear()
    fun named(ev: String) = events.toList().filter { it.first == ev }.map { it.second }

    /** Runs the main looper (advancing its clock by stepMs each round) until cond holds. */
    fun waitFor(stepMs: Long = 0, rounds: Int = 200, cond: () -> Boolean) {
        repeat(rounds) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMs))
            // The condition is checked after each looper round, so it may hold without any sleep.
            if (cond()) return
            Thread.sleep(20)
        }
        // After the last round the condition is checked once more, and the test fails with this
        // message.
        assertTrue("condition not reached", cond())
    }

    /**
     * Runs queued main-looper work without moving the clock, ten rounds by default, with pauses
     * for background threads.
     */
    fun settle(rounds: Int = 10) = repeat(rounds) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }

    /** The config the app fetched at its start. */
    fun config() = waitFor { ConfigManager.configData.value != null }.let { ConfigManager.configData.value!! }
}
