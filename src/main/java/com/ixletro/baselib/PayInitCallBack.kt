/*
 * Starts the pay module, in the main process only, after the shared app context reports it is
 * initialized; the other lifecycle hooks do nothing and the priority is 0.
 */
package com.ixletro.baselib

import android.app.Application
import android.content.Context
import com.mc.gates.ad_api.AppContext
import com.mc.gates.manager.application.IAppCallback
import kotlinx.coroutines.launch
import pay.PayManager

class PayInitCallBack : IAppCallback {
    override fun onTerminate(application: Application) {}
    override fun onCreate(application: Application, mainProcess: Boolean) {
        if (!mainProcess) return
        AppContext.getInstance().getScope().launch {
            // The block runs for every value the flow emits, so PayManager.init is called once per
            // emission.
            AppContext.getInstance().getInitializedFlow().collect {
                PayManager.init(application)
            }
        }
    }

    override fun attachBaseContext(application: Application, context: Context, mainProcess: Boolean) {}
    override fun onTrimMemory(application: Application, level: Int) {}
    override fun onLowMemory(application: Application) {}
    override fun getPriority() = 0

    companion object
}
