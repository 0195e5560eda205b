/*
 * Tests how WXPayEntryActivity handles WeChat's answer to a payment started through
 * WeChatPayExecutor. pay() starts a payment from a MainActivity and returns the intent the SDK
 * sends back to the entry activity. deliver() creates the entry activity with that intent and runs
 * the main looper so the pending listener is called. outcome records those calls in order across
 * all payments of one test.
 */
package com.ixletro.wxpay

import android.content.Intent
import android.os.Looper
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.welletec.faceplus.MainActivity
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import pay.listener.PayCallbackListener
import sdk.core.FreshProcessRunner
import wechat.WeChatPayExecutor

@RunWith(FreshProcessRunner::class)
class WXPayEntryActivityTest {
    private val outcome = mutableListOf<String>()

    /** Starts a WeChat payment and returns WeChat's answer, the intent to the entry activity. */
    private fun pay(): Intent {
        val req = PayReq().apply { appId = "wx1"; prepayId = "p1" }
        WeChatPayExecutor.getInstance().attach(Robolectric.buildActivity(MainActivity::class.java).setup().get())
            .pay(req, object : PayCallbackListener {
                override fun onDone() { outcome += "done" }
                override fun onCancel() { outcome += "cancel" }
                override fun onFailed(code: Int, msg: String?) { outcome += "failed $code $msg" }
            })
        // The answer comes back as an activity start recorded on the shadow application;
        // nextStartedActivity takes it from that queue.
        return shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
    }

    private fun deliver(intent: Intent) = Robolectric.buildActivity(WXPayEntryActivity::class.java, intent).create().get()
        .also { shadowOf(Looper.getMainLooper()).idle() }

    @Test
    fun wechatAnswer() {
        val back = pay()
        // The answer targets the entry activity in the app's wxapi package.
        assertEquals("com.welletec.faceplus.wxapi.WXPayEntryActivity", back.component!!.className)
        // Delivering the answer finishes the entry activity and passes the SDK's not-installed
        // failure to the listener.
        assertTrue(deliver(back).isFinishing)
        assertEquals(listOf("failed -1 WeChat is not installed"), outcome)
        val other = Robolectric.buildActivity(WXPayEntryActivity::class.java).create().get()
        // A request from WeChat, not an answer, also only finishes the activity.
        other.onReq(object : BaseReq() { override fun getType() = 0 })
        assertTrue(other.isFinishing)
    }

    /** Rule: only a request made while the test's own switch holds is answered paid, and only once. */
    @Test
    fun paidOnlyForRequestMadeWhilePaidSwitchHolds() {
        val unpaid = pay()
        WXAPIFactory.setAnswerPaidForTest(true)
        // An intent from elsewhere, whatever its extras say, answers the pending payment unpaid.
        deliver(Intent(unpaid).putExtra("wx_stand_in_token", "forged").putExtra("wx_stand_in_err_code", 0))
        val paid = pay()
        WXAPIFactory.setAnswerPaidForTest(false)
        // The payment made while the switch held is answered once with done.
        deliver(paid)
        pay()
        // A second delivery of the paid intent answers the new pending payment with the failure,
        // giving the list failed, done, failed.
        deliver(paid) // replayed
        assertEquals(listOf("failed -1 WeChat is not installed", "done", "failed -1 WeChat is not installed"), outcome)
    }
}
