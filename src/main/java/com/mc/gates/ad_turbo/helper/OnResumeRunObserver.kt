/*
 * Attached to a lifecycle owner, it runs its action on each ON_RESUME, or only on the first with
 * once, and detaches itself at ON_DESTROY.
 */
package com.mc.gates.ad_turbo.helper

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/** Runs the action when the owner resumes; with once, only the first time. Stops at ON_DESTROY. */
class OnResumeRunObserver(private val once: Boolean, private val action: Runnable) : LifecycleEventObserver {
    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        if (event == Lifecycle.Event.ON_RESUME) {
            // Removed before the action runs, so the one-shot holds even if the action throws or
            // triggers another resume.
            if (once) source.lifecycle.removeObserver(this)
            action.run()
        } else if (event == Lifecycle.Event.ON_DESTROY) {
            source.lifecycle.removeObserver(this)
        }
    }
}
