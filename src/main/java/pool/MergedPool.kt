/*
 * Groups the current config's placements by group name and answers which positions share a pool
 * with a given one. update must run before peers can see any groups.
 */
package pool

import com.mc.gates.ad_turbo.core.ConfigManager

/** The positions that share cached ads: those of one group in the current config. */
class MergedPool private constructor() {
    @Volatile
    private var groups: Map<String, List<String>> = emptyMap()

    fun update() {
        val placements = ConfigManager.configData.value?.placements().orEmpty()
        // Placements with an empty group are dropped; e.g. a in g, b in g and c in "" give {g=[a,
        // b]}.
        groups = placements.filter { it.group.isNotEmpty() }.groupBy({ it.group }, { it.position })
    }

    /** Positions of pos's group, pos itself left out (for a group name: all its positions). */
    fun peers(pos: String): List<String> =
        groups[pos] ?: groups.values.firstOrNull { pos in it }?.filter { it != pos }.orEmpty()

    companion object {
        val instance = MergedPool()
    }
}
