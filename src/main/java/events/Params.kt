package events

import java.util.concurrent.ConcurrentHashMap

/** Params every tracked event carries (app ids); DnwxSender adds them to each event. */
class Params private constructor() {
    private val values = ConcurrentHashMap<String, String>()

    fun set(key: String, value: String) { values[key] = value }
    fun all(): Map<String, String> = HashMap(values)

    companion object {
        private val INSTANCE = Params()
        val instance = java.util.function.Supplier { INSTANCE }
    }
}
