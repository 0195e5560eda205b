/*
 * Implementers must supply onShowing and onShowFailed; shown, clicked and closed are optional
 * overrides.
 */
package api

/** Hears how an opened ad goes on screen. Events a listener does not handle are ignored. */
interface OpenCallback {
    fun onShowing()
    fun onShowFailed(code: Int, msg: String)
    fun onShown() {}
    fun onClicked() {}
    fun onClosed() {}
}
