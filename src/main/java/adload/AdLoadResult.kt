/*
 * Holds exactly one non-null ad, fixed at construction.
 */
package adload

import api.Ad

/** A loaded ad taken from the cache for a show. */
class AdLoadResult(private val ad: Ad) {
    fun getAd(): Ad = ad
}
