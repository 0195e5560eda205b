/*
 * Tracks the app's activities and relays every Activity lifecycle event to listeners held in
 * callbacks, and publishes whether the app process is in the foreground. register must be called
 * with the Application to start tracking. It adds ActivityForwarder, which logs each event,
 * updates currentActivity and the created and resumed sets, then calls every listener in list
 * order. It also adds LifecycleChecker, which drives the foreground LiveData from
 * ProcessLifecycleOwner. One shared instance is reached through getInstance.
 */
package com.mc.gates.manager

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.util.Log
import androidx.collection.ArraySet
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ProcessLifecycleOwner

class ApiActivityMonitor private constructor() {
    /**
     * Set on each resume and cleared on stop or destroy only if it is still that activity: if A
     * resumes, then B resumes, then A stops, the value stays B.
     */
    var currentActivity: Activity? = null
        private set

    /**
     * Listeners are called after the monitor's own bookkeeping for each event. The list is
     * iterated during every event, so it must not be changed from inside one of these callbacks.
     */
    val callbacks: MutableList<Application.ActivityLifecycleCallbacks> =
        ArrayList<Application.ActivityLifecycleCallbacks>()

    /**
     * Starts at false until the first ON_START arrives, and is exposed read-only through
     * foreground.
     */
    private val foregroundState: MutableLiveData<Boolean> =
        MutableLiveData<Boolean>(false)

    val foreground: LiveData<Boolean>
        get() = foregroundState
    /**
     * Holds activities from onActivityCreated until onActivityDestroyed; ArraySet keeps each
     * instance once.
     */
    private val createdActivities: ArraySet<Activity>
    /**
     * Entries are removed on stop, not on pause, so an activity that is paused but not yet stopped
     * stays here.
     */
    private val resumedActivities: ArraySet<Activity>

    init {
        this.createdActivities = ArraySet<Activity>()
        this.resumedActivities = ArraySet<Activity>()
    }

    /**
     * Each call adds another forwarder and another observer, so calling it twice would relay every
     * event twice.
     */
    fun register(application: Application) {
        // 注册系统 Activity 生命周期
        application.registerActivityLifecycleCallbacks(ActivityForwarder())

        // 观察 App 前后台切换
        ProcessLifecycleOwner.get().lifecycle.addObserver(LifecycleChecker())
    }

    private inner class ActivityForwarder : Application.ActivityLifecycleCallbacks {
        override fun onActivityCreated(activity: Activity, bundle: Bundle?) {
            Log.i(
                TAG,
                "onActivityCreated, " + activity
            )
            // Added before listeners run, so a listener already sees the activity in
            // snapshotCreatedActivities.
            createdActivities.add(activity)
            for (callback: Application.ActivityLifecycleCallbacks in callbacks) {
                callback.onActivityCreated(activity, bundle)
            }
        }

        override fun onActivityStarted(activity: Activity) {
            Log.i(
                TAG,
                "onActivityStarted, " + activity
            )

            for (callback: Application.ActivityLifecycleCallbacks in callbacks) {
                callback.onActivityStarted(activity)
            }
        }

        override fun onActivityResumed(activity: Activity) {
            Log.i(
                TAG,
                "onActivityResumed, " + activity
            )
            currentActivity = activity
            resumedActivities.add(activity)
            for (callback: Application.ActivityLifecycleCallbacks in callbacks) {
                callback.onActivityResumed(activity)
            }
        }

        //resume -> pause
        override fun onActivityPaused(activity: Activity) {
            Log.i(
                TAG,
                "onActivityPaused, " + activity
            )
            for (callback: Application.ActivityLifecycleCallbacks in callbacks) {
                callback.onActivityPaused(activity)
            }
        }

        override fun onActivityStopped(activity: Activity) {
            Log.i(
                TAG,
                "onActivityStopped, " + activity
            )
            if (currentActivity == activity) {
                currentActivity = null
            }
            resumedActivities.remove(activity)
            for (callback: Application.ActivityLifecycleCallbacks in callbacks) {
                callback.onActivityStopped(activity)
            }
        }

        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
            Log.i(
                TAG,
                "onActivitySaveInstanceState, " + activity
            )
            for (callback: Application.ActivityLifecycleCallbacks in callbacks) {
                callback.onActivitySaveInstanceState(activity, outState)
            }
        }

        override fun onActivityDestroyed(activity: Activity) {
            Log.i(
                TAG,
                "onActivityDestroyed, " + activity
            )
            if (currentActivity == activity) {
                currentActivity = null
            }
            createdActivities.remove(activity)
            for (callback: Application.ActivityLifecycleCallbacks in callbacks) {
                callback.onActivityDestroyed(activity)
            }
        }
    }

    /**
     * ProcessLifecycleOwner reports ON_START when the first activity starts and ON_STOP shortly
     * after the last one stops, so this reflects the whole app, not a single activity.
     */
    private inner class LifecycleChecker : LifecycleObserver {

        @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
        fun onAppBackground() {
            Log.i(
                TAG,
                "onAppBackground"
            )
            // LiveData.setValue must run on the main thread, which is where process lifecycle
            // events are delivered.
            foregroundState.value = false
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_START)
        fun onAppForeground() {
            Log.i(
                TAG,
                "onAppForeground"
            )
            foregroundState.value = true
        }
    }

    companion object {
        private const val TAG = "ApiActivityMonitor"

        /**
         * Built on the first getInstance call; Kotlin's default lazy is synchronized, so
         * concurrent first calls share one instance.
         */
        private val instance: kotlin.Lazy<ApiActivityMonitor> =
            lazy { ApiActivityMonitor() }

        fun getInstance(): ApiActivityMonitor {
            return instance.value
        }
    }

    // 返回当前已创建 Activity 的副本
    fun snapshotCreatedActivities(): MutableList<Activity> {
        // The order comes from the ArraySet, not necessarily from creation order.
        return createdActivities.toMutableList()
    }
}
