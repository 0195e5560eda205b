/*
 * A single stateless checker that returns an allow flag and a reason code.
 */
package app.autoload

import com.mc.gates.ad_turbo.core.AdCoreContext
import com.mc.gates.ad_turbo.core.EnabledState

/** Stops loads and shows while ads are switched off or once the request's session is done. */
class InterruptManager private constructor() {
    /**
     * Disabled ads are checked first, so a released context while ads are off reports ad_disabled;
     * an allowed result has an empty reason.
     */
    fun check(ctx: AdCoreContext) = when {
        !EnabledState.isEnabled() -> Result(false, "ad_disabled")
        ctx.isReleased() -> Result(false, "ctx_released")
        else -> Result(true, "")
    }

    class Result(val isAllowed: Boolean, val reason: String) {
        fun isPass() = isAllowed
        fun reason() = reason
    }

    companion object {
        private val INSTANCE = InterruptManager()

        @JvmStatic
        fun getInstance() = INSTANCE

        /**
         * Returns the same object as getInstance(); the JvmName keeps this property's getter from
         * clashing with getInstance on the JVM.
         */
        @get:JvmName("instanceValue")
        val instance get() = INSTANCE
    }
}
