/*
 * Checks that the pay models take every field of a pay-API JSON reply through Gson and keep it
 * across a Parcel write and read. roundTrip writes a value into a pooled Parcel and rebuilds it
 * with the creator passed in, which here is each class's companion object. The Robolectric runner
 * supplies a working Parcel on the JVM.
 */
package pay.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PayModelsTest {
    private fun <T : Parcelable> roundTrip(value: T, creator: Parcelable.Creator<T>): T {
        val parcel = Parcel.obtain()
        value.writeToParcel(parcel, 0)
        // Writing leaves the position after the data. Without the rewind, the creator would start
        // reading there and not find the fields.
        parcel.setDataPosition(0)
        return creator.createFromParcel(parcel).also { parcel.recycle() }
    }

    @Test
    fun modelsParseFromThePayApiAndSurviveAParcel() {
        val json = """{"code":0,"msg":"ok","data":[{"payPageId":"p1","detainDescr":"stay","chargeIds":[
            {"chargeId":"c1","goodName":"Month","price":"9.9","payMethod":["wechat","alipay"],"cheapDecr":"-10%"}]}]}"""
        val conf = roundTrip(Gson().fromJson(json, ResponseWrap::class.java), ResponseWrap)
        val page = conf.data!!.single()
        val item = page.chargeIds!!.single()
        assertEquals(listOf<Any?>(0, "ok", "p1", "stay", "c1", "Month", "9.9", listOf("wechat", "alipay"), "-10%"),
            listOf(conf.code, conf.msg, page.payPageId, page.detainDescr, item.chargeId, item.goodName, item.price, item.payMethod, item.cheapDecr))

        val vip = roundTrip(Gson().fromJson("""{"asuId":"a1","isVip":"1","expiresDateMs":1700000000000}""", VipInfo::class.java), VipInfo)
        assertEquals(listOf<Any?>("a1", "1", 1700000000000L, true), listOf(vip.asuId, vip.isVip, vip.expiresDateMs, vip.isVipActive()))
        // The empty case: a default VipInfo must keep a null expiry and count as inactive.
        val none = roundTrip(VipInfo(), VipInfo)
        assertEquals(listOf<Any?>(null, false, false), listOf(none.expiresDateMs, none.isVipActive(), ResponseWrap().hasData()))
    }
}
