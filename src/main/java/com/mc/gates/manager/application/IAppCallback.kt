/*
 * Each method mirrors the Application callback of the same name, and mainProcess tells whether the
 * call happens in the main process. getPriority returns values such as CallbackPriority's: LOG 300
 * runs before API 200, which runs before AD 100.
 */
package com.mc.gates.manager.application

import android.app.Application
import android.content.Context

/**
 * One part of the app that follows the Application lifecycle. AppLifecycleDispatcher runs every
 * callback in getPriority() order, highest first.
 */
interface IAppCallback {
    fun attachBaseContext(application: Application, context: Context, mainProcess: Boolean)
    fun onCreate(application: Application, mainProcess: Boolean)
    fun onTerminate(application: Application)
    fun onLowMemory(application: Application)
    fun onTrimMemory(application: Application, level: Int)
    fun getPriority(): Int
}
