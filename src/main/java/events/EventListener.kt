package events

/** Hears every tracked event. */
interface EventListener {
    fun onEvent(event: String, eventScope: String, eventType: String, map: Map<String, Any>)
}
