/*
 * Assembles the keys the pay requests send, reading the app id and the uuid afresh on every call.
 */
package api

import com.mc.gates.ad_api.AppContext
import teltenex.TeltenexCtl

/** What the pay requests send: the app id, the user's uuid and the order queries. */
object PayConfig {
    fun apiKey(): String = AppContext.instance.getConfig().appId

    fun requestKey(): String = TeltenexCtl.getUuid()

    /** [env] is "2" for Alipay's online environment, "1" for its sandbox. */
    fun buildAliQuery(chargeId: String, env: String): Map<String, String> =
        buildWxQuery(chargeId) + ("env" to env)

    fun buildWxQuery(chargeId: String): Map<String, String> =
        mapOf("appId" to apiKey(), "uuid" to requestKey(), "chargeId" to chargeId)
}
