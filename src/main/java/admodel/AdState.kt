/*
 * The declaration order is load-bearing: atLeast compares ordinals and statusCode reports the
 * ordinal, so reordering or inserting a state changes both.
 */
package admodel

/** The states of one ad, in the order they are reached; statusCode() is reported as ad_status. */
enum class AdState {
    INITIALIZED, LOADING, LOAD_FAIL, LOADED, SHOWING, SHOW_FAIL, SHOWN, CLICKED, ONPAID, CLOSED;

    fun statusCode(): Int = ordinal
    fun code(): Int = statusCode()
    /**
     * LOADED.atLeast(LOAD_FAIL) is true because LOAD_FAIL comes earlier.
     */
    fun atLeast(s: AdState): Boolean = ordinal >= s.ordinal
    fun isError(): Boolean = this == LOAD_FAIL || this == SHOW_FAIL
    /**
     * Finished means LOAD_FAIL, SHOW_FAIL or CLOSED.
     */
    fun isFinished(): Boolean = isError() || this == CLOSED
}
