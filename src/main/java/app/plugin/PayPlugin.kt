/*
 * Connects a Flutter method channel named "npayflu" to the native payment layer. Dart calls are
 * routed by method name to initialization, WeChat or Alipay payment, forced refresh requests, and
 * adding or removing LiveData observers. Payment outcomes and observed config and order updates
 * are wrapped in message objects and sent through PayResultChannel.instance. The activity stored
 * in onAttachedToActivity is needed by initialize, pay and the observe methods. The appContext
 * from onAttachedToEngine is needed by initialize. Both attachments must come first, or the
 * non-null assertions throw.
 */
package app.plugin

import android.app.Activity
import android.content.Context
import android.util.Log
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Observer
import io.flutter.embedding.android.FlutterFragmentActivity
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import pay.PayManager
import pay.flutter.PayResultChannel
import pay.message.AliPayResponse
import pay.message.ConfigMessage
import pay.message.PayConfResponse
import pay.message.PayMessage
import pay.message.PaySuccessMessage
import pay.model.ResponseWrap
import pay.model.VipInfo
import teltenex.TeltenexCtl
import app.pay.NPay
import pay.listener.PayCallbackListener

class PayPlugin : FlutterPlugin, MethodCallHandler, ActivityAware {
  private var channel: MethodChannel? = null
  private var activity: Activity? = null
  private var appContext: Context? = null
  /**
   * Each pay call replaces this with a new listener, so it always refers to the most recent
   * payment.
   */
  private var payCallback: PayCallbackListener? = null

  override fun onAttachedToEngine(flutterPluginBinding: FlutterPluginBinding) {
    channel = MethodChannel(flutterPluginBinding.binaryMessenger, "npayflu")
    channel?.setMethodCallHandler(this)
    appContext = flutterPluginBinding.applicationContext
  }

  override fun onDetachedFromEngine(binding: FlutterPluginBinding) {
    channel?.setMethodCallHandler(null)
  }

  override fun onMethodCall(call: MethodCall, result: Result) {
    // The companion's channel is refreshed on every incoming call, so getSharedChannel() returns
    // null until Dart has made at least one call.
    sharedChannel = channel

    // Only initialize and unknown methods answer the Result. The other branches never call it, and
    // their outcomes arrive later through PayResultChannel.
    when (call.method) {
      "initialize" -> initialize(call, result)
      "pay" -> pay(call, result)
      "createPayedListen" -> observePayed()
      "createPayConfListen" -> observePayConf()
      "requestConfig" -> requestConfig()
      "requestPayedStatus" -> requestPayedStatus()
      "disposePayedListen" -> removePayedListener()
      "disposePayConfListen" -> removePayConfListener()
      else -> result.notImplemented()
    }
  }

  private fun observePayConf() {
    // Casting the activity makes it the LifecycleOwner, so configuration updates are delivered
    // only while that activity is at least started.
    PayManager.configLiveData.observe(activity!! as FlutterFragmentActivity, configObserver)
  }

  private fun observePayed() {
    PayManager.orderLiveData.observe(activity!! as FlutterFragmentActivity, orderObserver)
  }

  private fun currentActivity(): FragmentActivity {
    return activity!! as FragmentActivity
  }

  //初始化
  private fun initialize(call: MethodCall, result: Result) {
    // The value is compared with true, so a missing, null or non-boolean argument gives false.
    val isDebug = call.argument<Any>("isDebug") == true

    PayManager.init(appContext!!)
    NPay.getInstance().withActivity(currentActivity()).setSandbox(isDebug)
    result.success(true)
  }

  private fun pay(call: MethodCall, result: Result) {
    val id = call.argument<String>("chargeId")
    val payName = call.argument<String>("payMethod")
    // A null payMethod, or one containing "wechat", selects WeChat. For example, "alipay" selects
    // Alipay, and no argument selects WeChat.
    val wechat = payName == null || payName.contains("wechat")
    payCallback = PayCallback(wechat, id)

    // If the activity is not a FragmentActivity, no payment starts and the callback never fires. A
    // missing chargeId throws at the id assertion.
    if (activity is FragmentActivity) {
      if (wechat) {
        NPay.getInstance().withActivity(currentActivity()).wxPay(id!!, payCallback!!)
      } else {
        NPay.getInstance().withActivity(currentActivity()).aliPay(id!!, payCallback!!)
      }
    }
  }

  /**
   * Each payment creates one message object: a PaySuccessMessage with payType 0 for WeChat, or an
   * AliPayResponse with payType 1 otherwise. Each callback updates and dispatches that same
   * instance.
   */
  private class PayCallback(wechat: Boolean, officialOrderId: String?) : PayCallbackListener {
    private val payResult: PayMessage = if (wechat) PaySuccessMessage(officialOrderId = officialOrderId, payType = 0) else AliPayResponse(officialOrderId = officialOrderId, payType = 1)

    /**
     * The message is dispatched with its initial code and message unchanged.
     */
    override fun onDone() {
      PayResultChannel.instance.dispatchResponse(payResult)
    }

    override fun onCancel() {
      payResult.message = "onPayCancel"
      PayResultChannel.instance.dispatchResponse(payResult)
    }

    /**
     * The code and text from the payment layer are copied onto the message before it is forwarded.
     */
    override fun onFailed(code: Int, msg: String?) {
      payResult.code = code
      payResult.message = msg
      PayResultChannel.instance.dispatchResponse(payResult)
    }

  }

  private fun removePayedListener() {
    PayManager.orderLiveData.removeObserver(orderObserver)
  }

  private fun removePayConfListener() {
    PayManager.configLiveData.removeObserver(configObserver)
  }


  //主动请求支付Config
  private fun requestConfig() {
    // No request is made while the uuid is empty; isForceUpdate forces a fresh fetch.
    if (TeltenexCtl.getUuid().isNotEmpty()) PayManager.requestUpdateConfig(isForceUpdate = true)
  }

  //主动请求订单状态
  private fun requestPayedStatus() {
    // This uses the same uuid guard as requestConfig, so nothing is requested while the uuid is
    // empty.
    if (TeltenexCtl.getUuid().isNotEmpty()) PayManager.requestOrderInfo(isForceUpdate = true)
  }

  override fun onAttachedToActivity(binding: ActivityPluginBinding) {
    // The activity is set only here. The detach hooks only log, so the last attached activity
    // stays referenced.
    activity = binding.activity
  }

  override fun onDetachedFromActivity() {
    Log.d("NpayfluPlugin", "onDetachedFromActivity: ")
  }

  override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
    Log.d("NpayfluPlugin", "onReattachedToActivityForConfigChanges: ")
  }

  override fun onDetachedFromActivityForConfigChanges() {
    Log.d("NpayfluPlugin", "onDetachedFromActivityForConfigChanges: ")
  }

  /**
   * Missing data is replaced with an empty list, so PayConfResponse never receives null.
   */
  private val configObserver = Observer<ResponseWrap> {
    val response = PayConfResponse(it.code, it.msg, it.data ?: ArrayList())
    PayResultChannel.instance.dispatchResponse(response)
  }

  /**
   * Each VipInfo emission is wrapped in a ConfigMessage and forwarded unchanged.
   */
  private val orderObserver = Observer<VipInfo> {
    val response = ConfigMessage(vipInfo = it)
    PayResultChannel.instance.dispatchResponse(response)
  }

  companion object {

    private var sharedChannel: MethodChannel? = null

    /**
     * This returns the channel set by the most recent onMethodCall across all plugin instances,
     * because the field lives in the companion.
     */
    fun getSharedChannel(): MethodChannel? {
      return sharedChannel
    }
  }
}
