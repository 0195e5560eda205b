/*
 * Talks to the pay API with one OkHttp client and one Gson. The public calls build either a GET
 * with one query parameter or a form POST. call() runs the request on the IO dispatcher and turns
 * a 2xx body into the requested type. Most answers are read through the ApiResponse envelope;
 * fetchConfig's is read as ResponseWrap.
 */
package api

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import pay.model.AliPayOrder
import pay.model.ResponseWrap
import pay.model.VipInfo
import pay.model.WxPayResponse
import settings.Settings

/** The pay API client; its base URL is the "payApiHost" setting. */
class ApiClientHolder private constructor() {
    /**
     * One client serves every request, so connections are pooled between them.
     */
    private val client = OkHttpClient()
    private val gson = Gson()

    /** The pay config (paywall pages) for the app [key]. */
    suspend fun fetchConfig(key: String): ResponseWrap? =
        get("pay/config", "appId", key, ResponseWrap::class.java)

    /** The VIP state of the user [key]. */
    suspend fun fetchSign(key: String): ApiResponse<VipInfo>? =
        get("pay/vip", "uuid", key, envelope(VipInfo::class.java))

    suspend fun aliOrder(query: Map<String, String>): ApiResponse<AliPayOrder>? =
        post("pay/alipay/order", query, envelope(AliPayOrder::class.java))

    suspend fun wxOrder(query: Map<String, String>): ApiResponse<WxPayResponse>? =
        post("pay/wechat/order", query, envelope(WxPayResponse::class.java))

    /**
     * Builds the type ApiResponse<cls> so gson fills data with the right class: VipInfo gives
     * ApiResponse<VipInfo>.
     */
    private fun envelope(cls: Class<*>): Type = TypeToken.getParameterized(ApiResponse::class.java, cls).type

    /**
     * Read each time a URL is built, so a changed setting applies to the next call. Trailing
     * slashes are dropped, so "h/" and "h" both give "h/pay/vip".
     */
    private fun url(path: String) = Settings.get().value("payApiHost").trimEnd('/') + "/" + path

    private suspend fun <T> get(path: String, name: String, value: String, type: Type): T? =
        call(Request.Builder().url(url(path).toHttpUrl().newBuilder().addQueryParameter(name, value).build()).build(), type)

    private suspend fun <T> post(path: String, form: Map<String, String>, type: Type): T? {
        // Each map entry becomes one form field; an empty map gives an empty form body.
        val body = FormBody.Builder().apply { form.forEach { (k, v) -> add(k, v) } }.build()
        return call(Request.Builder().url(url(path)).post(body).build(), type)
    }

    /** Null for a non-2xx answer; I/O and parse errors are thrown to the caller. */
    private suspend fun <T> call(request: Request, type: Type): T? = withContext(Dispatchers.IO) {
        // use closes the response whether the body was read or not.
        client.newCall(request).execute().use {
            if (it.isSuccessful) gson.fromJson<T>(it.body!!.string(), type) else null
        }
    }

    companion object {
        /**
         * instance, instance() and getApi() all return the same lazily created client.
         */
        val instance: ApiClientHolder by lazy { ApiClientHolder() }

        fun instance() = instance

        fun getApi() = instance
    }
}
