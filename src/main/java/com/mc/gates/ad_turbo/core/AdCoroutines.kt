/*
 * A process-wide object holds the core's environment, a main-thread scope and a ready flag. start
 * runs the start steps in a fixed order and marks AppContext initialized last.
 */
package com.mc.gates.ad_turbo.core

import android.content.Context
import app.autoload.AutoLoadStrategyCtl
import app.start.AdTracker
import app.start.AppStart
import com.mc.gates.ad_api.AppContext
import holder.ApplicationHolder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import settings.Settings
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.CoroutineContext

/** The ad core's runtime: its environment, its scope (main thread) and its start. */
object AdCoroutines {
    private var environment: AdEnvironment? = null
    private val ready = AtomicBoolean(false)

    val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    fun scope() = scope
    val instance: AdCoroutines get() = this

    /**
     * Made on the first read when install was never called. An install after that replaces it for
     * later reads.
     */
    val env: AdEnvironment get() = environment ?: AdEnvironment().also { environment = it }
    val settings: Settings get() = Settings.get()

    fun install(env: AdEnvironment) {
        environment = env
    }

    /** Starts ad tracking, the config fetch and the autoload daemon, then marks the app initialized. */
    fun start() {
        AdTracker.registerListeners()
        ConfigManager.requestUpdateConfig(false)
        AutoLoadStrategyCtl.instance.startDaemon()
        AppStart().run()
        // Last, so collectors of the initialized flow resume only after tracking, the config
        // request, the daemon and AppStart have run their synchronous parts.
        AppContext.getInstance().markInitialized()
    }

    fun newContext() = AdCoreContext()
    fun getContext(): Context = ApplicationHolder.getContext()

    fun getConfig() = this
    fun getDispatcher(): CoroutineContext = Dispatchers.Main

    /** Set once a home event arrives while a config is current. */
    fun setReady(ready: Boolean) = this.ready.set(ready)
    fun isReady() = ready.get()
}
