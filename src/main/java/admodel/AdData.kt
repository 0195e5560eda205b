/*
 * Callers pass one mutable map, and each implementation adds its own keys to it.
 */
package admodel

/** Something an ad event can be reported for: it writes its own fields into the event's params. */
interface AdData {
    fun fillReport(bundle: MutableMap<String, Any>): Boolean
}
