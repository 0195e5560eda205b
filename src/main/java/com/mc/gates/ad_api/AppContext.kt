/*
 * One shared instance gathers what the ad core needs from the app: a single main-thread scope,
 * settings reads, and device ids that fall back to empty strings. It also keeps install and start
 * flags as StateFlows. attachCore records the core and sets the installed flag, and
 * markInitialized, called from AdCoroutines.start, sets the start flag; each flow emits true once
 * its flag is set. The enabled state combines the attached core with a stored switch, and
 * listeners hear it after every setEnabled and attachCore.
 */
package com.mc.gates.ad_api

import android.os.Build
import android.provider.Settings.Secure
import android.text.format.DateUtils
import device.DeviceInfo
import functions.Consumer
import holder.ApplicationHolder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.take
import logging.CacheStore
import logging.Logger
import settings.Settings
import storage.KeyValueStore
import storage.KvStoreManager
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The app's runtime: its coroutine scope (main thread), settings and ids, the ad core's enabled
 * state, and the flows that tell when the core is installed and the app start has finished.
 */
class AppContext private constructor() {

    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the others. The aliases below
     * all return this same scope.
     */
    @get:JvmName("scopeValue")
    val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    fun getScope() = scope
    fun getAppScope() = scope
    fun appScope() = scope

    /**
     * Reads Settings.get() on every call, so nothing is cached here.
     */
    fun getConfig(): Settings = Settings.get()
    fun getChannelInfo() = getConfig()
    fun getAppIds() = getConfig()
    fun isDebug() = getConfig().isDebug
    fun loadMode() = getConfig().loadMode
    fun firstDelayMs() = getConfig().firstDelayMs

    fun getImei(): String = DeviceInfo.getInstance().getImei() ?: ""
    fun getOaid(): String = DeviceInfo.getInstance().getOaid() ?: ""
    /**
     * A cold flow: each collector reads the oaid anew and gets exactly one value.
     */
    fun getOaidFlow(): Flow<String> = flow { emit(getOaid()) }
    fun getAndroidId(): String =
        Secure.getString(ApplicationHolder.getContext().contentResolver, Secure.ANDROID_ID) ?: ""
    fun getLogger(): Logger = CacheStore.logger("gates")

    @Volatile
    private var core: Any? = null
    /**
     * StateFlows keep their last value, so a collector that arrives after a flag turned true still
     * gets it at once.
     */
    private val installed = MutableStateFlow(false)
    private val initialized = MutableStateFlow(false)
    private val enabledListeners = CopyOnWriteArrayList<Consumer<Boolean>>()

    /** Emits true once the ad core is attached, then completes. */
    val installFlow: Flow<Boolean> = installed.filter { it }.take(1)
    /** Emits once the app start has finished (markInitialized), then completes. */
    val installReadyFlow: Flow<Boolean> get() = getInitializedFlow()
    /**
     * take(1) ends the flow after the first true. Setting true again changes nothing, since a
     * StateFlow ignores equal values.
     */
    fun getInitializedFlow(): Flow<Boolean> = initialized.filter { it }.take(1)
    fun markInitialized() {
        initialized.value = true
    }

    fun getStateStore(): KeyValueStore = KvStoreManager.getInstance().open("gates:state")

    /** Ads are enabled once a core is attached, unless switched off with setEnabled(false). */
    fun isEnabled() = core != null && getStateStore().getInt(KEY_ENABLED, 1) == 1
    /**
     * Listeners get isEnabled(), not the value passed. Without a core, setEnabled(true) still
     * reports false, and a switch that was never set reads as 1, enabled.
     */
    fun setEnabled(enabled: Boolean) {
        getStateStore().putInt(KEY_ENABLED, if (enabled) 1 else 0)
        notifyEnabled()
    }
    fun addEnabledListener(listener: Consumer<Boolean>) {
        enabledListeners.add(listener)
    }
    fun attachCore(core: Any) {
        // The core is stored before the flag flips, so anything reacting to installFlow already
        // sees the core counted in isEnabled().
        this.core = core
        installed.value = true
        notifyEnabled()
    }
    private fun notifyEnabled() {
        // Listeners run on the calling thread, and the copy-on-write list lets one register while
        // others are being notified.
        val enabled = isEnabled()
        enabledListeners.forEach { it.accept(enabled) }
    }

    /** What the ad config request needs: debug flag, host, local files and the request's ids. */
    object Config {
        fun debug() = instance.isDebug()
        fun source() = Source
        fun host() = instance.getConfig().value("adcHost")
        /**
         * An empty setting becomes null, so callers test only for null.
         */
        fun localDefaultFile(): String? = instance.getConfig().value("adcLocalFile").ifEmpty { null }
        fun localOverride(): String? = instance.getConfig().value("adcLocalOverride").ifEmpty { null }

        /** New on the day of the first run. */
        fun isNewUser(): Boolean {
            val store = instance.getStateStore()
            var first = store.getLong("first_run", 0L)
            // The first call ever stores now as the first run, so that day counts as new. If it is
            // stored on day D, calls on D return true and calls from D+1 on return false, judged
            // by DateUtils.isToday in the device's time zone.
            if (first == 0L) {
                first = System.currentTimeMillis()
                store.putLong("first_run", first)
            }
            return DateUtils.isToday(first)
        }
    }

    object Source {
        fun pid() = instance.getConfig().pid
        fun appid() = instance.getConfig().appId
        fun chaId() = instance.getConfig().channelId
        fun lsn(): String = DeviceInfo.getInstance().getLsn() ?: ""
        fun imei() = instance.getImei()
        val oaid get() = instance.getOaid()
        fun buyId() = instance.getConfig().buyId
        fun buyAct() = instance.getConfig().buyAct
        fun os() = "android"
        fun osVersion(): String = Build.VERSION.RELEASE ?: ""
        fun sid() = instance.getAndroidId()
        /** A "newUser" setting overrides the first-run rule; null without one. */
        fun isNewUser(): String? = instance.getConfig().value("newUser").ifEmpty { null }
    }

    companion object {
        /**
         * Key of the switch in the gates:state store.
         */
        private const val KEY_ENABLED = "enabled"
        private val INSTANCE = AppContext()

        @JvmStatic
        fun getInstance() = INSTANCE
        fun instance() = INSTANCE
        @get:JvmName("instanceValue")
        val instance get() = INSTANCE
        fun config() = Config
    }
}
