package lifecycle

import android.app.Application
import android.content.Context
import com.ixletro.baselib.PayInitCallBack
import com.mc.gates.ad_api.GatesAppCallback
import com.mc.gates.ad_turbo.AdAppCallback
import com.mc.gates.log_turbo.LogAppCallback
import utils.ProcessChecker

/** Hands each Application lifecycle step to the app's callbacks, highest priority first. */
class AppLifecycleDispatcher private constructor() {
    private val callbacks = listOf(LogAppCallback(), GatesAppCallback(), AdAppCallback(), PayInitCallBack())
        .sortedByDescending { it.getPriority() }
    private var mainProcess = false

    fun attach(application: Application, context: Context) {
        mainProcess = ProcessChecker.isMainProcess(application)
        callbacks.forEach { it.attachBaseContext(application, context, mainProcess) }
    }

    fun create(application: Application) = callbacks.forEach { it.onCreate(application, mainProcess) }

    fun lowMemory(application: Application) = callbacks.forEach { it.onLowMemory(application) }

    fun terminate(application: Application) = callbacks.forEach { it.onTerminate(application) }

    fun trimMemory(application: Application, level: Int) =
        callbacks.forEach { it.onTrimMemory(application, level) }

    companion object {
        private val manager = AppLifecycleDispatcher()

        fun getManager(): AppLifecycleDispatcher = manager
    }
}
