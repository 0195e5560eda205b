/*
 * Parses the server's WeChat order with Gson and converts it into the SDK's PayReq.
 */
package pay.model

import com.google.gson.annotations.SerializedName
import com.tencent.mm.opensdk.modelpay.PayReq

/** The server's WeChat order: the fields of a WeChat pay request. */
class WxPayResponse {
    @SerializedName("appid") var appId: String? = null
    @SerializedName("partnerid") var partnerId: String? = null
    @SerializedName("prepayid") var prepayId: String? = null
    /**
     * The JSON key package is a reserved word in Java, so the field is named packageValue,
     * matching PayReq.
     */
    @SerializedName("package") var packageValue: String? = null
    @SerializedName("noncestr") var nonceStr: String? = null
    @SerializedName("timestamp") var timeStamp: String? = null
    @SerializedName("sign") var sign: String? = null

    /**
     * Each call builds a new PayReq and copies the seven fields one to one, nulls included.
     */
    fun params(): PayReq = PayReq().also {
        it.appId = appId
        it.partnerId = partnerId
        it.prepayId = prepayId
        it.packageValue = packageValue
        it.nonceStr = nonceStr
        it.timeStamp = timeStamp
        it.sign = sign
    }
}
