package logging

import com.mc.gates.manager.LazySingleton
import logging.android.AndroidLogger

/** Holds the writer every log line goes to; android.util.Log until another one is set. */
object LogManager {
    private val holder = object : LazySingleton<LogHandler>() {
        override fun create(): LogHandler = AndroidLogger("gates")
    }

    @JvmStatic
    fun getHolder(): LazySingleton<LogHandler> = holder
}
