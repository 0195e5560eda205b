/*
 * Defines the payment result messages sent toward Dart. Each is a PayMessage carrying a code and
 * an optional message, plus its own payload.
 */
package pay.message

import pay.model.PayPage
import pay.model.VipInfo

/** A native result on its way to Dart (see PayResultChannel). */
abstract class PayMessage(var code: Int = 0, var message: String? = null) {
    /**
     * Read-through: it returns the current message, so assigning message also changes errStr.
     */
    val errStr: String? get() = message
}

/** Outcome of a WeChat payment for the Dart chargeId. */
class PaySuccessMessage(officialOrderId: String?, val payType: Int) : PayMessage() {
    /**
     * The constructor's officialOrderId is stored under the name productId, as in AliPayResponse.
     */
    val productId: String? = officialOrderId
}

/** Outcome of an Alipay payment for the Dart chargeId. */
class AliPayResponse(officialOrderId: String?, val payType: Int) : PayMessage() {
    val productId: String? = officialOrderId
}

/** The pay config: its pages. */
class PayConfResponse(code: Int, val msg: String, val pages: List<PayPage>) : PayMessage(code, msg)

/** The VIP / order state. */
class ConfigMessage(val vipInfo: VipInfo?) : PayMessage()

/** Outcome of an inventory (consumable) purchase. */
class InventoryPayResponse(val productId: String?) : PayMessage()
