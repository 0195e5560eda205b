/*
 * Starts a MockWebServer on a free loopback port when the object is first used, and start() writes
 * its URLs into the system properties that the stats code reads. The dispatcher queues every
 * request under its path with the query dropped, so tests can take one, clear the queue, or check
 * that none arrived. It answers /time itself with the current time in a Date header and sends
 * everything else to the handler in routes, or a 404 when there is none. stop() points the
 * properties at an unused loopback port and drops all routes.
 */
package dn.stats

import java.net.InetAddress
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import util.CryptoUtil

/** One MockWebServer on 127.0.0.1 playing every stats backend, routed by path; the settings keys point at it. */
object StatsServer {
    /**
     * Handlers keyed by path without query. A test sets one before triggering a request, and
     * stop() clears them all.
     */
    val routes = ConcurrentHashMap<String, (RecordedRequest) -> MockResponse>()
    /**
     * One blocking queue per path, created on the first dispatch or the first look-up, so take()
     * can wait for a request that hasn't arrived yet.
     */
    private val seen = ConcurrentHashMap<String, LinkedBlockingQueue<RecordedRequest>>()
    /**
     * Pairs each system property with the path it should point at; start() and stop() both walk
     * this map.
     */
    private val keys = mapOf("dnReportUrl" to "/report", "dnIpReportUrl" to "/ip", "dnConfigUrl" to "/config",
        "reyunHost" to "/reyun", "reachHost" to "/reach", "channelQueryHost" to "/chan", "timeServers" to "/time")
    private val server = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // The query string is cut off, so /report?x=1 is queued and routed as /report.
                val path = request.path!!.substringBefore('?')
                queue(path).add(request)
                // The header uses the HTTP date format, forced to GMT and the US locale so day and
                // month names are English whatever the default locale.
                if (path == "/time") return MockResponse().addHeader("Date", SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US)
                    .apply { timeZone = TimeZone.getTimeZone("GMT") }.format(Date()))
                return routes[path]?.invoke(request) ?: MockResponse().setResponseCode(404)
            }
        }
        // Port 0 lets the OS pick a free port, which url() reads back.
        start(InetAddress.getByName("127.0.0.1"), 0)
    }

    private fun queue(path: String) = seen.getOrPut(path) { LinkedBlockingQueue() }

    fun url(path: String) = "http://127.0.0.1:${server.port}$path"

    fun start() = keys.forEach { (k, p) -> System.setProperty(k, url(p)) }

    fun stop() { keys.keys.forEach { System.setProperty(it, "http://127.0.0.1:9") }; routes.clear() }

    fun clear(path: String) = queue(path).clear()

    /**
     * Waits up to secs seconds for the next request to path and removes it from the queue; if none
     * arrives, the test fails with the path in the message.
     */
    fun take(path: String, secs: Long = 10): RecordedRequest =
        queue(path).poll(secs, TimeUnit.SECONDS) ?: throw AssertionError("no request to $path")

    /**
     * True when no request to path arrives within millis. A request that does arrive is removed
     * from the queue.
     */
    fun none(path: String, millis: Long = 500) = queue(path).poll(millis, TimeUnit.MILLISECONDS) == null

    /** The decrypted "value" query parameter of a reyun/reach/channel request. */
    fun value(r: RecordedRequest): String = CryptoUtil.decrypt(r.requestUrl!!.encodedQuery!!.substringAfter("value="))

    fun json(body: String) = MockResponse().setBody(body)
}
