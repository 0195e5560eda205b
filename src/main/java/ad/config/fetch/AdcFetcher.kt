/*
 * Loads the ad configuration text as a string, choosing among a bundled asset, a signed network
 * request and a local default asset. load lets only one caller run at a time and defers to the
 * parent class. loadFromServer runs on the IO dispatcher and takes the first non-empty result from
 * the sources in turn. fetchFromServer gathers device and source fields into a RequestParams,
 * signs them and sends them Base64-encoded as one query parameter.
 */
package ad.config.fetch

import android.os.Build
import com.mc.gates.ad_turbo.core.AppRuntime
import com.mc.gates.ad_api.AdConfigManager
import com.mc.gates.ad_api.AppContext
import okio.ByteString.Companion.encodeUtf8
import okio.buffer
import okio.source
import ad.config.AdcResult
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import util.RequestSigner
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request

class AdcFetcher : OLAdcFetcher() {

    /**
     * One lock for this instance, held by every load call for its whole run.
     */
    private val mutex = Mutex()

    private fun String?.or(def: String) = valueOrDefault(def)

    /**
     * A second caller suspends here until the first finishes, so two loads never run in parallel
     * on one fetcher.
     */
    override suspend fun load(force: Boolean): AdcResult {
        mutex.withLock {
            return super.load(force)
        }
    }

    override suspend fun loadFromServer(): String {
        return withContext(Dispatchers.IO) {
            // bundled asset first, then the server, then the local default asset
            readBundledXml().takeIf { !it.isNullOrEmpty() }
                ?: fetchFromServer().takeIf { it.isNotEmpty() }
                ?: readLocalDefault()
        }
    }

    /**
     * Returns an empty string instead of throwing when the signed params are null or empty, the
     * response is not successful, or the call throws. loadFromServer then falls through to the
     * local default.
     */
    private fun fetchFromServer(): String {
        val params = RequestParams().apply {
            val debug = AppContext.config().debug()
            val source = AppContext.config().source()
            val deviceInfo = AppRuntime.deviceInfo()
            setDebug(if (debug) "1" else "0")
            setPid(source.pid().or(deviceInfo.pid()))
            setAppid(source.appid().or(deviceInfo.appid()))
            setBrand(Build.BRAND.or("unknown"))
            setLsn(source.lsn().or(deviceInfo.lsn()))
            setImei(source.imei().or(deviceInfo.imei()))
            setOaid(source.oaid.or(deviceInfo.oaid))
            setChaId(source.chaId().or(deviceInfo.chaId()))
            setBuyId(source.buyId().or("default"))
            setBuyAct(source.buyAct())
            setOs(source.os())
            setOsVersion(source.osVersion())
            val usid = source.sid()
            // The raw sid is sent when the converter is absent or its apply returns null; with no
            // converter and sid "s1", "s1" is sent.
            setSid(AdConfigManager.getInstance().usidConverter()
                ?.apply(usid)
                ?: usid)
            // The source's value wins unless it is null or empty; then the config flag is sent as
            // "1" or "0".
            setIsNewUser(
                source.isNewUser().takeUnless { it.isNullOrEmpty() } ?: newUserMark()
            )
        }

        val json = RequestSigner.sign(params)
        if (json.isNullOrEmpty()) {
            logger.wtf("wtf! req params?")
            return ""
        }

        // The signed JSON's UTF-8 bytes are Base64-encoded; addQueryParameter percent-encodes the
        // result as needed for the query.
        val value = json.encodeUtf8().base64()
        val url = buildUrl(AppContext.config().host()).toHttpUrl()
            .newBuilder()
            .addQueryParameter("value", value)
            .build()
        val request = Request.Builder()
            .get()
            .url(url)
            .build()

        return try {
            val body = client.newCall(request).execute().let { response ->
                if (!response.isSuccessful) {
                    // The body is closed on an unsuccessful response so the connection is released
                    // before returning null.
                    response.body?.close()
                    return@let null
                }

                response.body!!.use { it.source().readUtf8() }
            }

            body.orEmpty()
        } catch (ex: Throwable) {
            logger.error("request error", ex)
            ""
        }
    }

    /**
     * Yields null if open returns null and an empty string on an exception; loadFromServer rejects
     * both and moves on to the server.
     */
    private fun readBundledXml(): String? {
        return try {
            AppRuntime.context
                .assets
                .open("getXmlByAdconfig.json")
                ?.use { it.source().buffer().readUtf8() }
        } catch (e: Exception) {
            ""
        }
    }

    /**
     * Returns an empty string when no file name is configured or when reading or merging throws. A
     * non-empty override is passed to AdConfigMerger.merge together with the raw asset text.
     */
    private fun readLocalDefault(): String {
        val localDefaultFile = AppContext.config().localDefaultFile()
        if (localDefaultFile.isNullOrEmpty()) {
            return ""
        }

        return try {
            logger.debug("with local default [${localDefaultFile}]")
            val override = AppContext.config().localOverride()
            val raw = AppRuntime.context
                .assets
                .open(localDefaultFile)
                .use { it.source().buffer().readUtf8() }
            if (override.isNullOrEmpty()) {
                raw
            } else {
                AdConfigMerger.merge(raw, override, override)
            }
        } catch (e: Throwable) {
            ""
        }
    }

    private fun newUserMark(): String {
        val mark = if (AppContext.config().isNewUser()) "1" else "0"
        logger.info("new user mark: $mark")
        return mark
    }

    private fun buildUrl(host: String): String {
        return "https://${host}/v13/extend"
    }
}
