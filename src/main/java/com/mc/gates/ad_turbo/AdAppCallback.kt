/*
 * Hooks the ad module into the host application's callbacks, and only in the main process, where
 * other processes skip both steps. There, attachBaseContext installs the ad environment, sets up
 * config fetching and registers the loader, event handler, enabled-state listener and tracking,
 * while onCreate initializes the enabled state and starts the coroutines. The remaining callbacks
 * do nothing.
 */
package com.mc.gates.ad_turbo

import android.app.Application
import android.content.Context
import com.mc.gates.ad_turbo.core.AdCoroutines
import com.mc.gates.ad_turbo.core.AdLoader
import com.mc.gates.ad_turbo.core.ConfigManager
import com.mc.gates.manager.application.CallbackPriority
import com.mc.gates.manager.application.IAppCallback
import com.mc.gates.ad_api.AdLoaderRegistry
import com.mc.gates.ad_api.AppContext
import com.mc.gates.ad_api.AppEventCenter
import com.mc.gates.ad_turbo.core.AdEnvironment
import ad.config.fetch.DefaultAdcFetcherFactory
import app.start.TrackingService
import events.AppEventHandler
import util.RequestSigner
import com.mc.gates.ad_turbo.core.EnabledState
import com.mc.gates.ad_turbo.core.EnabledStateListener

class AdAppCallback : IAppCallback {
    override fun onTerminate(application: Application) = Unit

    override fun onLowMemory(application: Application) = Unit

    override fun onTrimMemory(application: Application, level: Int) = Unit

    override fun onCreate(application: Application, isMainProcess: Boolean) {
        if (!isMainProcess) return
        EnabledState.init()
        AdCoroutines.start()
    }

    override fun attachBaseContext(application: Application, context: Context, isMainProcess: Boolean) {
        if (!isMainProcess) return
        // apply returns its receiver, so coreCtx is the AdCoroutines object itself; install runs
        // first so that env is available to the next line.
        val coreCtx = AdCoroutines.apply {
            install(AdEnvironment())
            RequestSigner.setGson(env.component.gson)
        }
        // ConfigManager.init must precede any requestUpdateConfig call, which otherwise throws for
        // lack of a factory.
        ConfigManager.apply { init(DefaultAdcFetcherFactory()) }
        AppContext.apply {
            getInstance().attachCore(coreCtx)
            AdLoaderRegistry.getInstance().register(AdLoader)
            AppEventCenter.getInstance().setHandler(AppEventHandler())
            // 注册后立即同步一次当前状态
            EnabledStateListener(getInstance().getStateStore())
                .also { getInstance().addEnabledListener(it) }
                .accept(getInstance().isEnabled())
        }
        // 跟踪事件
        TrackingService.instance.register()
    }

    override fun getPriority(): Int = CallbackPriority.AD.value

    companion object
}
