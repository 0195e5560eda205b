/*
 * Load listeners implement the three callbacks. onError and onTimeout both end in onLoadFailed,
 * the timeout with code -2 and message "timeout".
 */
package api

/** Hears how a load goes. */
interface AdStateSource {
    fun onLoadStart()
    fun onAdLoaded(ad: Ad)
    fun onLoadFailed(code: Int, msg: String)

    /** A load rejected before it reached a network counts as a failed load. */
    fun onError(code: Int, msg: String) = onLoadFailed(code, msg)
    fun onTimeout() = onLoadFailed(-2, "timeout")
}
