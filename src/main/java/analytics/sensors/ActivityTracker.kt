/*
 * Lifecycle callback that calls trackInstall each time an activity is created; every other
 * callback is empty.
 */
package analytics.sensors

import android.app.Activity
import android.app.Application
import android.os.Bundle

class ActivityTracker : Application.ActivityLifecycleCallbacks {
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        // This uses the default permission check, so without READ_PHONE_STATE it sends nothing and
        // returns 0. Once install is marked, repeat calls only read the store.
        SensorsTracker.getInstance().trackInstall()
    }

    override fun onActivityStarted(activity: Activity) {

    }

    override fun onActivityResumed(activity: Activity) {

    }

    override fun onActivityPaused(activity: Activity) {

    }

    override fun onActivityStopped(activity: Activity) {

    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {

    }

    override fun onActivityDestroyed(activity: Activity) {

    }

}
