/*
 * Pairs a code with a message; default() builds a new instance on each call.
 */
package admodel

class AdError(val code: Int, val msg: String) {
    companion object {
        /** No error: code 0, empty message. */
        @JvmStatic
        fun default() = AdError(0, "")
    }
}
