/*
 * Obtains a device uuid from an attribution service, stores it, and publishes it to analytics and
 * to a state flow that other code can wait on. attachUuid reuses the uuid kept in the "gates:udid"
 * key-value store. On first run it gathers device ids, calls applyUuid, persists the uuid, source
 * data and platform, and sets the analytics user profile. buildReport later parses the stored
 * source data lazily into the cached config, which fills the report fields. teltenexIdState starts
 * as Unit and holds the uuid string once known, and getTeltenexIdSuccessOnceFlow turns that into a
 * single emission.
 */
package teltenex

import analytics.sensors.SensorsTracker
import event.EventTracker
import com.mc.gates.ad_api.AppContext
import com.mc.gates.ad_api.AppContext as GatesRuntime
import logging.CacheStore
import logging.Logger
import kotlinx.coroutines.Dispatchers
import holder.ApplicationHolder as AppGlobals
import util.NetworkUtil
import util.RequestSigner
import model.AscribeData
import model.AscribeRequest
import api.AscribeApi
import net.FlowHelper
import storage.KvStoreManager
import settings.Settings
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import android.os.Build
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.filterNot
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.launch

object TeltenexCtl {

    /**
     * Backing store for the uuid, source_data and source_plat keys; each getter below returns an
     * empty string when its key is absent.
     */
    private val prefs = KvStoreManager.getInstance().open("gates:udid")

    /**
     * Holds Unit until a uuid is known, then the uuid string; typed Any so both values fit in one
     * flow.
     */
    private val teltenexIdState = MutableStateFlow<Any>(Unit)
    /**
     * Cache of parsed attribution data for buildReport; it starts empty and is filled only from
     * stored source_data, never by attachUuid, whose local config shadows this field.
     */
    private var config = AscribeData.empty()

    fun getHost(): String {
        return Settings.get().value("attributionHost")
    }

