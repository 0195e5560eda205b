/*
 * Starts the SDKs in a fixed order, all against the single application that ApplicationHolder
 * returns.
 */
package thirdparty

import analytics.sensors.ActivityTracker
import analytics.sensors.SensorsEventTracker
import analytics.sensors.SensorsTracker
import events.EventSink
import holder.ApplicationHolder
import sdk.core.Options
import sdk.core.SdkBootstrap
import settings.Settings
import teltenex.TeltenexCtl

/**
 * Starts the SDKs the app ships with: the vendor core (with the settings' debug flag), Sensors
 * analytics as an event destination, then the uuid binding.
 */
object ThirdPartyInitializer {
    fun init() {
        val app = ApplicationHolder.getApplication()
        SdkBootstrap.initWithConfig(app, Options.Builder().setDebug(Settings.get(app).isDebug).build())
        SensorsTracker.getInstance().initSdk()
        // Registers ActivityTracker for every activity of the app; the tests show it trying the
        // install track on each created activity.
        app.registerActivityLifecycleCallbacks(ActivityTracker())
        EventSink.register(SensorsEventTracker())
        // Runs last, after the Sensors SDK has been initialized and its tracker registered with
        // EventSink.
        TeltenexCtl.attachUuid()
    }
}
