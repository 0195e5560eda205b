/*
 * Application class that boots the SDK and fans each Application lifecycle event out to the
 * registered callbacks through AppLifecycleDispatcher. In every override the framework's super
 * call runs first, then any SDK or third-party setup, then the dispatch.
 */
package com.welletec.faceplus

import android.content.Context
import holder.ApplicationHolder
import io.flutter.app.FlutterApplication
import lifecycle.AppLifecycleDispatcher
import sdk.core.SdkBootstrap
import thirdparty.ThirdPartyInitializer

class CoreApplication : FlutterApplication() {

    override fun attachBaseContext(context: Context) {
        super.attachBaseContext(context)
        SdkBootstrap.attachBaseContext(this, context)

        // Set before attach is dispatched, so callbacks that read ApplicationHolder during
        // attachBaseContext find the application.
        ApplicationHolder.init(this)
        // 分发Application初始化
        AppLifecycleDispatcher.getManager().attach(this, context)
    }

    override fun onCreate() {
        super.onCreate()
        SdkBootstrap.onApplicationCreate(this)

        ThirdPartyInitializer.init()
        // 分发Application初始化
        AppLifecycleDispatcher.getManager().create(this)
    }

    // 分发 onLowMemory
    override fun onLowMemory() {
        super.onLowMemory()
        AppLifecycleDispatcher.getManager().lowMemory(this)
    }

    // 分发 onTerminate
    override fun onTerminate() {
        super.onTerminate()
        // 分发 onTerminate
        AppLifecycleDispatcher.getManager().terminate(this)
    }

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        // 分发 onTrimMemory
        AppLifecycleDispatcher.getManager().trimMemory(this, level)
    }
}
