/*
 * Registers three anonymous modules in ModuleRegistry. One wires Tracker to init and to foreground
 * and background. One feeds the default tracker's events into Tracker and follows resume and
 * pause. One requests the buy channel on init. The stateModule slot doubles as the done flag.
 */
package registry

import android.app.Activity
import android.app.Application
import android.content.Context
import app.reyun.ChannelTracker
import app.sdk.TrackerManager
import dn.stats.Tracker
import modules.SdkModule

/**
 * Fills ModuleRegistry with the SDK's modules: DN statistics, reyun tracking and the buy channel.
 */
object ProcessInitializer {
    fun initialize(application: Application) {
        // A second call returns here and keeps the first call's modules; the other slots are not
        // checked.
        if (ModuleRegistry.stateModule != null) return
        ModuleRegistry.stateModule = object : SdkModule {
            override fun init(context: Context) {
                Tracker.getInstance().init(context)
                Tracker.getInstance().recordLaunchTime()
            }

            override fun onActivityResumed(activity: Activity) = Tracker.getInstance().onForeground()

            override fun onActivityPaused(activity: Activity) = Tracker.getInstance().onBackground()

            // SdkBootstrap hands destroy events to the base and state modules only.
            override fun onActivityDestroyed(activity: Activity) =
                TrackerManager.obtain().onActivityDestroy(activity)
        }
        ModuleRegistry.networkModule = object : SdkModule {
            override fun init(context: Context) {
                // Events of the default (channel 0) tracker go to the DN statistics.
                TrackerManager.obtain().addDefaultListener { event, values ->
                    Tracker.getInstance().track(event, values?.let { HashMap<String, Any>(it) })
                }
                // The listener is registered before TrackerManager is initialised. It gives
                // Tracker its own HashMap copy of the values, and null values stay null.
                TrackerManager.obtain().init()
            }

            override fun onActivityResumed(activity: Activity) = TrackerManager.obtain().resume()

            override fun onActivityPaused(activity: Activity) = TrackerManager.obtain().pause()
        }
        ModuleRegistry.uidModule = object : SdkModule {
            // Each init builds a new ChannelTracker and requests the buy channel once.
            override fun init(context: Context) = ChannelTracker().requestBuyChannel()
        }
    }
}
