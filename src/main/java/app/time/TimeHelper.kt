/*
 * Persists an OpenTime under a key as the text "server|local|start" through CacheReader and parses
 * it back. Missing or malformed text gives null, so callers treat it like a record that was never
 * saved.
 */
package app.time

import storage.CacheReader
import logging.CacheStore.LOG_CACHE_TYPE
import logging.Logger

object TimeHelper {
    private const val TAG = "TimeHelper"

    fun getOpenTime(key: String): OpenTime? {
        Logger.log(LOG_CACHE_TYPE, TAG, "getOpenTime: key:$key")
        val text = CacheReader.getString(key, "")
        Logger.log(LOG_CACHE_TYPE, TAG, "getOpenTime: text:$text")
        // Every parse failure is thrown inside runCatching, logged by message and ends in null.
        // For example, "0|5000|200" parses, but "5|6" fails the field count.
        kotlin.runCatching {
            if (text.isEmpty()) {
                throw Exception("getOpenTime error: text is null")
            }
            val data = text.split("|")
            if (data.size != 3) {
                throw Exception("getOpenTime error: split size[${data.size}] != 3")
            }
            val serverTime = data[0].toLongOrNull()
            val localTime = data[1].toLongOrNull()
            val startTime = data[2].toLongOrNull()
            if (serverTime == null || localTime == null || startTime == null) {
                throw Exception("getOpenTime error: split data error")
            }
            // This return leaves getOpenTime directly from the inline lambda, so a successful
            // parse never reaches the final null.
            return OpenTime().run {
                this.serverTime = serverTime
                this.localTime = localTime
                this.startTime = startTime
                Logger.log(LOG_CACHE_TYPE, TAG, "getOpenTime: openTime:$this")
                this
            }
        }.onFailure {
            Logger.log(LOG_CACHE_TYPE, TAG, it.message)
        }
        return null
    }

    fun saveOpenTime(key: String, t: OpenTime): Boolean {
        Logger.log(LOG_CACHE_TYPE, TAG, "saveOpenTime: key:$key t:$t")
        // The field order must match the split in getOpenTime, and the function returns true
        // whatever happens in storage.
        CacheReader.putString(key, "${t.serverTime}|${t.localTime}|${t.startTime}")
        return true
    }
}
