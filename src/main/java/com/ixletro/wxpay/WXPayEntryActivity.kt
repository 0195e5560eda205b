/*
 * Receives WeChat's result intents, hands them to the pay executor's API for parsing, and closes
 * itself after each callback. Each handleIntent call feeds the intent back to onReq or onResp on
 * this activity. onResp forwards pay results to the executor, and both callbacks then finish the
 * activity.
 */
package com.ixletro.wxpay

import android.content.Intent
import android.os.Bundle
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import wechat.WeChatPayExecutor

class WXPayEntryActivity : AppCompatActivity(), IWXAPIEventHandler {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        WeChatPayExecutor.getInstance().attach(this).getApi()?.handleIntent(intent, this)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so getIntent returns this newest one rather than the one the
        // activity was created with.
        setIntent(intent)

        WeChatPayExecutor.getInstance().attach(this).getApi()?.handleIntent(intent, this)
    }

    override fun onReq(req: BaseReq) {
        finish()
    }

    override fun onResp(baseResp: BaseResp) {
        Log.d("pay-wechat", "resp code = " + baseResp.errCode + " msg =" + baseResp.errStr)
        if (baseResp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            val errStr = baseResp.errStr
            if (errStr != null) {
                Log.e("weiXinPay", "errStr=$errStr")
            }
            WeChatPayExecutor.getInstance().attach(this).onResult(baseResp.errCode, baseResp.errStr)
        }
        finish()
    }
}
