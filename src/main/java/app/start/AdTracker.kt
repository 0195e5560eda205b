/*
 * Merges ad and app events with cached base parameters, the current user group and install
 * counters, then hands them to EventSink. trackEvent is the common path: it builds base parameters
 * lazily on first use, then layers the caller's map, the scope, the home-show count and install
 * stats on top. onAdStateChanged turns one ad state into a generic ad_<name> event through
 * trackAdEvent and, for shown, clicked and closed, also into an AdEventReporter report.
 * HomeEventListener, registered only when its gate is open, counts selected events in preferences.
 * On certain first occurrences it switches the stored user group and marks AdCoroutines ready if a
 * config is current. reportDnwxState sends a separate state event through DnwxSender when the Sdk
 * is enabled.
 */
package app.start

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import app.time.FirstDayChecker
import app.time.OpenTimeManager
import com.mc.gates.ad_turbo.core.AdCoroutines
import com.mc.gates.ad_turbo.core.AdLoader
import com.mc.gates.ad_api.AdConfigManager
import admodel.AdData
import admodel.AdInfo
import admodel.AdMeta
import admodel.AdState
import admodel.NativeAd
import storage.PrefsStore
import api.Ad
import util.ParamBuilder
import parameters.ParamMap
import counter.CounterManager
import sync.Gate
import events.DnwxSender
import events.EventListener
import events.EventSink
import events.Params
import events.Sdk

object AdTracker {
    /**
     * Base parameters, cached after the first initBaseParams; an empty map means they have not
     * been built yet.
     */
    private var _params: Map<String, String> = emptyMap()

    private val _homeListener = HomeEventListener()

    /**
     * A missing loader config gives an empty ad_cfg_md5. The map is assigned to _params only once
     * it is fully filled.
     */
    private fun initBaseParams() {
        val map = ParamMap<String, String>()
        val s = AdCoroutines.settings
        val appId = s.appId
        map["app_id"] = appId
        map["appid"] = appId  // alias
        map["pid"] = s.pid
        map["buy_act"] = s.buyAct
        map["buy_id"] = s.buyId

        val conf = AdLoader.getConfig()
        val md5 = conf?.md5() ?: ""
        map["ad_cfg_md5"] = md5

        map["gates__v"] = "v2"
        map["gates__vc"] = "1.0.24.20230112_1"
        _params = map
    }

    /**
     * Holds a daily activity counter kept in the gates:ugroup storage, read for active_times_all
     * and active_times_today.
     */
    object UgroupHolder {
        private val _ipuApp = DailyCounter("ipu:app", UgroupHolder.ugroupStorage)

        private val ugroupStorage
            get() = PrefsStore.instance.storage("gates:ugroup")
        val ipuApp get() = _ipuApp
    }

    /**
     * is_first_day is true when no first-active time is recorded (time 0); otherwise
     * FirstDayChecker decides. is_first_install is set to true on every event.
     */
    private fun addInstallStats(map: ParamMap<String, Any>) {
        val stats = CounterManager.instance.getStats(true)
        val activeTime = OpenTimeManager.getInstance().getFirstActiveAt()?.localTime ?: 0L
        val isFirstDay = if (activeTime > 0L) {
            FirstDayChecker.instance.check(activeTime).result
        } else {
            true
        }
        map["is_first_install"] = true
        map["is_first_day"] = isFirstDay
        map["active_times_all"] = UgroupHolder.ipuApp.totalCount
        map["active_times_today"] = UgroupHolder.ipuApp.todayCount
        map["ad_show_times_all"] = stats.adShowTimesAll
        map["video_ad_show_times_all"] = stats.videoAdShowTimesAll
        map["ad_show_times_today"] = stats.adShowTimesToday
        map["video_ad_show_times_today"] = stats.videoAdShowTimesToday

    }

    private fun ugroup(): String {
        return CounterManager.instance.getCurrentUgroup()
    }

    /**
     * The event name depends only on key: key "click" gives "ad_click" whatever the ad's type is.
     */
    fun buildEvKey(ad: Any, key: String): String {
        // 依次读取广告的标识字段，结果不参与事件名
        when (ad) {
            is Map<*, *> -> ad["strategyType"]?.toString()
            is Ad -> ad.sourceInfo().name()
            is AdInfo -> ad.discount()
            is NativeAd -> ad.detail()
            is AdMeta -> ad.trace().record()
        }
        return "ad_$key"
    }

