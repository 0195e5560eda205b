/*
 * Starts the ad kit and sends the gates event once, then checks through AdTestKit.named that
 * exactly one event with that name was recorded and that it carries sdk as its event scope.
 */
package app.gates

import com.mc.gates.ad_turbo.core.AdTestKit
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GatesEventReporterTest {
    /** Job 7: the gates event reaches event.EventTracker and the event destinations. */
    @Test
    fun reportGatesEventIsTracked() {
        AdTestKit.start()
        GatesEventReporter.reportGatesEvent()
        assertEquals("sdk", AdTestKit.named("com.dn.vi.gates.event:middle").single()["event_scope"])
    }
}
