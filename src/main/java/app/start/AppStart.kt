/*
 * Reports an app start event each time the number of created activities rises from zero to one.
 * run registers an ActivityCounter with ApiActivityMonitor's callbacks, then a coroutine on
 * AdCoroutines.scope handles activities created before registration: after 5 seconds it seeds the
 * counter and reports once, but only if no callback has seeded it first. The counter and that
 * coroutine share one AtomicInteger, where -1 means not yet seeded.
 */
package app.start

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.mc.gates.ad_turbo.core.AdCoroutines
import com.mc.gates.manager.ApiActivityMonitor
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class AppStart : Runnable {
    private val tracker = ActivityCounter()

    override fun run() {
        ApiActivityMonitor.getInstance().callbacks.add(tracker)
        AdCoroutines.scope.launch {
            // Activities created before registration: report once after a delay if no callback has done so
            if (ApiActivityMonitor.getInstance().snapshotCreatedActivities().isEmpty()) return@launch
            delay(5000L)
            if (tracker.initialize()) {
                reportAppStart()
            }
        }
    }

    private inner class ActivityCounter : Application.ActivityLifecycleCallbacks {
        // -1 until the current number of created activities has been taken
        private val count = AtomicInteger(-1)

        private val monitor: ApiActivityMonitor
            get() = ApiActivityMonitor.getInstance()

        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
            if (count.get() == -1) {
                count.set(monitor.snapshotCreatedActivities().size)
            } else if (count.incrementAndGet() != 1) {
                return
            }
            reportAppStart()
        }

        override fun onActivityDestroyed(activity: Activity) {
            // The first lifecycle event of either kind seeds the count from the monitor's
            // snapshot, and a destroy that does the seeding does not decrement.
            if (count.get() == -1) {
                count.set(monitor.snapshotCreatedActivities().size)
            } else count.decrementAndGet()
        }

        override fun onActivityStarted(activity: Activity) {}
        override fun onActivityResumed(activity: Activity) {}
        override fun onActivityPaused(activity: Activity) {}
        override fun onActivityStopped(activity: Activity) {}
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

        fun initialize(): Boolean {
            // Returns true only when this call did the seeding, so the delayed check in run
            // reports at most once and never after a callback has seeded.
            return if (count.get() == -1) {
                count.set(monitor.snapshotCreatedActivities().size)
                true
            } else false
        }
    }

    fun reportAppStart() {
        AdTracker.UgroupHolder.ipuApp.add()
        AdTracker.trackEvent("app_start", "sdk", emptyMap())
    }
}
