/*
 * Gives each request context a random id of 16 hex characters (half a dashless UUID) and reports
 * it under gates__sid.
 */
package adcontext

import admodel.AdData
import java.util.UUID

/** One ad request's context, known by its id. */
open class AdContext : AdData {
    val id: String = UUID.randomUUID().toString().replace("-", "").take(16)

    override fun fillReport(bundle: MutableMap<String, Any>): Boolean {
        bundle["gates__sid"] = id
        return true
    }
}
