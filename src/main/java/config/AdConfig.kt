/*
 * Wraps one parsed AdcResult and falls back to empty data when it has none. At construction it
 * links each placement to the unit of its first strategy. It then answers lookups by position,
 * group, placement id and level; md5 is a fingerprint of the whole result, taken once.
 */
package config

import com.google.gson.Gson
import ad.config.AdcResult
import ad.config.StrategyEntry
import java.security.MessageDigest

/** The ad config: lookups over one AdcResult. */
class AdConfig(private val result: AdcResult, gson: Gson) {
    private val data = result.getData() ?: AdcResult.Data()
    /**
     * Hex of the MD5 of the result's Gson JSON. %02x gives each signed byte two digits, -1
     * becoming ff, so the string is always 32 characters.
     */
    private val md5: String = MessageDigest.getInstance("MD5").digest(gson.toJson(result).toByteArray())
        .joinToString("") { "%02x".format(it) }

    init {
        // unitRef stays null when a placement has no strategies or its first unit id matches no
        // unit.
        data.placements.forEach { p -> p.unitRef = p.strategies.firstOrNull()?.unitId?.let { findUnit(it) } }
    }

    fun findUnit(unitId: String): AdcResult.AdUnit? = data.units.firstOrNull { it.id == unitId }

    /** By position, else by group name. */
    fun findPlacement(pos: String): AdcResult.Placement? =
        data.placements.firstOrNull { it.position == pos } ?: data.placements.firstOrNull { it.group == pos }

    /**
     * Goes through findPlacement, so a group name also finds strategies and position wins: A at
     * position home beats B in group home.
     */
    fun findAllByPosition(pos: String): List<StrategyEntry>? = findPlacement(pos)?.strategies
    fun findByPosition(pos: String): StrategyEntry? = findAllByPosition(pos)?.firstOrNull()
    fun findByPlacementId(id: String): StrategyEntry? =
        data.placements.firstOrNull { it.placementId == id }?.strategies?.firstOrNull()

    fun md5() = md5
    fun hash() = md5
    fun cacheLimit(): Int? = data.cacheLimit
    fun placements(): List<AdcResult.Placement> = data.placements
    fun primaryPositions() = data.placements.filter { it.level == 1 }.map { it.position }
    fun secondaryPositions() = data.placements.filter { it.level == 2 }.map { it.position }
    fun preloads(): List<String> = data.preloads
    /**
     * Matches position only, unlike findPlacement.
     */
    fun groupOf(pos: String): String? = data.placements.firstOrNull { it.position == pos }?.group

    companion object {
        /** Reads a config string (the JSON of an AdcResult). */
        @JvmStatic
        fun parse(s: String): AdConfig = Gson().let { AdConfig(it.fromJson(s, AdcResult::class.java), it) }
    }
}
