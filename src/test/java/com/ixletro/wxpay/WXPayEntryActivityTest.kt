package com.ixletro.wxpay

import android.os.Looper
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelpay.PayReq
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
    @Test
    fun wechatAnswer() {
        val outcome = mutableListOf<String>()
        val req = PayReq().apply { appId = "wx1"; prepayId = "p1" }
        WeChatPayExecutor.getInstance().attach(Robolectric.buildActivity(MainActivity::class.java).setup().get())
            .pay(req, object : PayCallbackListener {
                override fun onDone() { outcome += "done" }
                override fun onCancel() { outcome += "cancel" }
                override fun onFailed(code: Int, msg: String?) { outcome += "failed $code $msg" }
            })
        val back = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity // WeChat's answer
        assertEquals("com.welletec.faceplus.wxapi.WXPayEntryActivity", back.component!!.className)
        val entry = Robolectric.buildActivity(WXPayEntryActivity::class.java, back).create().get()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("failed -1 WeChat is not installed"), outcome)
        assertTrue(entry.isFinishing)
        val other = Robolectric.buildActivity(WXPayEntryActivity::class.java).create().get()
        other.onReq(object : BaseReq() { override fun getType() = 0 })
        assertTrue(other.isFinishing)
    }
}
