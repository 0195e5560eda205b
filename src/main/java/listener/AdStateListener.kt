package listener

import admodel.AdState
import api.OpenCallback

/** An open callback that reports every event as one state change. */
abstract class AdStateListener : OpenCallback {
    abstract fun onAdStateChanged(adState: AdState, code: Int, errMsg: String)

    override fun onShowing() = onAdStateChanged(AdState.SHOWING, 0, "")
    override fun onShowFailed(code: Int, msg: String) = onAdStateChanged(AdState.SHOW_FAIL, code, msg)
    override fun onShown() = onAdStateChanged(AdState.SHOWN, 0, "")
    override fun onClicked() = onAdStateChanged(AdState.CLICKED, 0, "")
    override fun onClosed() = onAdStateChanged(AdState.CLOSED, 0, "")
}
