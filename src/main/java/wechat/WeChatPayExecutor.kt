/*
 * One lazily created shared executor keeps a weak reference to the activity, the last IWXAPI and
 * the one pending listener. pay stores the listener and then sends the request; if no activity is
 * alive or sending fails, it posts a -1 result to the main thread. onResult hands a result to the
 * pending listener once and then clears it.
 */
package wechat

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import java.lang.ref.WeakReference
import pay.listener.PayCallbackListener

/**
 * Runs a WeChat payment. WeChat answers through the app's WXPayEntryActivity, which hands the
 * errCode back to onResult.
 */
class WeChatPayExecutor private constructor() {
    /**
     * Weak, so the shared executor does not keep a finished activity alive.
     */
    private var activity: WeakReference<Activity>? = null
    private var api: IWXAPI? = null
    private var listener: PayCallbackListener? = null

    fun withActivity(activity: Activity) = apply { this.activity = WeakReference(activity) }

    fun attach(activity: Activity) = withActivity(activity)

    fun getApi(): IWXAPI? = api

    fun pay(req: PayReq, listener: PayCallbackListener) {
        // Stored before any failure path, so the posted -1 reaches this listener.
        this.listener = listener
        val act = activity?.get() ?: run { post(-1, "no activity"); return }
        val wx = WXAPIFactory.createWXAPI(act, req.appId).also { api = it }
        // A false return from either registerApp or sendReq fails the payment with -1.
        if (!wx.registerApp(req.appId) || !wx.sendReq(req)) post(-1, "WeChat request not sent")
    }

    /**
     * Posting defers the failure, so pay returns before the listener hears it.
     */
    private fun post(code: Int, msg: String?) = Handler(Looper.getMainLooper()).post { onResult(code, msg) }

    /** WeChat's errCode: 0 paid, -2 cancelled, else failed. Answers the pending listener once. */
    fun onResult(code: Int, msg: String?) {
        // A result with no pending listener is dropped, such as a late answer after a -1 was
        // already reported.
        val pending = listener ?: return
        listener = null
        when (code) {
            0 -> pending.onDone()
            -2 -> pending.onCancel()
            else -> pending.onFailed(code, msg)
        }
    }

    companion object {
        private val shared by lazy { WeChatPayExecutor() }

        /**
         * instance and getInstance return the same object.
         */
        fun instance() = shared

        fun getInstance() = shared
    }
}
