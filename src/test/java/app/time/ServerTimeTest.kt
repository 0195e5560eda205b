/*
 * Tests OpenTimeManager, TimeHelper and OpenTime: server-time sync through a worker that reads the
 * HTTP Date header, estimates from local clocks when no server time is known, and parsing of
 * stored records. The time server list comes from the timeServers system property. The first test
 * points it at its own MockWebServer, and tearDown points it back at a fixed local address so
 * later tests don't reach the stopped server.
 */
package app.time

import android.os.Looper
import android.os.SystemClock
import storage.CacheReader
import java.net.InetAddress
import java.time.Duration
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock

@RunWith(RobolectricTestRunner::class)
class ServerTimeTest {
    private val server = MockWebServer()

    @After
    fun tearDown() {
        System.setProperty("timeServers", "http://127.0.0.1:9")
        server.shutdown()
    }

    /** App start keeps the first-start record; syncServerTime runs ServerTimeWorker, which reads the Date header. */
    @Test
    fun serverTimeWorkerFetchesAndBackFills() {
        val date = 1751356800000L // Tue, 01 Jul 2025 08:00:00 GMT
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = MockResponse().setHeader("Date", "Tue, 01 Jul 2025 08:00:00 GMT")
        }
        // Port 0 lets the system pick a free port; server.url then gives the address actually
        // bound.
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        System.setProperty("timeServers", server.url("/").toString())
        val manager = OpenTimeManager.getInstance()
        assertNotNull(TimeHelper.getOpenTime("key_first_start_at")) // saved by GatesAppCallback at app start

        // syncServerTime only schedules the worker, so the request happens later, once the main
        // looper has run WorkManager's steps; hence the polling below.
        assertTrue(manager.syncServerTime())
        // WorkManager hands constraint changes to the main thread; idle() runs them without moving the clock.
        fun idleUntil(done: () -> Boolean) {
            // The loop gives up after ten seconds by currentTimeMillis and sleeps 20 ms a round so
            // the worker's threads can progress; a timeout shows up as a failed assertion
            // afterwards.
            val end = System.currentTimeMillis() + 10_000
            while (!done() && System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        }
        idleUntil { server.requestCount > 0 }
        assertNotNull(server.takeRequest(10, TimeUnit.SECONDS))
        val keys = listOf("key_first_start_at", "key_first_active_at")
        // Until backfilled, a record's serverTime is 0, so this waits for both stored records to
        // get a server time.
        idleUntil { keys.all { (TimeHelper.getOpenTime(it)?.serverTime ?: 0) > 0 } }

        assertEquals(date, manager.getEstimatedServerTime())
        for (key in keys) {
            val t = TimeHelper.getOpenTime(key)!!
            // Backfilling maps a record's elapsed-realtime start onto server time: the server date
            // minus how long ago the record started. A record started 3000 ms before the sync gets
            // date - 3000. This holds because idle() has not moved the clock since the sync.
            assertEquals(key, date - (SystemClock.elapsedRealtime() - t.startTime), t.serverTime)
        }
        // Moving the shadow clock five seconds shows the estimate following elapsed time, giving
        // date + 5000 below.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5))
        // A record made a minute ago without server time counts its time from the local clocks.
        val noServer = manager.createOpenTime().apply { serverTime = 0; localTime -= 60_000; startTime -= 60_000 }
        // The range allows up to one extra second between making the record and reading its
        // estimate.
        assertTrue(noServer.estimateElapsedTime() in 60_000L..61_000L)
        assertEquals(date + 5000, manager.getEstimatedServerTime())
        // getElapsedTime counts from the first-active record's start on the elapsed-realtime
        // clock.
        assertEquals(SystemClock.elapsedRealtime() - manager.getFirstActiveAt()!!.startTime, manager.getElapsedTime())
    }

    @Test
    fun isConsistentComparesClocksOnlyWithoutServerTime() {
        // Builds a record that starts now on the elapsed clock, with its wall time shifted by
        // localShift; a shift of -3_600_000 looks like the wall clock jumped an hour.
        fun openTime(server: Long, localShift: Long) = OpenTime().apply {
            serverTime = server
            localTime = System.currentTimeMillis() + localShift
            startTime = SystemClock.elapsedRealtime()
        }
        assertTrue(openTime(0, 0).isConsistent)
        assertFalse(openTime(0, -3_600_000).isConsistent) // wall clock moved one hour since
        // Only records without server time are checked for a clock gap; any nonzero serverTime,
        // even 1, counts as consistent.
        assertTrue(openTime(1, -3_600_000).isConsistent)
    }

    @Test
    fun getOpenTimeGivesNullOnBadText() {
        // A record is stored as three numbers joined by '|'. Empty text, two or four fields, or a
        // field that is not a number each give null.
        for (text in listOf("", "1|2", "1|2|3|4", "1|x|3")) {
            CacheReader.putString("k", text)
            assertNull(text, TimeHelper.getOpenTime("k"))
        }
        CacheReader.putString("k", "0|5000|120")
        // The three fields are read in the order serverTime, localTime, startTime.
        assertEquals("OpenTime(serverTime=0, localTime=5000, startTime=120)", TimeHelper.getOpenTime("k").toString())
    }
}