    /**
     * Builds a new map holding the code, the message and the extra message; putErrorParams below
     * writes only the first two.
     */
    fun buildErrorParams(code: Int, msg: String, msgExt: String): ParamMap<String, String> {
        return ParamBuilder.build(
            "gates_err_code" to code.toString(),
            "gates_err_msg" to msg,
            "gates_err_msg_ext1" to msgExt,
        )
    }

    /**
     * 向已有的 map 添加通用错误参数
     */
    fun putErrorParams(code: Int, msg: String, mutableMap: MutableMap<String, Any>) {
        mutableMap["gates_err_code"] = code.toString()
        mutableMap["gates_err_msg"] = msg
    }

    /**
     * A value that is not AdData gives an empty mutable map.
     */
    fun buildAdParams(ad: Any): MutableMap<String, Any> {
        val map = ParamMap<String, Any>()
        if (ad is AdData) {
            ad.fillReport(map)
        }
        return map
    }

    /**
     * STARTED, CREATED and INITIALIZED all map to "pause", and a null owner gives "none".
     */
    fun getLifecycleState(lifecycleOwner: LifecycleOwner?): String {
        if (lifecycleOwner != null) {
            return when (lifecycleOwner.lifecycle.currentState) {
                Lifecycle.State.RESUMED -> "resume"
                Lifecycle.State.DESTROYED -> "destroy"
                else -> "pause"
            }
        } else {
            return "none"
        }
    }

    /**
     * Counts selected events in preferences under keys of the form "ev:c:<name>".
     */
    private class HomeEventListener : EventListener {
        val flag = Gate()
        private val _prefs = PrefsStore.instance
        private val _names = HashMap<String, String>()

        init {
            // Only these four names get a cache key; handleHomeEvent returns early for any other
            // event. "phase" is counted but has no branch below.
            for (name in listOf<String>("app_home_show", "phase", "home", "is_open_app")) {
                val cacheKey = "ev:c:$name"
                _names.put(name, cacheKey)
            }
        }


        /**
         * 跟踪不同阶段首次出现的事件
         */
        private fun handleHomeEvent(event: String, args: Map<String, Any>) {
            val k = _names[event]
            if (k.isNullOrEmpty()) return
            // The count is incremented before the switch, so it equals 1 on an event's first
            // occurrence.
            val count = _prefs.getInt(k, 0) + 1
            _prefs.putInt(k, count)

            var changed = false

            when (event) {
                "app_home_show" -> {
                    if (count == 1) {
                        changed = true
                        UgroupStore.setUgroup("1066B_B")
                    }
                }

                "home" -> {
                    // The popup counter is separate from the event count; only the first popup
                    // shown sets group 1066C_C and flags a change.
                    if (args["first_popup"] == "show") {
                        setFirstPopupCount(firstPopupCount + 1)
                        if (firstPopupCount == 1) {
                            changed = true
                            UgroupStore.setUgroup("1066C_C")
                        }
                    }
                }

                "is_open_app" -> {
                    // After the increment count is at least 1, so every is_open_app sets the
                    // group. lastRefresh going from 0 to 1 flags a change only the first time.
                    if (count >= 1) {
                        UgroupStore.setUgroup("1066C_C")
                        if (lastRefresh == 0) {
                            setLastRefresh(lastRefresh + 1)
                            changed = true
                        }
                    }
                }
            }
            // Readiness is set only when a first occurrence happened and the config manager has a
            // current config.
            if (changed) {
                if (AdConfigManager.instance.get().current() != null) {
                    AdCoroutines.setReady(true)
                }
            }
        }

        override fun onEvent(
            event: String,
            eventScope: String,
            eventType: String,
            map: Map<String, Any>
        ) {
            handleHomeEvent(event, map)
        }

        val firstPopupCount: Int
            get() = _prefs.getInt("ev:c:home:first_popup", 0)

        fun setFirstPopupCount(n: Int) {
            _prefs.putInt("ev:c:home:first_popup", n)
        }

        /**
         * Reads the same key that handleHomeEvent increments for app_home_show; trackEvent sends
         * it as gates__home_seq.
         */
        val homeShowCount: Int
            get() = _prefs.getInt("ev:c:app_home_show", 0)

        val lastRefresh: Int
            get() = _prefs.getInt("ev:last_refresh", 0)

        fun setLastRefresh(n: Int) {
            _prefs.putInt("ev:last_refresh", n)
        }
    }

