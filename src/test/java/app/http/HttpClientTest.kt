/*
 * Runs HttpClient and HttpClientManager against the local StatsServer, whose /h route echoes the
 * method, query, Connection and Content-Type headers and body into the response. The expected
 * strings show that HttpClient sends Connection close while the manager keeps connections alive,
 * and that posted bytes go out as application/octet-stream. Async requests hand their HttpResponse
 * to a callback on another thread, so the answers pass through a blocking queue.
 */
package app.http

import dn.stats.StatsServer
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HttpClientTest {
    companion object {
        @BeforeClass @JvmStatic fun up() = StatsServer.start()
        @AfterClass @JvmStatic fun down() = StatsServer.stop()
    }

    @Test
    fun bothClientsGetPostAndCallBackAndAFailureGives500() {
        StatsServer.routes["/h"] = { r -> MockResponse().setBody("${r.method} ${r.requestUrl!!.query} ${r.getHeader("Connection")} ${r.getHeader("Content-Type")} ${r.body.readUtf8()}") }
        val url = StatsServer.url("/h")
        // The map's parameters are appended after the query already present in the URL.
        assertEquals("GET x=1&a=b close null ", HttpClient().getWithQuery("$url?x=1", linkedMapOf("a" to "b")).body)
        // buildUrl adds ? and joins the pairs with & in map order, so a linked map keeps a before
        // c.
        assertEquals("$url?a=b&c=d", HttpClient.buildUrl(url, linkedMapOf("a" to "b", "c" to "d")))
        val manager = HttpClientManager.getInstance()
        assertEquals("GET k=v Keep-Alive null ", String(manager.getWithParams(url, mapOf("k" to "v")).bodyBytes))
        assertEquals("POST null Keep-Alive application/octet-stream hi", manager.postBytes(url, "hi".toByteArray()).body)

        val answers = LinkedBlockingQueue<HttpResponse>()
        manager.requestAsync(url, mapOf("q" to "1"), { answers.add(it) }, "GET")
        val ok = answers.poll(10, TimeUnit.SECONDS)!!
        assertEquals("200 OK GET q=1 Keep-Alive null ", "${ok.code} ${ok.message} ${ok.body}")
        manager.requestAsync(url, null, { answers.add(it) }, "POST")
        assertEquals("POST null Keep-Alive null ", answers.poll(10, TimeUnit.SECONDS)!!.body)
        // A connection to port 1 on the loopback address is expected to be refused, which gives a
        // failing request.
        val closed = "http://127.0.0.1:1/"
        manager.requestAsync(closed, null, { answers.add(it) }, "GET")
        // An async failure is reported with code -1, while the blocking calls below give 500.
        assertEquals(-1, answers.poll(10, TimeUnit.SECONDS)!!.code)
        assertEquals(500, HttpClient().get(closed).code)
        assertEquals(500, manager.postBytes(closed, ByteArray(1)).code)
    }
}
