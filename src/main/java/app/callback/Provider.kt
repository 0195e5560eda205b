/*
 * Implementations give a source id and build an Ad from an AdInfo.
 */
package app.callback

import admodel.AdInfo
import api.Ad

/** An ad network the ad core can load from, known by its source id. */
interface Provider {
    val id: String
    fun create(info: AdInfo): Ad
}
