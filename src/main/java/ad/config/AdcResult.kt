/*
 * Holds the ad config response as gson reads it, with the top-level fields private behind explicit
 * getters. Callers check isSuccess and getData. A Placement's unit never comes from the JSON and
 * has to be attached through unitRef. empty() gives one shared blank result to callers that have
 * nothing loaded.
 */
package ad.config

import com.google.gson.annotations.SerializedName

/**
 * The ad config as served (gson): placements (positions with their strategy entries), the units
 * those entries name (with their provider ids), positions to preload and the cache limit.
 */
data class AdcResult(
    private val code: Int = 0,
    private val success: Boolean = false,
    private val msg: String = "",
    private val data: Data? = null
) {
    fun getCode() = code
    fun isSuccess() = success
    fun getData() = data

    /**
     * Every field has a default, so a key missing from the JSON leaves an empty list or a null
     * cacheLimit.
     */
    data class Data(
        val cacheLimit: Int? = null,
        val placements: List<Placement> = emptyList(),
        val units: List<AdUnit> = emptyList(),
        val preloads: List<String> = emptyList()
    )

    /** level 1 = primary, 2 = secondary position. */
    data class Placement(
        val position: String = "",
        val placementId: String = "",
        val group: String = "",
        val type: String = "",
        val level: Int = 1,
        val strategies: List<StrategyEntry> = emptyList()
    ) {
        /**
         * Marked transient, so gson neither reads nor writes it; it stays null until code sets it.
         */
        @Transient
        var unitRef: AdUnit? = null
        fun unit() = unitRef
    }

    /** A network unit: the provider ids that can fill it (0-based), loaded one after another or together. */
    data class AdUnit(
        val id: String = "",
        val position: String = "",
        val providers: List<String> = emptyList(),
        @SerializedName("multiple") val isMultiple: Boolean = false,
        @SerializedName("sync") val isLoadSync: Boolean = false
    ) {
        /**
         * An out-of-range index gives null, for example i = 1 with providers ["a"].
         */
        fun provider(i: Int): String? = providers.getOrNull(i)
        fun positionId() = position
    }

    companion object {
        /**
         * A single instance: every empty() call returns it, with code 0, success false and no
         * data.
         */
        private val EMPTY = AdcResult()

        @JvmStatic
        fun empty() = EMPTY
    }
}
