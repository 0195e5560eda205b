/*
 * Holds one lazily created SensorsConfig with the analytics logger, server URL and enabled flag.
 * The debug flag is not stored but read from Env on each call.
 */
package analytics.sensors

import logging.Logger
import logging.Loggers
import events.Env

class SensorsConfig {
    private val logger = Loggers.store("ev:sdata")
    private var serverUrl =
        "https://sink.example/sa?project=production&token=YOUR_SENSORS_TOKEN"

    /**
     * No member of this class reassigns it, so isEnabled returns true.
     */
    private var enabled = true

    fun isDebug(): Boolean {
        return Env.instance.getInstance().isDebugMode()
    }

    fun isEnabled(): Boolean {
        return enabled
    }

    fun getLogger(): Logger {
        return logger
    }

    fun getServerUrl(): String {
        return serverUrl
    }

    companion object {
        @JvmStatic
        private val instance = lazy {
            SensorsConfig()
        }

        @JvmStatic
        fun lazyInstance(): Lazy<SensorsConfig> {
            return instance
        }

        @JvmStatic
        fun getInstance(): SensorsConfig {
            return instance.value
        }

        fun getLogger(): Logger {
            return getInstance().getLogger()
        }
    }
}
