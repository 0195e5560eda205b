/*
 * Returns a VipInfo, either from local storage or from fetchSignFromServer, and treats stored data
 * as fresh for ten minutes. load compares the current time with getLocalCacheTime(). A forced or
 * stale call fetches from the server and passes any non-null result to saveLocal; otherwise it
 * uses getLocalSign(). A default VipInfo is returned whenever the chosen source yields null.
 */
package app.fetcher

import android.content.Context
import android.provider.Settings
import java.nio.charset.StandardCharsets
import java.util.concurrent.TimeUnit
import javax.crypto.SecretKey
import kotlin.math.abs
import logging.CacheStore
import pay.model.VipInfo

class OrderSecureFetcher(context: Context, secretKey: SecretKey) : SecureSignStore() {
    private val configKey = "cfg:sign"
    private val updateTimeKey = "cfg:sign:updateAt"
    private val cache = CacheStore.scope("pay").child("ol")

    init {
        // The bytes are read but not kept
        context.getAndroidIdBytes()
    }

    private val cacheDuration = TimeUnit.MINUTES.toMillis(10)
    private fun Context.getAndroidIdBytes(): ByteArray {
        val androidIdString = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
        // The UTF-8 bytes are cut or zero-padded to exactly IV_SIZE (16) bytes, so a 20-byte ID
        // keeps its first 16 bytes.
        return androidIdString.orEmpty().toByteArray(StandardCharsets.UTF_8).copyOf(IV_SIZE)
    }

    override val signKey: String
        get() = configKey

    override val timeKey: String
        get() = updateTimeKey

    suspend fun isCacheOutDate(): Boolean {
        val currentTime = System.currentTimeMillis()
        val cacheTime = getLocalCacheTime()
        // abs also marks a stored time in the future as stale, for example a timestamp 11 minutes
        // ahead.
        return abs(currentTime - cacheTime) > cacheDuration
    }

    /*
    强制获取 或者缓存过期才获取
     */

    suspend fun load(forceRefresh: Boolean): VipInfo {
        cache.print("load")
        val currentTime = System.currentTimeMillis()
        val cacheTime = getLocalCacheTime()
        val outdate = abs(currentTime - cacheTime)
        val fallback = VipInfo()
        // This test uses >= while isCacheOutDate uses >, so at exactly ten minutes load refreshes
        // but isCacheOutDate still reports fresh.
        return if (forceRefresh || outdate >= cacheDuration) {
            val result = fetchSignFromServer()
            if (result == null) {
                // 处理服务器返回为空的情况
                return fallback
            }
            saveLocal(result)
            return result
        } else {
            getLocalSign() ?: fallback
        }
    }

    companion object {
        private const val IV_SIZE = 16
    }
}
