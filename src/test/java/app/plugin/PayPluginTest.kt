/*
 * Drives the Flutter pay plugin the way Dart would, by calling the npayflu method channel on a
 * real MainActivity's engine and capturing every call sent back to Dart through
 * DartExecutor.dartListener. PayServer answers the pay API paths the plugin requests and records
 * them in paths, so the tests can check which requests were made. Setup sets the listener before
 * building the activity. Teardown destroys the activity and resets the listener, the paid flags on
 * WXAPIFactory and PayTask, the uuid and the server, so each test starts unpaid and without a
 * uuid.
 */
package app.plugin

import com.alipay.sdk.app.EnvUtils
import com.alipay.sdk.app.PayTask
import com.ixletro.wxpay.WXPayEntryActivity
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.welletec.faceplus.MainActivity
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import pay.PayServer
import pay.waitFor
import teltenex.TeltenexCtl

@RunWith(RobolectricTestRunner::class)
class PayPluginTest {
    private lateinit var api: PayServer
    private lateinit var app: ActivityController<MainActivity>
    /**
     * Copy-on-write because replies to Dart may be added from other threads while the test reads
     * the list.
     */
    private val toDart = CopyOnWriteArrayList<String>()

    @Before
    fun start() {
        api = PayServer("payApiHost")
        // Set before the activity is built, so calls to Dart made during plugin setup are captured
        // as well.
        DartExecutor.dartListener = DartExecutor.DartListener { _, method, args -> toDart.add("$method $args") }
        app = Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    @After
    fun stop() {
        app.pause().stop().destroy()
        DartExecutor.dartListener = null
        WXAPIFactory.setAnswerPaidForTest(false)
        PayTask.setAnswerPaidForTest(false)
        TeltenexCtl.setUuid("")
        api.close()
    }

    private fun dart(method: String, args: Map<String, Any>? = null): String {
        // Stays none if the plugin replies later, because only a result delivered before
        // callFromDart returns is seen here.
        var answer = "none"
        app.get().flutterEngine.dartExecutor.callFromDart("npayflu", method, args, object : MethodChannel.Result {
            override fun success(result: Any?) { answer = "success $result" }
            override fun error(code: String, msg: String?, details: Any?) { answer = "error $code" }
            override fun notImplemented() { answer = "notImplemented" }
        })
        return answer
    }

    /**
     * Polls until some call to Dart starts with the prefix, and returns whether one arrived in
     * time.
     */
    private fun sent(prefix: String) = waitFor { toDart.any { it.startsWith(prefix) } }

    @Test
    fun dartDrivesThePlugin() {
        api.answers["/pay/config"] = """{"code":0,"msg":"ok","data":[{"payPageId":"page-1"}]}"""
        api.answers["/pay/vip"] = """{"code":0,"data":{"asuId":"a-1","isVip":"1","expiresDateMs":7}}"""
        api.answers["/pay/wechat/order"] = """{"code":1,"msg":"no order"}"""
        // The uuid has to be attached before initialize, because the vip request sends it as the
        // uuid query parameter.
        TeltenexCtl.setUuid("u-1")
        TeltenexCtl.attachUuid()

        assertEquals("success true", dart("initialize", mapOf("isDebug" to true)))
        // isDebug true switches the payment environment to SANDBOX.
        assertEquals(EnvUtils.EnvEnum.SANDBOX, EnvUtils.geEnv())
        dart("createPayConfListen")
        dart("createPayedListen")
        assertTrue(sent("onPayConfResponse {code=0, msg=ok, data={data=[{payPageId=page-1"))
        assertTrue(sent("onPayedStatusResponse {code=0, errStr=null, data={asuId=a-1, isVip=1, expiresDateMs=7}}"))

        // requestConfig / requestPayedStatus force a fetch; a disposed listener hears nothing more.
        waitFor(500) { false }
        val before = api.paths.size
        // Kept so a later check can see configLiveData replaced by a new object after the forced
        // fetch.
        val held = pay.PayManager.configLiveData.value
        toDart.clear()
        dart("disposePayConfListen")
        dart("requestConfig")
        dart("requestPayedStatus")
        assertTrue(sent("onPayedStatusResponse"))
        assertTrue(waitFor { api.paths.size == before + 2 })
        // Sorted because the two fetches can finish in either order.
        assertEquals(listOf("/pay/config?appId=10086", "/pay/vip?uuid=u-1"), api.paths.drop(before).sorted())
        assertTrue(waitFor { pay.PayManager.configLiveData.value !== held })
        // The config listener was disposed, so the new config reaches no Dart callback.
        assertTrue(toDart.none { it.startsWith("onPayConfResponse") })
        dart("disposePayedListen")

        // "wechat" asks the pay API for a WeChat order; its failure reaches Dart as onWxPayResponse.
        toDart.clear()
        dart("pay", mapOf("chargeId" to "vip_month", "payMethod" to "wechat"))
        assertTrue(sent("onWxPayResponse {code=0, productID=vip_month, errStr=网络异常,无支付数据"))
        assertTrue(api.paths.last().startsWith("/pay/wechat/order"))

        // A method the plugin does not handle gets notImplemented.
        assertEquals("notImplemented", dart("refund"))
    }

    @Test
    fun billingStandInsAnswerUnpaidUnlessTheTestSaysPaid() {
        api.answers["/pay/wechat/order"] = """{"code":0,"data":{"appid":"wx1","prepayid":"pp1","sign":"s"}}"""
        api.answers["/pay/alipay/order"] = """{"code":0,"data":{"orderInfo":"app_id=1&sign=s"}}"""
        dart("initialize", mapOf("isDebug" to false))

        // WeChat answers unpaid by starting the app's WXPayEntryActivity, which hands it to Dart.
        dart("pay", mapOf("chargeId" to "vip_week", "payMethod" to "wechat"))
        val shadowApp = shadowOf(RuntimeEnvironment.getApplication())
        var back: android.content.Intent? = null
        // The started activity is saved inside the polled condition because reading
        // nextStartedActivity removes it.
        assertTrue(waitFor { shadowApp.nextStartedActivity?.also { back = it } != null })
        assertEquals("com.welletec.faceplus.wxapi.WXPayEntryActivity", back!!.component!!.className)
        // Building the entry activity from the captured intent is what runs it and passes the
        // result to Dart.
        val entry = Robolectric.buildActivity(WXPayEntryActivity::class.java, back).create()
        assertTrue(sent("onWxPayResponse {code=-1, productID=vip_week, errStr=WeChat is not installed"))
        // The entry activity finishes itself after passing the result on.
        assertTrue(entry.get().isFinishing)

        // Only the test's own call makes Alipay answer paid.
        PayTask.setAnswerPaidForTest(true)
        dart("pay", mapOf("chargeId" to "vip_year", "payMethod" to "alipay"))
        assertTrue(sent("onAliPayResponse {code=0, productID=vip_year, errStr=null"))
        // The last recorded path shows the alipay order was fetched for this payment.
        assertTrue(api.paths.last().startsWith("/pay/alipay/order"))
    }
}
