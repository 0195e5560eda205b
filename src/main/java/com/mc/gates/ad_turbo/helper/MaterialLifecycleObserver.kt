/*
 * Reacts only to ON_DESTROY. Every other event is ignored.
 */
package com.mc.gates.ad_turbo.helper

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import api.Ad

/** Destroys the material when the screen it shows on is destroyed. */
class MaterialLifecycleObserver(private val material: Ad) : LifecycleEventObserver {
    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        if (event == Lifecycle.Event.ON_DESTROY) {
            // The observer is removed before destroy, so the owner no longer holds the observer or
            // the ad, and destroy runs once.
            source.lifecycle.removeObserver(this)
            material.destroy()
        }
    }
}
