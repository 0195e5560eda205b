/*
 * Sets up the API layer's global state at startup, in the main process only. attachBaseContext
 * stores the application in ApplicationHolder. onCreate, which runs later, reads it back to
 * register the activity monitor and then starts the first-start time check.
 */
package com.mc.gates.ad_api

import android.app.Application
import android.content.Context
import com.mc.gates.manager.ApiActivityMonitor
import com.mc.gates.manager.application.CallbackPriority
import com.mc.gates.manager.application.IAppCallback
import holder.ApplicationHolder
import app.time.OpenTimeManager

class GatesAppCallback: IAppCallback {
    override fun onTerminate(application: Application) {
    }

    override fun onCreate(application: Application, mainProcess: Boolean) {
        if (!mainProcess) return
        // 监听activity切换
        ApiActivityMonitor.getInstance().register(ApplicationHolder.getApplication())
        // 网络是否能获取到时间
        OpenTimeManager.getInstance().ensureFirstStart()
    }

    override fun attachBaseContext(application: Application, context: Context, mainProcess: Boolean) {
        // Skipped in secondary processes, so this callback touches no global state there.
        if (!mainProcess) return
        //设为全局变量
        ApplicationHolder.init(application)
    }

    override fun onTrimMemory(application: Application, level: Int) {

    }

    override fun onLowMemory(application: Application) {

    }

    override fun getPriority(): Int {
        return  CallbackPriority.API.value
    }
}
