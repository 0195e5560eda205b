/*
 * Starts an Alipay or WeChat Pay payment for a charge id. Each call fetches an order from the API
 * on the IO dispatcher and reports a failed or thrown request to the listener on the main thread.
 * Otherwise it shows a toast and hands the order payload to the matching executor with the stored
 * activity. The activity comes from withActivity, which must run before either pay method, and
 * setSandbox changes the Alipay SDK environment that aliPay reads.
 */
package app.pay

import alipay.PaymentExecutor
import android.app.Activity
import android.widget.Toast
import pay.listener.PayCallbackListener
import com.alipay.sdk.app.EnvUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import api.ApiClientHolder
import api.PayConfig
import pay.model.AliPayOrder
import wechat.WeChatPayExecutor
import java.lang.ref.WeakReference

class NPay {
    /**
     * Held weakly so the shared instance does not keep an activity alive; being lateinit, reading
     * it before withActivity has run throws.
     */
    private lateinit var refActivity: WeakReference<Activity>
    /**
     * The holder object creates one shared instance lazily, on the first getInstance call.
     */
    private object SingletonHolder {
        val shared = NPay();
    }
    companion object{
        fun getInstance(): NPay = SingletonHolder.shared
    }
    fun aliPay(chargeId: String, listener: PayCallbackListener) {
        CoroutineScope(Dispatchers.IO).launch {
            // The value sent to the server follows the SDK environment, so setSandbox must be
            // called before aliPay to change it.
            val env = if (EnvUtils.geEnv() == EnvUtils.EnvEnum.ONLINE) "2" else "1"
            val params = PayConfig.buildAliQuery(chargeId, env)
            // Any exception from the request becomes null, so network errors and unsuccessful
            // replies take the same failure path.
            val ret = try {
                ApiClientHolder.getApi().aliOrder(params)
            } catch (e: Exception) {
                null
            }
            // Comparing with true covers both a null ret and isSuccess returning false.
            if (ret?.isSuccess() != true) {
                withContext(Dispatchers.Main) {
                    listener.onResult(0, "网络异常,无支付数据")
                }
            } else {
                withContext(Dispatchers.Main) {
                    Toast.makeText(refActivity.get(), "正在调起支付宝", Toast.LENGTH_SHORT).show()
                }
                // If the activity has been collected by this point, no payment is launched and the
                // listener is not called.
                refActivity.get()?.let {
                    PaymentExecutor.instance().withActivity(it)
                            .pay(ret.payload() as AliPayOrder, listener)
                }
            }
        }
    }

    fun wxPay(chargeId: String, listener: PayCallbackListener) {
        CoroutineScope(Dispatchers.IO).launch {
            val params = PayConfig.buildWxQuery(chargeId)
            val ret = try {
                ApiClientHolder.getApi().wxOrder(params)
            } catch (e: Exception) {
                null
            }
            if (ret?.isSuccess() != true) {
                withContext(Dispatchers.Main) {
                    listener.onResult(0, "网络异常,无支付数据")
                }
            } else {
                withContext(Dispatchers.Main) {
                    Toast.makeText(refActivity.get(), "正在调起微信支付", Toast.LENGTH_SHORT).show()
                }
                refActivity.get()?.let {
                    WeChatPayExecutor.instance().withActivity(it).pay(ret.payload()?.params()!!, listener)
                }
            }
        }
    }

    fun setSandbox(isSandbox: Boolean) {
        EnvUtils.setEnv(if (isSandbox) EnvUtils.EnvEnum.SANDBOX else EnvUtils.EnvEnum.ONLINE)
    }

    /**
     * Returns this instance so calls chain, as in getInstance().withActivity(a).wxPay(id, l).
     */
    fun withActivity(activity: Activity) = apply {
        refActivity = WeakReference(activity)
    }
}
