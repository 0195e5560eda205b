/*
 * Builds AdMeta requests typed from the current config's placement, with an empty type when the
 * config or the placement is missing.
 */
package model

import admodel.AdMeta
import com.mc.gates.ad_turbo.core.ConfigManager

/** Builds the request for a position, or for a group of positions, typed by the current config. */
object LoadTarget {
    fun ofGroup(group: String) = ofPosition(group)
    fun ofPosition(pos: String) =
        AdMeta(pos, ConfigManager.configData.value?.findPlacement(pos)?.type.orEmpty())
}
