package events

import java.util.concurrent.CopyOnWriteArrayList

/**
 * Where tracked events go. EventSink.instance hands each event to the registered destinations
 * (e.g. SensorsEventTracker) and to Sdk's listeners.
 */
interface EventSink {
    fun track2(event: String, eventScope: String, eventType: String, props: Map<String, Any?>)

    /** props as strings, with staticProps added where props has no value of their own. */
    fun mergeProps(props: Map<String, Any?>, staticProps: Map<String, String>): Map<String, String> {
        val out = HashMap<String, String>(staticProps)
        props.forEach { (k, v) -> if (v != null) out[k] = v.toString() }
        return out
    }

    companion object {
        private val destinations = CopyOnWriteArrayList<EventSink>()

        fun register(sink: EventSink) { destinations.addIfAbsent(sink) }
        fun hasDestinations() = destinations.isNotEmpty()

        val instance: EventSink = object : EventSink {
            override fun track2(event: String, eventScope: String, eventType: String, props: Map<String, Any?>) {
                destinations.forEach { it.track2(event, eventScope, eventType, props) }
                @Suppress("UNCHECKED_CAST")
                Sdk.instance.get().dispatch(event, eventScope, eventType, props.filterValues { it != null } as Map<String, Any>)
            }
        }
    }
}
