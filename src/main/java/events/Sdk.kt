package events

import java.util.concurrent.CopyOnWriteArrayList

/** The tracking SDK: its event listeners; it is enabled once events have a destination. */
class Sdk private constructor() {
    private val listeners = CopyOnWriteArrayList<EventListener>()

    fun register(l: EventListener) { listeners.addIfAbsent(l) }
    fun isEnabled() = EventSink.hasDestinations()
    fun dispatch(event: String, scope: String, type: String, map: Map<String, Any>) =
        listeners.forEach { it.onEvent(event, scope, type, map) }

    companion object {
        private val INSTANCE = Sdk()
        val instance = java.util.function.Supplier { INSTANCE }
    }
}