    // 注册监听器
    fun registerListeners() {
        // The home listener is registered only when its gate is open, but the app id and pid are
        // written to the global Params in either case.
        if (_homeListener.flag.isOpen()) {
            Sdk.instance.get().register(_homeListener)
        }
        val s = AdCoroutines.settings
        val pars = Params.instance.get()
        val appId = s.appId
        pars.set("app_id", appId)
        pars.set("appid", appId)
        pars.set("pid", s.pid)
    }

    fun trackEvent(ev: String, eventScope: String, map: Map<String, Any>) {
        // Builds base parameters on the first event; the build runs under this object's lock.
        if (_params.isEmpty()) {
            synchronized(this) { initBaseParams() }
        }
        // The capacity covers both maps plus about a dozen keys added below.
        val allParams = ParamMap<String, Any>(map.size + _params.size + 12)
        allParams.putAll(_params)
        allParams.put("ad_ugroup", ugroup())
        // Order matters: the caller's map overrides base keys and ad_ugroup, while event_scope,
        // gates__home_seq and the install stats overwrite any caller keys of the same name.
        allParams.putAll(map)
        allParams.put("event_scope", eventScope)
        allParams.put("gates__home_seq", _homeListener.homeShowCount.toString())
        // Any scope other than "ad" is sent with category "state".
        val cat = if (eventScope == "ad") "ad" else "state"
        addInstallStats(allParams)
        EventSink.instance.track2(ev, eventScope, cat, allParams)

        allParams.clear()
    }

    fun onAdStateChanged(ad: AdData, adState: AdState, m: AdMeta?, map: Map<String, Any>) {
        // Only these four states produce a generic event. CLOSED gets only reportClose, and
        // SHOWING and ONPAID get only the generic event.
        val name: String? = when (adState) {
            AdState.CLICKED -> "click"
            AdState.SHOWN -> "showed"
            AdState.SHOWING -> "show"
            AdState.ONPAID->"pay"
            else -> null
        }

        // A missing meta or position gives "", so the reporters leave out the position keys.
        val pos = m?.position() ?: ""
        if (name != null) {
            trackAdEvent(ad, name, pos, map)
        }

        when (adState) {
            AdState.SHOWN -> {
                // The cast to Ad throws if the AdData is not also an Ad.
                AdEventReporter.reportImpression(ad as Ad, pos)
            }

            AdState.CLICKED -> {
                AdEventReporter.reportClick(ad as Ad, pos)
            }

            AdState.CLOSED -> {
                AdEventReporter.reportClose(ad as Ad, pos)
            }

            else -> {}
        }
    }

    /**
     * 统计各类广告事件
     */
    fun trackAdEvent(
        ad: AdData,
        evKey: String,
        showPositionName: String = "",
        map: Map<String, Any> = emptyMap()
    ) {
        // The caller's map is applied again after ad_pos, so a caller-supplied ad_pos overrides
        // showPositionName.
        val ev = buildEvKey(ad, evKey)
        val adParams = buildAdParams(ad)
        if (map.isNotEmpty()) {
            adParams.putAll(map)
        }
        if (showPositionName.isNotEmpty()) {
            adParams.put("ad_pos", showPositionName)
        }
        if (map.isNotEmpty()) {
            adParams.putAll(map)
        }
        trackEvent(ev, "ad", adParams)
    }

    /**
     * 上报 dnwx 广告状态事件
     */
    fun reportDnwxState(adInfo: AdData, adState: AdState) {
        // Nothing is sent while the Sdk is disabled.
        if (!Sdk.instance.get().isEnabled()) {
            return
        }

        val ev: String? = when (adState) {
            AdState.LOADING -> "dnwx_load_ad"
            AdState.LOADED -> "dnwx_loaded_ad"
            AdState.LOAD_FAIL -> "dnwx_load_fail"
            AdState.SHOWING -> "dnwx_self_ad"
            AdState.SHOWN -> "dnwx_ad"
            AdState.CLICKED -> "dnwx_clicked_ad"
            else -> null
        }
        // States without a dnwx event name, such as CLOSED, are not sent.
        if (ev == null || ev.isEmpty()) {
            return
        }
        val map = ParamMap<String, Any>()
        adInfo.fillReport(map)
        // ecpm defaults to "-1" when fillReport did not supply it.
        if (!map.containsKey("ecpm")) {
            map.put("ecpm", "-1")
        }
        // ad_status carries the state's numeric code as a string.
        map.put("ad_status", adState.code().toString())
        val dst = HashMap<String, String>(map.size)
        val out = EventSink.instance.mergeProps(map, dst)
        // The cast throws if mergeProps returns a map that is not a HashMap.
        DnwxSender.instance.send(ev, out as HashMap<String, String>)

        map.clear()
    }
}
