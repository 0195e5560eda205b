/*
 * Tracks one ad session's state as the load callbacks report it and calls the two hooks on the
 * changes that matter. Every change goes through setState. A compare-and-set there keeps two
 * concurrent callers from both applying a change from the same old state.
 */
package ad.session

import admodel.AdError
import admodel.AdState
import api.Ad
import api.AdStateSource
import java.util.concurrent.atomic.AtomicReference

/**
 * A session's state. Load events move it to LOADING, LOADED or LOAD_FAIL unless it is already
 * further; SHOWN calls onShown, a finishing state calls onFinished, and a finished state stays.
 */
class AdStateMachine(
    private val onShown: (AdState) -> Unit,
    private val onFinished: (AdState) -> Unit
) : AdStateSource {
    /**
     * Starts at INITIALIZED and is read without a lock by the load callbacks' guards.
     */
    private val state = AtomicReference(AdState.INITIALIZED)
    @Volatile
    private var error = AdError.default()

    fun getState() = state

    fun setState(s: AdState, err: AdError) {
        val old = state.get()
        // The call is ignored when the state is finished, is unchanged, or was changed by another
        // thread first; a lost race is dropped, not retried.
        if (old.isFinished() || old == s || !state.compareAndSet(old, s)) return
        // The error is written after the swap, so a reader may briefly see the new state together
        // with the previous error.
        error = err
        if (s == AdState.SHOWN) onShown(s)
        if (s.isFinished()) onFinished(s)
    }

    override fun onLoadStart() {
        if (!state.get().atLeast(AdState.LOADING)) setState(AdState.LOADING, AdError.default())
    }

    override fun onAdLoaded(ad: Ad) {
        if (!state.get().atLeast(AdState.LOADED)) setState(AdState.LOADED, AdError.default())
    }

    override fun onLoadFailed(code: Int, msg: String) {
        // A failure after LOADED is ignored, so a late failing provider cannot undo a load.
        // LOADING followed by onLoadFailed gives LOAD_FAIL and calls onFinished.
        if (!state.get().atLeast(AdState.LOADED)) setState(AdState.LOAD_FAIL, AdError(code, msg))
    }
}
