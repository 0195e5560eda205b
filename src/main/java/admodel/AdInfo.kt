/*
 * An immutable record of one ad, read through plain accessors. The optional fields default to
 * empty strings, 0, false and a discount of 100.
 */
package admodel

/** Where an ad was requested (context, position, slot) and what it is (source, type, strategy, price). */
class AdInfo(
    private val ctxId: String,
    private val source: String,
    private val position: String,
    private val type: String,
    private val code: String = "",
    private val strategyName: String = "",
    private val strategyType: String = "",
    private val slotId: String = position,
    private val expectedEcpm: Int = 0,
    private val bidding: Boolean = false,
    private val discount: Int = 100
) {
    fun code() = code
    fun strategyName() = strategyName
    fun strategyType() = strategyType
    fun rawType() = type
    fun sourceName() = source
    fun position() = position
    /**
     * The slot defaults to the position: position "home" with no slot given reports slot "home".
     */
    fun slotId() = slotId
    fun requestId() = ctxId
    fun expectedEcpm() = expectedEcpm
    fun isBidding() = bidding
    fun discount() = discount
}
