/*
 * Starts a MockWebServer on a free loopback port as soon as a PayServer is built, and writes its
 * base URL into the system property named by key. The dispatcher records each full path, query
 * included, in paths. It answers with the body stored under the path without query, or with 500
 * when no body is stored. waitFor is the polling helper that the pay tests share.
 */
package pay

import android.os.Looper
import java.net.InetAddress
import java.time.Duration
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.robolectric.Shadows.shadowOf

/** Plays the pay or attribution API on 127.0.0.1 (answers by path) and points [key] at it. */
class PayServer(private val key: String) {
    val server = MockWebServer()
    val answers = HashMap<String, String>()
    /**
     * Copy-on-write because the dispatcher adds to it from the server's threads while tests read
     * it.
     */
    val paths = java.util.concurrent.CopyOnWriteArrayList<String>()

    init {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // Looked up without the query, while paths keeps it: /pay/vip?uuid=u-2 is answered
                // from answers["/pay/vip"].
                val path = request.requestUrl!!.encodedPath
                paths.add(request.path!!)
                return answers[path]?.let { MockResponse().setBody(it) } ?: MockResponse().setResponseCode(500)
            }
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        // server.url("/") gives the base URL with a trailing slash.
        System.setProperty(key, server.url("/").toString())
    }

    fun close() {
        // The property is moved to port 9 before shutdown, so code that reads it afterwards no
        // longer reaches this server.
        System.setProperty(key, "http://127.0.0.1:9")
        server.shutdown()
    }
}

/** Runs the main looper and lets background threads work until [cond] holds or [ms] pass. */
fun waitFor(ms: Long = 5000, cond: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + ms
    // cond is checked before each 20 ms step, and each step advances the paused main looper 20 ms
    // and sleeps 20 ms for other threads. Returns true as soon as cond holds, or false once more
    // than ms real milliseconds have passed; waitFor(300) { false } is a plain 300 ms wait.
    while (!cond()) {
        if (System.currentTimeMillis() > end) return false
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        Thread.sleep(20)
    }
    return true
}
