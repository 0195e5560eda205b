/*
 * Each change first updates EnabledState, then stores 1 or 0 under ad_enabled_seen, all on the
 * notifying thread.
 */
package com.mc.gates.ad_turbo.core

import functions.Consumer
import storage.KeyValueStore

/** Mirrors AppContext's enabled switch into EnabledState and keeps the last value in the store. */
class EnabledStateListener(private val store: KeyValueStore) : Consumer<Boolean> {
    override fun accept(t: Boolean) {
        EnabledState.set(t)
        store.putInt("ad_enabled_seen", if (t) 1 else 0)
    }
}