    /**
     * Returns at once. On the reuse path the state flow is set synchronously; on the first-run
     * path it is set later on an IO coroutine, and only if the service returns a non-empty uuid.
     */
    fun attachUuid() {
        val uuid = getUuid()
        if (!uuid.isNullOrEmpty()) {
            getLogger().info("attach", "reuse uuid [$uuid]")
            SensorsTracker.getInstance().bindUuid(uuid)
            teltenexIdState.value = uuid
        } else {
            GatesRuntime.getInstance().getAppScope().launch(Dispatchers.IO) {
                // Query the device ids up front
                GatesRuntime.getInstance().getImei()
                GatesRuntime.getInstance().getAndroidId()
                // Waits for the first OAID value; a failing flow is logged and ends empty, so
                // firstOrNull gives null and the request carries an empty OAID.
                val oaid = GatesRuntime.getInstance()
                    .getOaidFlow()
                    .catch { e -> CacheStore.log("res", "response error", e) }
                    .firstOrNull()
                val request = AscribeRequest()
                request.setAppId(AppContext.getInstance().getConfig().appId)
                request.setImei(GatesRuntime.getInstance().getImei())
                request.setAndroidId(GatesRuntime.getInstance().getAndroidId())
                request.setOaid(oaid ?: "")
                request.setModel(Build.MODEL)
                getLogger().info("attach", "apply uuid")
                // Errors are only logged: nothing is persisted and the state flow stays Unit, so
                // collectors of the once-flow keep waiting.
                FlowHelper.collectResult(
                    AscribeApi.getService().applyUuid(request), {
                        CacheStore.log("res", "response error", it)
                    }, collect@{
                        // An empty uuid in the response is treated like no answer and leaves all
                        // stored values untouched.
                        if (it.getUuid().isNullOrEmpty()) {
                            return@collect
                        }
                        // Persisting the uuid first means the next attachUuid call takes the reuse
                        // path and skips the network request.
                        setUuid(it.getUuid())
                        // The data is stored as JSON so buildReport can rebuild it later; null
                        // data or a null serialization result stores an empty string.
                        setSourceData(it.getData()?.let {
                            RequestSigner.toJson(it) ?: ""
                        } ?: "")
                        // Only a non-natural result keeps its platform: isNatural false with
                        // platform "x" stores "x", while null data or isNatural true stores
                        // "default".
                        setSourcePlat(if (it.getData()?.isNatural() == false) {
                            it.getData()?.getPlatform() ?: ""
                        } else {
                            "default"
                        })
                        // 绑定 UUID
                        SensorsTracker.getInstance().bindUuid(it.getUuid())
                        getLogger().info("attach", "bind uuid [${it.getUuid()}]")
                        val teltenex = it.getData()
                        // 用户属性
                        val userObject = JSONObject()
                        // 投放属性
                        val config = teltenex ?: AscribeData.empty()

                        // Finds the registered library by this exact name to report its version;
                        // if it is absent, sdk_version becomes an empty string.
                        val lib = EventTracker.getInstance().libs.firstOrNull {
                            it.name == "com.dn.vi.gates.ad:turbo"
                        }
                        // Translates the utility's integer code to a label, e.g. 4 becomes "4g";
                        // any code outside 1 to 6 is "unknown".
                        val networkType = when (NetworkUtil.getNetworkType(AppGlobals.getContext())) {
                            6 -> "wifi"
                            2 -> "2g"
                            3 -> "3g"
                            4 -> "4g"
                            5 -> "5g"
                            1 -> "none"
                            else -> "unknown"
                        }
                        userObject.put("distinct_id", it.getUuid())
                        userObject.put("app_id", AppContext.getInstance().getConfig().appId)
                        userObject.put("apk_channel", AppContext.getInstance().getConfig().channel)

                        userObject.put("user_location", "")
                        userObject.put("ip", it.getData()?.getIp() ?: "")
                        userObject.put("sdk_version", lib?.version ?: "")
                        userObject.put("app_version", "${getAppVersion().second}")
                        userObject.put("os", "Android")
                        userObject.put("os_version", "${Build.VERSION.SDK_INT}")
                        userObject.put("model", Build.MODEL)
                        userObject.put("network_type", networkType)

                        // True only when data is present and isNatural is false; null data counts
                        // as natural, so result is false.
                        val result = !(it.getData()?.isNatural() ?: true)

                        userObject.put("tracking_result", result)
                        // Converts the response type to a numeric code through getSourcePlatCode,
                        // e.g. "imei" gives 3.
                        userObject.put("tracking_type", getSourcePlatCode(it.getType()))
                        userObject.put("imei", GatesRuntime.getInstance().getImei())
                        userObject.put("oaid", GatesRuntime.getInstance().getOaid())
                        userObject.put("androidid", GatesRuntime.getInstance().getAndroidId())
                        userObject.put("mac", "")
                        userObject.put("idfa", "")
                        userObject.put("user_channel_type", it.getData()?.isNatural() ?: true)

                        userObject.put("tracking_longtitude", 0.0)
                        userObject.put("tracking_latitude", 0.0)
                        val calendar = Calendar.getInstance()
                        // Tracking time and date are stamped from the device's current clock only
                        // for non-natural results; natural ones get empty strings.
                        if (result) {
                            userObject.put(
                                "tracking_time",
                                SimpleDateFormat(
                                    "yyyy-MM-dd HH:mm:ss", Locale.getDefault()
                                ).format(java.util.Date(calendar.timeInMillis))
                            )
                            userObject.put(
                                "tracking_date",
                                SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(
                                    java.util.Date(calendar.timeInMillis)
                                )
                            )
                        } else {
                            userObject.put("tracking_time", "")
                            userObject.put("tracking_date", "")
                        }

                        // Both a null and an empty platform fall back to "default".
                        userObject.put(
                            "source_promotion_platform", teltenex?.getPlatform()?.ifEmpty { "default" }
                                ?: "default"
                        )
                        userObject.put("source_promotion_mode_name", "")
                        userObject.put("callback_url", config.getCallbackUrl())
                        userObject.put("callback_param", config.getCallbackParam())
                        userObject.put("source_cid", config.getCid())
                        userObject.put("source_campaignid", config.getCampaignId())
                        userObject.put("source_adid", config.getAdId())
                        userObject.put("source_union_site", config.getUnionSite())
                        userObject.put("source_encrypted_position_id", "")
                        userObject.put("source_csite", config.getCsite())
                        userObject.put("source_ctype", config.getCtype())
                        // 广告主ID
                        userObject.put("source_advertiser_id", config.getAdvertiserId())
                        // 视频ID
                        userObject.put("source_vid", "")
                        // 激活状态
                        userObject.put("activate_state", false)
                        userObject.put("activate_state_callback_time", "")
                        // 深度转化
                        userObject.put("deep_state", false)
                        userObject.put("deep_state_callback_time", "")
                        userObject.put("ret_state", false)
                        // The profile is set before the uuid is published, so once-flow collectors
                        // resume only after this call has been made.
                        SensorsTracker.getInstance().setProfile(userObject)
                        getLogger().info("attach", "bind user property [${it.getUuid()}]")
                        // Publishing here completes getTeltenexIdSuccessOnceFlow for any waiting
                        // collector.
                        getTeltenexIdFlow().value = it.getUuid()

                    }
                )
            }
        }
    }

