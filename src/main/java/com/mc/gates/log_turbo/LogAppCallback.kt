/*
 * Installs an xlog-backed log writer during application startup and closes its appender at
 * termination, in the main process only. attachBaseContext opens an XLogWriter, makes it the
 * LogManager holder's value and sets the flag that onTerminate reads; onCreate then runs
 * LogStarter.start(). The memory callbacks are intentionally empty.
 */
package com.mc.gates.log_turbo

import android.app.Application
import android.content.Context
import com.mc.gates.manager.application.CallbackPriority
import com.mc.gates.manager.application.IAppCallback
import com.tencent.mars.xlog.Log
import logging.LogManager
import xlog.LogStarter
import xlog.XLogWriter

class LogAppCallback : IAppCallback {

    /**
     * Stays false in non-main processes, so onTerminate there never calls appenderClose.
     */
    private var appenderOpened = false

    override fun getPriority(): Int {
        return CallbackPriority.LOG.value
    }

    override fun onLowMemory(application: Application) {
    }

    override fun onTerminate(application: Application) {
        if(appenderOpened){
            Log.appenderClose()
        }
    }

    override fun onTrimMemory(application: Application, level: Int) {
    }

    override fun onCreate(application: Application, mainProcess: Boolean) {
        // Starts logging in the main process only; other processes return early.
        if (!mainProcess) {
            return
        }
        LogStarter.start()
    }

    override fun attachBaseContext(
        application: Application,
        context: Context,
        mainProcess: Boolean
    ) {
        if (!mainProcess) {
            return
        }
        // Set before the writer is installed, so onTerminate closes the appender.
        appenderOpened = true
        LogManager.getHolder().setValue(XLogWriter().apply {
            open()
        })
    }
}
