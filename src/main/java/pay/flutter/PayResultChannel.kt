/*
 * Sends payment results to the Flutter side. dispatchResponse chooses a sender by the message's
 * runtime type. Each sender flattens the message into maps and invokes a named method on
 * PayPlugin's shared channel. When no shared channel is available, the call is skipped and the
 * result is dropped. Any message type that the when does not list is ignored.
 */
package pay.flutter

import app.plugin.PayPlugin
import org.json.JSONObject
import pay.message.AliPayResponse
import pay.message.ConfigMessage
import pay.message.InventoryPayResponse
import pay.message.PayConfResponse
import pay.message.PayMessage
import pay.message.PaySuccessMessage

internal object PayResultChannel {
    /**
     * Returns the object itself, so callers can write PayResultChannel.instance.
     */
    val instance: PayResultChannel get() = this

    fun dispatchResponse(response: PayMessage) {
        // The branches are tested in order and the first matching type wins. Any other PayMessage
        // falls through without being sent.
        when (response) {
            is PayConfResponse -> sendPayConfResponse(response)
            is PaySuccessMessage -> sendWxPayResponse(response)
            is AliPayResponse -> sendAliPayResponse(response)
            is ConfigMessage -> sendPayedStatusResponse(response)
            is InventoryPayResponse -> sendInventoryPayResponse(response)
        }
    }

    private fun sendPayConfResponse(response: PayConfResponse) {
        // Each page becomes a map; a null chargeIds stays null rather than becoming an empty list.
        val dataList = response.pages.map { page ->
            mapOf(
                "payPageId" to page.payPageId,
                "payPageMethod" to page.payPageMethod,
                "closePosition" to page.closePosition,
                "closeOpacity" to page.closeOpacity,
                "closeAutoClick" to page.closeAutoClick,
                "closeDescr" to page.closeDescr,
                "detainOn" to page.detainOn,
                "detainRightOn" to page.detainRightOn,
                "detainAutoClick" to page.detainAutoClick,
                "detainDescr" to page.detainDescr,
                "chargeIds" to (page.chargeIds?.map { charge ->
                    mapOf(
                        "chargeId" to charge.chargeId,
                        "goodName" to charge.goodName,
                        "price" to charge.price,
                        "priceStr" to charge.priceStr,
                        "cycle" to charge.cycle,
                        "isCheap" to charge.isCheap,
                        "payMethod" to charge.payMethod,
                        "cheapDecr" to charge.cheapDecr,
                    )
                })
            )
        }
        
        // The page list is nested under "data", so the Flutter side reads it at data.data.
        val jsonObject = mapOf(
            "data" to dataList
        )
        
        JSONObject(jsonObject).toString()
        
        val map = mapOf(
            "code" to response.code,
            "msg" to response.msg,
            "data" to jsonObject
        )
        
        PayPlugin.getSharedChannel()?.invokeMethod(
            "onPayConfResponse", map
        )
    }

    private fun sendInventoryPayResponse(response: InventoryPayResponse) {
        val map = mapOf(
            "code" to response.code,
            "productID" to response.productId,
            "errStr" to response.errStr
        )
        PayPlugin.getSharedChannel()?.invokeMethod("onInventoryPayResponse", map)
    }

    private fun sendWxPayResponse(response: PaySuccessMessage) {
        val map = mapOf(
            "code" to response.code,
            "productID" to response.productId,
            "errStr" to response.errStr,
            "payType" to 1,
        )
        PayPlugin.getSharedChannel()?.invokeMethod("onWxPayResponse", map)
    }

    private fun sendAliPayResponse(response: AliPayResponse) {
        val map = mapOf(
            "code" to response.code,
            "productID" to response.productId,
            "errStr" to response.errStr,
            "payType" to 1,
        )
        PayPlugin.getSharedChannel()?.invokeMethod("onAliPayResponse", map)
    }

    private fun sendPayedStatusResponse(response: ConfigMessage) {
        // When vipInfo is null, all three keys are still sent, each with a null value.
        val vipInfo = response.vipInfo
        val data = mapOf(
            "asuId" to vipInfo?.asuId,
            "isVip" to vipInfo?.isVip,
            "expiresDateMs" to vipInfo?.expiresDateMs,
        )

        JSONObject(data).toString()

        // The vip fields travel as a nested map under "data", next to code and errStr.
        val map = mapOf(
            "code" to response.code,
            "errStr" to response.errStr,
            "data" to data
        )

        PayPlugin.getSharedChannel()?.invokeMethod("onPayedStatusResponse", map)
    }
}