    /**
     * Unknown or empty types map to 0; matching is case-sensitive, so "OAID" also gives 0.
     */
    fun getSourcePlatCode(type: String): Int {
        return when (type) {
            "oaid" -> 1
            "imei" -> 3
            "android_id" -> 2
            "mac" -> 4
            "ip" -> 6
            else -> {
                0
            }
        }
    }

    /**
     * Lazy load: while config still equals the empty value, each call retries parsing the stored
     * source_data; any parse error is swallowed and the report is built from empty data.
     */
    fun buildReport(): TeltenexReport {
        if (config == AscribeData.empty()) {
            try {
                val dataString = getSourceData()
                if (!dataString.isNullOrEmpty()) {
                    RequestSigner.fromJson(dataString, AscribeData::class.java)?.let {
                        config = it
                    }
                }
            } catch (e: Throwable) {
            }
        }
        // Local copy so every report field reads the same snapshot, even if the field is
        // reassigned meanwhile.
        val config = this.config
        return TeltenexReport().apply {
            dataCampaignId = config.getDataCampaignId()
            dataCallbackUrl = config.getCallbackUrl()
            dataUnionSite = config.getDataUnionSite()
            dataCtype = config.getCtype()
            dataCsite = config.getCsite()
            dataCallbackParam = config.getDataCallbackParam()
            dataAdvertiserId = config.getAdvertiserId()
            dataCid = config.getDataCid()

            phoneBrand = Build.MANUFACTURER
            phoneManufacturer = Build.MANUFACTURER
            phoneModel = Build.MODEL
            osType = "Android"
            osVersion = "${Build.VERSION.SDK_INT}"
            imei = GatesRuntime.getInstance().getImei()
            oaid = GatesRuntime.getInstance().getOaid()
            androidId = GatesRuntime.getInstance().getAndroidId()
            mac = config.getIp()
            gaid = config.getGaid()
            ip = config.getReportIp()
            ua = config.getUa()

            // These stay empty strings until attachUuid has persisted values.
            uuid = TeltenexCtl.getUuid()
            promotionPlatform = TeltenexCtl.getSourcePlat()
            appId = AppContext.getInstance().getConfig().appId
            appName = AppContext.getInstance().getConfig().appName
            apkChannel = AppContext.getInstance().getConfig().channel
        }
    }

    fun getUuid(): String {
        return prefs.getString("uuid", "")
    }

    fun setUuid(value: String) {
        prefs.putString("uuid", value)
    }

    fun getSourceData(): String {
        return prefs.getString("source_data", "")
    }

    fun setSourceData(value: String) {
        prefs.putString("source_data", value)
    }

    fun getSourcePlat(): String {
        return prefs.getString("source_plat", "")
    }

    fun setSourcePlat(value: String) {
        prefs.putString("source_plat", value)
    }

    /**
     * Any failure in the package lookup yields ("", 0), and a missing versionName becomes an empty
     * string.
     */
    fun getAppVersion(): Pair<String, Int> {
        val application = AppGlobals.getApplication()
        return kotlin.runCatching {
            application.packageManager.getPackageInfo(
                application.packageName, 0
            ).let {
                it.versionName.orEmpty() to it.versionCode
            }
        }.getOrNull() ?: ("" to 0)
    }

    /**
     * Returns the mutable state itself, so any caller can overwrite the published value.
     */
    fun getTeltenexIdFlow(): MutableStateFlow<Any> {
        return teltenexIdState
    }

    /**
     * Skips the initial Unit, takes one uuid and completes; because the source is a StateFlow, a
     * collector arriving after publication gets the current uuid at once. The cast assumes only
     * strings are stored besides Unit.
     */
    fun getTeltenexIdSuccessOnceFlow(): Flow<String> {
        return teltenexIdState
            .filterNot { it is Unit }
            .take(1)
            .map { it as String }
    }

    /**
     * Delegates to the runtime's shared logger on every call rather than caching it.
     */
    fun getLogger(): Logger {
        return GatesRuntime.getInstance().getLogger()
    }
}
