/*
 * Keeps a set of callbacks in registration order, rejecting duplicates and telling an optional
 * listener about each add or removal. Callbacks registered with a lifecycle owner are removed when
 * that lifecycle heads to DESTROYED.
 */
package com.mc.gates.ad_turbo.core

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import java.util.LinkedHashMap

class CallbackRegistry<CB> {
    interface CallbackListener<CB> {
        fun onRemoved(cb: CB)
        fun onAdded(cb: CB)
    }

    private var listener: CallbackListener<CB>? = null
    /**
     * Keys are the callbacks; the value is the registry itself, serving only as a non-null marker
     * so a null lookup means absent.
     */
    private val callbackMap = LinkedHashMap<CB, Any>()

    /**
     * The listener is called while the registry's lock is held.
     */
    @Synchronized
    fun register(cb: CB): Boolean {
        return if (callbackMap[cb] != null) {
            // already registered
            false
        } else {
            callbackMap[cb] = this
            listener?.onAdded(cb)
            true
        }
    }

    @Synchronized
    fun registerWithLifecycle(cb: CB, lifecycleOwner: LifecycleOwner): Boolean {
        return if (!register(cb)) {
            false
        } else {
            RemoveWithLifecycleObserver(cb, this).observe(lifecycleOwner)
            true
        }
    }

    /**
     * Returns the map's live key view, not a copy.
     */
    @Synchronized
    fun getKeys(): Set<CB> = callbackMap.keys

    @Synchronized
    fun unregister(cb: CB): Boolean {
        return if (callbackMap[cb] != null) {
            callbackMap.remove(cb)
            listener?.onRemoved(cb)
            true
        } else {
            false
        }
    }

    fun setListener(listener: CallbackListener<CB>?) {
        this.listener = listener
    }

    /**
     * 生命周期销毁时自动注销回调
     */
    private class RemoveWithLifecycleObserver<CB>(
        private val callback: CB,
        private val registry: CallbackRegistry<CB>
    ) : LifecycleEventObserver {
        fun observe(lifecycleOwner: LifecycleOwner) {
            lifecycleOwner.lifecycle.addObserver(this)
        }

        override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
            // Unregistering a callback that is already gone simply returns false.
            if (event.targetState == Lifecycle.State.DESTROYED) {
                registry.unregister(callback)
            }
        }
    }
}
