/*
 * One shared registry keyed by strategy name, so at most one strategy per name runs at a time.
 */
package ads

import strategy.AdInstance
import java.util.concurrent.ConcurrentHashMap

/** The load strategies now running, by name. */
class AdRegistry private constructor() {
    private val running = ConcurrentHashMap<String, AdInstance>()

    /** False when a strategy of that name is already running. */
    fun add(instance: AdInstance) = running.putIfAbsent(instance.name, instance) == null
    /**
     * Removes the entry only while the stored instance is this one, so a stale instance cannot
     * remove a newer one with the same name.
     */
    fun remove(instance: AdInstance) = running.remove(instance.name, instance)
    fun find(name: String) = running[name]

    /**
     * Cancels every running strategy first, then empties the map.
     */
    fun reset() {
        running.values.forEach { it.cancel() }
        running.clear()
    }

    companion object {
        val instance = AdRegistry()
    }
}
