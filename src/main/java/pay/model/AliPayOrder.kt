/*
 * Holds the Alipay order string that Gson parses, empty until it is set.
 */
package pay.model

import com.google.gson.annotations.SerializedName

/** The server's Alipay order: the signed order string that PayTask.payV2 takes. */
class AliPayOrder {
    @SerializedName("orderInfo")
    var orderInfo: String = ""
}
