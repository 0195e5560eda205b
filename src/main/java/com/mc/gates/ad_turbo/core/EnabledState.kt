/*
 * An atomic flag that reads false until init or set is called. init copies AppContext.isEnabled(),
 * which is itself false before a core is attached.
 */
package com.mc.gates.ad_turbo.core

import com.mc.gates.ad_api.AppContext
import java.util.concurrent.atomic.AtomicBoolean

/** Whether ads may load and show now; follows AppContext's enabled state. */
object EnabledState {
    private val enabled = AtomicBoolean(false)

    fun init() = set(AppContext.getInstance().isEnabled())
    fun set(value: Boolean) = enabled.set(value)
    fun isEnabled() = enabled.get()
}
