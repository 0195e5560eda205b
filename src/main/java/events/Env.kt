package events

import com.mc.gates.ad_api.AppContext

/** The tracking environment: debug mode follows the app's debug flag. */
class Env private constructor() {
    fun isDebugMode() = AppContext.getInstance().isDebug()

    companion object {
        private val INSTANCE = Env()
        val instance = Holder

        object Holder {
            fun getInstance() = INSTANCE
        }
    }
}
