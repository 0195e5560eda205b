/*
 * Gets the current time from the Date header of a randomly chosen URL. It keeps the latest
 * successful result, together with the local and uptime readings taken at that moment, in memory
 * and in storage. OpenTimeManager reads this record to estimate server time without another
 * request.
 */
package app.time

import android.os.SystemClock
import logging.CacheStore.LOG_CACHE_TYPE
import logging.Logger
import java.net.HttpURLConnection
import java.net.URL

class ServerTimeImpl {
    private var lastServerTime: OpenTime? = null

    // The JVM system property "timeServers" (comma-separated URLs) replaces the built-in list,
    // so a run or test can point it at a local server; it is read at each pick.
    private val urls get() = System.getProperty("timeServers")?.split(',')?.map { it.trim() }
        ?.filter { it.isNotEmpty() }?.takeIf { it.isNotEmpty() } ?: arrayListOf(
        "http://www.ntsc.ac.cn",
        "https://www.baidu.com/",
        "https://www.zhihu.com/",
        "https://www.taobao.com/",
        "https://m.pinduoduo.com/",
        "https://www.bilibili.com/",
        "https://www.qq.com/",
        "https://www.toutiao.com/",
        "https://www.jianshu.com/"
    )

    private fun pickUrl(): String {
        return urls.random()
    }

    private fun requestServerTime(): Long {
        val url = pickUrl()
        Logger.log(LOG_CACHE_TYPE, TAG, "requestServerTime: url:$url")
        val serverUrl = URL(url)
        val urlConnection = serverUrl.openConnection()
        if (urlConnection is HttpURLConnection) {
            urlConnection.requestMethod = "GET"
        }
        // Both timeouts are 3,000 ms, so a failed fetch takes at most about six seconds before it
        // throws.
        urlConnection.readTimeout = 3000
        urlConnection.connectTimeout = 3000
        urlConnection.connect()
        // date is the response's Date header in epoch milliseconds, or 0 if the header is absent;
        // the connection is closed after reading it.
        return urlConnection.date.also { (urlConnection as? HttpURLConnection)?.disconnect() }
    }

    private fun saveServerTime(t: OpenTime?) {
        if (t == null) return
        lastServerTime = t
        TimeHelper.saveOpenTime(KEY_LAST_SERVER_AT, t)
    }

    fun getLastServerTime(): OpenTime? {
        // The record is loaded from storage once; while storage is empty, each call tries again.
        if (lastServerTime == null) {
            lastServerTime = TimeHelper.getOpenTime(KEY_LAST_SERVER_AT)
        }
        return lastServerTime
    }

    suspend fun fetchServerTime(): Long {
        return try {
            requestServerTime().run {
                val openTime = OpenTime().apply {
                    serverTime = this@run
                    localTime = System.currentTimeMillis()
                    startTime = SystemClock.elapsedRealtime()
                }
                // A result of 0, meaning no Date header, is returned but not saved, so a good
                // earlier record is kept.
                if (this > 0) saveServerTime(openTime)
                this
            }
        } catch (e: Exception) {
            e.printStackTrace()
            0L
        }
    }

    companion object {
        private const val TAG = "ServerTimeImpl"
        private const val KEY_LAST_SERVER_AT = "key_last_server_at"
    }
}
