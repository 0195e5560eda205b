/*
 * Builds named show-flow events, each stamped with the time it was created.
 */
package adevent

/** Show-flow events: kind 1 = show requested, 2 = material ready, 3 = shown. */
object AdEventFactory {
    private val names = mapOf(1 to "show_request", 2 to "show_ready", 3 to "show_done")

    /**
     * An unknown kind still makes an event: kind 7 gives "show_7".
     */
    fun create(kind: Int, slotId: String) = Event(names[kind] ?: "show_$kind", slotId)

    class Event(val name: String, val slotId: String) {
        val at = System.currentTimeMillis()
        override fun toString() = "$name[$slotId]"
    }
}
