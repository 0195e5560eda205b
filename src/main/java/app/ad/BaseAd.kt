/*
 * Runs the load and show lifecycle shared by concrete ads. load keeps the load callback, marks the
 * ad as loading and passes the ad code to the subclass's doLoad. open keeps the open callback and
 * calls doShow only when isReady is true. Subclasses report progress through onAdLoaded,
 * onLoadFailed, onShowing and onShowFailed. Each of these updates the state and the AdTimeline
 * before notifying the stored callback. fillReport turns the recorded timing and ad info into a
 * report map, and destroy drops both callbacks.
 */
package app.ad

import com.mc.gates.ad_api.AppContext
import container.AdContainer
import admodel.AdInfo
import admodel.AdMeta
import admodel.AdState
import java.util.concurrent.atomic.AtomicBoolean
import logging.Logger
import api.Ad
import api.AdStateSource
import api.OpenCallback
import androidx.collection.ArrayMap
import logging.LogHub
import config.AdConfig

abstract class BaseAd(adInfo: AdInfo) : Ad, AdStateSource, OpenCallback {

    companion object

    @get:JvmName("timeline")
    private val timing = AdTimeline()

    /**
     * Set by load and open and cleared by destroy. Events that arrive before those calls or after
     * destroy are dropped by the safe calls.
     */
    private var loadCallback: AdStateSource? = null
    private var openCallback: OpenCallback? = null

    /**
     * Changed only through setState, so onStateChanged sees every transition.
     */
    private var state = AdState.INITIALIZED

    /**
     * ad instance id
     */
    private var aid = ""

    private val loaded = AtomicBoolean(false)
    /**
     * Merged into the report after every built-in key, so an extra with the same key overwrites
     * that entry.
     */
    private val extras = ArrayMap<String, String>()

    var startTime = 0L
        private set

    open val info = adInfo

    /**
     * 广告自定义的状态码
     */
    private var status = 0

    /**
     * 手动展示广告
     */
    private var manualOpen = false

    open fun getState(): AdState = state

    /**
     * The callback is stored before onLoadStart so that it receives the loading event. An empty
     * code ends the call with onLoadFailed(-1) and false, and doLoad is not called.
     */
    override fun load(adConfig: AdConfig?, loadCallback: AdStateSource): Boolean {
        this.loadCallback = loadCallback
        onLoadStart()
        val code = getCode()
        if (code.isEmpty()) {
            onLoadFailed(-1, "code[$code] is empty")
            return false
        }
        return doLoad(code, adConfig)
    }

    abstract fun doLoad(code: String, adConfig: AdConfig?): Boolean

    /**
     * The field is assigned before the hook runs, so onStateChanged overrides see the new value
     * from getState.
     */
    protected fun setState(value: AdState) {
        state = value
        onStateChanged(value)
    }

    protected open fun onStateChanged(value: AdState) {}

    override fun putExtra(key: String, value: String) {
        extras[key] = value
    }

    override fun getCode(): String {
        return info.code()
    }

    override fun getStrategyInfo(): Pair<String, String> {
        return info.strategyName() to info.strategyType()
    }

    override fun getExpectedEcpm(): Int {
        return info.expectedEcpm()
    }

    override fun getRawType(): String {
        return info.rawType()
    }

    override fun getSourceName(): String {
        return info.sourceName()
    }

    /**
     * Returns the bidding flag from info, which toString prints as "bid".
     */
    override fun isAvailable(): Boolean {
        return info.isBidding()
    }

    /**
     * Unless the open is manual, onShowing runs before the readiness check. A not-ready ad
     * therefore moves to SHOWING and then to SHOW_FAIL. For manual opens, onShowing is left to the
     * subclass.
     */
    override fun open(
        adMeta: AdMeta,
        adConfig: AdConfig?,
        adContainer: AdContainer,
        openCallback: OpenCallback
    ): Boolean {
        this.openCallback = openCallback
        if (!isManualOpen()) {
            onShowing()
        } else {
            Logger.debug(
                LogHub.AD,
                "AbstractBaseAd",
                "manual open start!!!"
            )
        }

        return if (isReady()) {
            doShow(adMeta, adConfig, adContainer)
        } else {
            onShowFailed(-1, "show error, isReady is false")
            false
        }
    }

    abstract fun doShow(adMeta: AdMeta, adConfig: AdConfig?, adContainer: AdContainer): Boolean

    protected open fun isManualOpen(): Boolean = manualOpen

    open fun getDiscount(): Int {
        return info.discount()
    }

    override fun markClosed() {
        timing.closedAt = timing.currentTime()
    }

    override fun onShowing() {
        setState(AdState.SHOWING)
        timing.showStartedAt = timing.currentTime()
        openCallback?.onShowing()
    }

    override fun onShowFailed(errorCode: Int, errMsg: String) {
        setState(AdState.SHOW_FAIL)
        timing.setShowErrorCode(errorCode)
        timing.setShowErrorMsg(errMsg)
        openCallback?.onShowFailed(errorCode, errMsg)
    }

