/*
 * Loads the ad configuration as JSON text and parses it into an AdcResult. load first checks the
 * stored cache time against a one-hour TTL. It uses the cached text while that is fresh, and
 * otherwise calls loadFromServer. loadFromServer prefers a bundled asset and falls back to an HTTP
 * GET. Fetched text that is not empty is saved with saveLocal. Empty text, a thrown exception or a
 * parse error all make load return AdcResult.empty().
 */
package ad.config.fetch

import com.mc.gates.ad_turbo.core.AdCoroutines
import com.mc.gates.ad_api.AppContext
import ad.config.AdcResult
import app.http.HttpLogger
import logging.CacheStore
import ad.config.AdcFetcher
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.logging.HttpLoggingInterceptor
import okio.buffer
import okio.source
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

open class OLAdcFetcher : CachedDataFetch(),AdcFetcher{
    /**
     * Builds the client with 10-second connect, write and read timeouts, and adds body-level HTTP
     * logging only when the app reports debug mode.
     */
    private object ClientFactory: () -> OkHttpClient{
        override fun invoke(): OkHttpClient {
            return OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS).apply {
                    if (AppContext.getInstance().isDebug()) {
                        addInterceptor(HttpLoggingInterceptor(HttpLogger()).apply {
                            level = HttpLoggingInterceptor.Level.BODY
                        })
                    }
                }
                .build()
        }
    }
    /**
     * 1 hour cache time
     */
    private val cacheTtlMillis = TimeUnit.HOURS.toMillis(1)


    override val cacheKey: String = "cfg:adc"

    override val cacheTimeKey: String = "cfg:adc:updateAt"


    protected val logger = CacheStore.tag("adc").child("ol")

    /**
     * Null and empty are treated alike: both null.valueOrDefault("x") and "".valueOrDefault("x")
     * give "x", while "a" stays "a".
     */
    protected fun String?.valueOrDefault(def: String): String {
        return this?.ifEmpty { null } ?: def
    }

    /**
     * Lazy, so the client is only built on the first HTTP request; when the bundled asset has
     * content, it is never built.
     */
    protected val client by lazy { ClientFactory.invoke() }


    suspend fun isCacheOutdate(): Boolean {
        val current = System.currentTimeMillis()
        val cacheTime = getLocalCacheTime()
        // abs also counts a cache time in the future by its distance: current 1000 and cache
        // 3_601_001 give 3_600_001, which is above the 3_600_000 TTL, so the cache is outdated.
        return abs(current - cacheTime) > cacheTtlMillis
    }

    /**
     * Loads the config from the bundled asset, or requests it over http.
     */
    protected open suspend fun loadFromServer(): String = withContext(Dispatchers.IO) {
        // Any failure to read the asset becomes "", so the code goes on to the HTTP request.
        val assetsXmlStr : String? =
            try{
                AdCoroutines.getContext().assets.open("getXmlByAdconfig.json")?.use { it.source().buffer().readUtf8() }
            }catch(e: Exception){
                ""
            }
        if (!assetsXmlStr.isNullOrEmpty()) {
            logger.info("load from local")
            return@withContext assetsXmlStr
        }

        val isDebug = AppContext.getInstance().isDebug()
        val appIds = AppContext.getInstance().getAppIds()
        val settings = AdCoroutines.settings
        val baseUrl =  "https://cfg.config-host.example/getXmlByAdconfig"
        // Each id parameter takes the app's id and falls back to the settings value when that id
        // is null or empty.
        val url = baseUrl.toHttpUrl()
            .newBuilder()
            .addQueryParameter("debug", if (isDebug) "1" else "0")
            .addQueryParameter("c", "json")
            .addQueryParameter("pid", appIds.pid.valueOrDefault(settings.pid))
            .addQueryParameter("appid", appIds.appId.valueOrDefault(settings.appId))
            .addQueryParameter("cha_id", appIds.channelId.valueOrDefault(settings.channelId))
            .addQueryParameter("buy_id", "default")
            .build()
        val req = Request.Builder()
            .get()
            .url(url)
            .build()
        // A non-success status closes the body and yields "", and any exception is printed and
        // also yields "", so callers only see a failure as empty text.
        try {
            val body = client.newCall(req).execute()
                .also { if (!it.isSuccessful) {
                    it.body?.close()
                    return@withContext ""
                } }.body?:return@withContext ""
            body.use { it.source().readUtf8() } ?: ""
        } catch (e: Exception) {
            e.printStackTrace()
            ""
        }
    }

    override suspend fun load(latest: Boolean): AdcResult {
        logger.info("load")
        val currentMillis = System.currentTimeMillis()
        val cacheMillis = getLocalCacheTime()
        // This check uses >= while isCacheOutdate uses >, so at exactly one hour load refetches.
        val diff = abs(currentMillis - cacheMillis)
        val json = runCatching {
            // An empty string here forces the server path below; latest=true skips the cache
            // whatever its age.
            var xml: String? = if (latest || diff >= cacheTtlMillis) {
                ""
            } else {
                loadFromCache()
            }
            if (xml.isNullOrEmpty()) {
                logger.debug("cache empty, force: $latest")
                xml = loadFromServer()
                // Only text that is not empty is saved, so a failed fetch does not overwrite the
                // cache here.
                if (xml.isNotEmpty()) {
                    saveLocal(xml)
                }
            }
            return@runCatching xml
        }.onFailure {
            logger.error("get a wrong adc", it)
            return AdcResult.empty()
        }.getOrNull() ?: ""
        logger.info("success")
        if (json.isEmpty()) {
            logger.warn("json is empty")
            return AdcResult.empty()
        }
        return try {
            val result = withContext(Dispatchers.Default) {
                    AdCoroutines.env.component.gson.fromJson(json, AdcResult::class.java)
            }
            // A bad code or success flag is only logged; the parsed result is still returned.
            if (result.getCode() != 200||!result.isSuccess()) {
                logger.warn("invalid adc")
            }
            result
        } catch (e: Exception) {
            logger.error("parse adc error", e)
            AdcResult.empty()
        }
    }
}
