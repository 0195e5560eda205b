/*
 * Carries the device identifiers that Gson serializes into the attribution request; callers fill
 * it through the setters before it is sent.
 */
package model

import com.google.gson.annotations.SerializedName

/** The device ids sent to the attribution server to get a uuid. */
class AscribeRequest {
    /**
     * Every field starts as an empty string, so an id never set is still sent as an empty value
     * rather than left out.
     */
    @SerializedName("appId") private var appId = ""
    @SerializedName("imei") private var imei = ""
    @SerializedName("androidId") private var androidId = ""
    @SerializedName("oaid") private var oaid = ""
    @SerializedName("model") private var model = ""

    fun setAppId(value: String) { appId = value }
    fun setImei(value: String) { imei = value }
    fun setAndroidId(value: String) { androidId = value }
    fun setOaid(value: String) { oaid = value }
    fun setModel(value: String) { model = value }
}