    /**
     * The timestamp is written before the state change, so an onStateChanged override that sees
     * LOADED can already read loadedAt.
     */
    override fun onAdLoaded(ad: Ad) {
        timing.loadedAt = timing.currentTime()
        setState(AdState.LOADED)
        loaded.set(true)
        loadCallback?.onAdLoaded(ad)
    }

    override fun onLoadStart() {
        timing.loadStartedAt = System.currentTimeMillis()
        setState(AdState.LOADING)
        loadCallback?.onLoadStart()
    }

    /**
     * The failure time is stored in loadedAt, so getLoadDuration also measures the time until a
     * failure.
     */
    override fun onLoadFailed(errorCode: Int, errMsg: String) {
        timing.loadedAt = timing.currentTime()
        timing.loadErrorCode = errorCode
        timing.loadErrorMessage = errMsg
        setState(AdState.LOAD_FAIL)
        loadCallback?.onLoadFailed(errorCode, errMsg)
    }

    /**
     * Only records the time and logs it. The state is unchanged and neither callback is notified.
     */
    override fun onTimeout() {
        timing.timeoutAt = timing.currentTime()
        Logger.debug(
            LogHub.AD,
            "AbstractBaseAd",
            "mark timeout [$this]"
        )
    }

    /**
     * Falls back to the expected eCPM when the real one is not positive, then applies the discount
     * as a percentage with integer division. Example: eCPM 0, expected 205, discount 80 gives
     * 205*80/100 = 164. A non-positive result is returned without the discount.
     */
    override fun getFinalEcpm(): Int {
        var returnEcpm = getEcpm()
        if (returnEcpm <= 0) {
            returnEcpm = getExpectedEcpm()
        }
        val discount = getDiscount()
        return if (returnEcpm > 0 && discount != 100) {
            (returnEcpm * discount / 100)
        } else {
            returnEcpm
        }
    }

    /**
     * The durations are added only when they are positive. Several keys repeat the same value.
     * rit_id_ecpm and impression_order are stored as Int, while the other values are strings.
     * Always returns true.
     */
    override fun fillReport(bundle: MutableMap<String, Any>): Boolean {
        var tempDuration = timing.getLoadDuration()
        if (tempDuration > 0) {
            bundle["ad_load_duration"] = tempDuration.toString()
        }
        tempDuration = timing.getShowDelay()
        if (tempDuration > 0) {
            bundle["ad_show_duration"] = tempDuration.toString()
        }
        bundle["adsource_type"] = info.rawType()
        bundle["ecpm"] = getFinalEcpm().toString()
        bundle["strategy_name"] = info.strategyName()
        bundle["strategyType"] = info.strategyType()
        bundle["ad_type"] = info.strategyType()
        bundle["open_type"] = info.rawType()
        bundle["ad_pos"] = info.position()
        bundle["ad_sid"] = info.slotId()
        bundle["ad_status"] = (if (status == 0) state.statusCode() else status).toString()
        bundle["gates__sid"] = info.requestId()
        bundle["gates__aid"] = getAid()
        bundle["space_id"] = info.position()
        bundle["space_id_name"] = info.position()
        bundle["space_id_type"] = info.rawType()
        bundle["request_id"] = info.requestId()
        bundle["config_result"] = ""
        bundle["rit_request_id"] = getAid()
        bundle["ad_type"] = info.strategyType()
        bundle["rit_id"] = info.slotId()
        bundle["source_name"] = info.sourceName()
        bundle["rit_id_ecpm"] = getFinalEcpm()
        bundle["request_type"] = ""
        bundle["impression_order"] = timing.resultCode
        if (extras.isNotEmpty()) {
            bundle.putAll(extras)
        }
        return true
    }

    override fun getAid(): String {
        return aid
    }

    open fun setAid(aid: String) {
        this.aid = aid
    }

    /**
     * Uses three formats. Without an aid, only the source and pricing are shown. With an aid,
     * strategy details are added, and the discounted price is included only when the discount is
     * not 100.
     */
    override fun toString(): String {
        return if (getAid().isNotEmpty()) {
            if (getDiscount() != 100) {
                "[(aid:${getAid()}, stg:${info.strategyName()}, type:${info.rawType()}), ${getSourceName()}, ${info.code()}, bid:${isAvailable()}, ecpm:${getEcpm()}, e-ecpm:${getExpectedEcpm()}, discount:[${getDiscount()}:${getFinalEcpm()}]]"
            } else {
                "[(aid:${getAid()}, stg:${info.strategyName()}, type:${info.rawType()}), ${getSourceName()}, ${info.code()}, bid:${isAvailable()}, ecpm:${getEcpm()}, e-ecpm:${getExpectedEcpm()}]"
            }
        } else {
            "[${getSourceName()}, ${info.code()}, bid:${isAvailable()}, ecpm:${getEcpm()}, e-ecpm:${getExpectedEcpm()}]"
        }
    }

    /**
     * Clears the callbacks so that any later lifecycle events reach no listener.
     */
    override fun destroy() {
        if (AppContext.getInstance().isDebug()) {
            Logger.debug(
                LogHub.AD,
                "AbstractBaseAd",
                "on destroy [$this]"
            )
        }
        loadCallback = null
        openCallback = null
    }

    fun getTiming(): AdTimeline = timing
}
