/*
 * Does nothing when SensorsConfig is disabled. Otherwise it starts SensorsData with the
 * application context from ApplicationHolder and logs that it started.
 */
package analytics.sensors

import com.sensorsdata.analytics.android.sdk.SAConfigOptions
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI
import holder.ApplicationHolder

/** Starts the SensorsData SDK against SensorsConfig's server, with its debug logging. */
class InstallRunnable : Runnable {
    override fun run() {
        val config = SensorsConfig.getInstance()
        // Returns before the SDK is touched, so a disabled config leaves it unstarted.
        if (!config.isEnabled()) return
        val options = SAConfigOptions(config.getServerUrl()).enableLog(config.isDebug())
        SensorsDataAPI.startWithConfigOptions(ApplicationHolder.getContext(), options)
        config.getLogger().info("install", "sdk started")
    }
}
