/*
 * One shared executor. Set an activity with withActivity, then call pay for each order; the
 * activity stays set for later payments.
 */
package alipay

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.alipay.sdk.app.PayTask
import java.lang.ref.WeakReference
import pay.listener.PayCallbackListener
import pay.model.AliPayOrder

/** Runs an Alipay payment through PayTask. */
class PaymentExecutor private constructor() {
    /**
     * Held weakly so the executor does not keep a finished activity alive.
     */
    private var activity: WeakReference<Activity>? = null

    fun withActivity(activity: Activity) = apply { this.activity = WeakReference(activity) }

    /**
     * Blocks on PayTask.payV2, so it runs on the caller's background thread. The resultStatus goes to
     * listener.onResult on the main thread.
     */
    fun pay(order: AliPayOrder, listener: PayCallbackListener) {
        // Null when no activity was set or the activity has been collected.
        val result = activity?.get()?.let { PayTask(it).payV2(order.orderInfo, true) }
        // A missing or non-numeric resultStatus becomes -1.
        val status = result?.get("resultStatus")?.toIntOrNull() ?: -1
        // Without an activity, the listener gets status -1 and the memo "no activity".
        val memo = result?.get("memo") ?: "no activity"
        Handler(Looper.getMainLooper()).post { listener.onResult(status, memo) }
    }

    companion object {
        private val shared by lazy { PaymentExecutor() }

        fun instance() = shared
    }
}
