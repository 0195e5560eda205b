package ad.config

/** One way to fill a position: a named strategy on a unit, from a source. */
data class StrategyEntry(val name: String = "", val unitId: String? = null, val sourceKey: String? = null)
