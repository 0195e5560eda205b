/*
 * Drives one ad slot from a show request to a final state. show runs an interrupt check, records
 * timing and a sequence, and installs a ShowHandler as the show callback. showWithContainer then
 * starts a ShowTask, and onLoaded stores the loaded material and hands it to that callback. The
 * handler waits for a resumed lifecycle owner before calling material.show with a ShowListener,
 * which pushes each reported state into the AdStateMachine and the trackers. Both machine
 * callbacks release the core context, run the pending cleanup and cancel the timeout, and a
 * context must be bound before any show call.
 */
package ad.session

import adcontext.AdContext
import adevent.AdEventFactory
import adload.AdLoadResult
import admodel.AdError
import admodel.AdMeta
import admodel.AdState
import androidx.collection.ArrayMap
import androidx.collection.arrayMapOf
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import com.mc.gates.ad_turbo.core.AdCoroutines
import com.mc.gates.ad_turbo.core.AdLoader
import com.mc.gates.ad_turbo.core.AdCoreContext
import com.mc.gates.ad_turbo.core.toTrackTarget
import com.mc.gates.ad_turbo.helper.MaterialLifecycleObserver
import com.mc.gates.ad_turbo.helper.OnResumeRunObserver
import container.AdContainer
import sync.Gate
import app.autoload.InterruptManager
import listener.AdStateListener
import logging.CacheStore
import api.Ad
import api.AdStateSource
import report.AdConfigLoader
import report.AdShowTracker
import sessionapi.AdSessionApi
import showing.ShowCallback
import showtask.AdShowStat
import showtask.ShowTask
import timing.ShowClock
import app.start.AdTracker
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class AdSession(private val meta: AdMeta) : AdSessionApi {

    /**
     * With a SupervisorJob, a failing child coroutine such as the timeout does not cancel the
     * scope or any other child.
     */
    private val job = SupervisorJob()
    private val scope = CoroutineScope(AdCoroutines.getConfig().getDispatcher() + job)
    private val logger = CacheStore.configureCache("asess").create()
    /**
     * The machine calls back into onStateShown and onStateFinished, which tear down the in-flight
     * show work.
     */
    private val machine = AdStateMachine(::onStateShown, ::onStateFinished)
    private val sessionState: AdSession.SessionState = SessionState()
    private var context: AdContext? = null
    /**
     * Holds at most one timeout coroutine for the life of the session; startTimeout's
     * compareAndSet keeps a later call from replacing it.
     */
    private val timeoutJob = AtomicReference<Job>()

    /**
     * Besides storing the context, this copies its id onto meta; without a bound context, show
     * throws in requireCoreContext and showWithContainer returns false.
     */
    fun bindContext(ctx: AdContext) {
        context = ctx
        meta.setContextId(getContextId())
    }

    override fun getMaterialType(): Int {
        // Returns -1 until onLoaded has stored a material.
        return sessionState.material?.getType() ?: -1
    }

    override fun getContextId(): String {
        // Falls back to an empty id while no context is bound.
        return context?.id ?: ""
    }

    fun getMeta(): AdMeta {
        return meta
    }

    fun getCurrentMaterial(): Ad? {
        return sessionState.material
    }

    fun getMachine(): AdStateSource {
        return machine
    }

    /**
     * Returns false only when no context is bound; true means the ShowTask was started, not that
     * an ad appeared. The task's result reaches onLoaded.
     */
    fun showWithContainer(container: AdContainer): Boolean {
        val ctx = this.context
        if (ctx == null) {
            logger.w("want to show but no ctx bind. [$meta]")
            return false
        }
        logger.i("$context; request consume show [$meta]")
        val delegate = ShowTask(ctx) { result -> this.onLoaded(container, result) }
        delegate.run()
        // Each call replaces pendingCleanup; runPendingCleanup later uses it to cancel this task
        // once the machine reports shown or finished.
        sessionState.pendingCleanup = Runnable {
            delegate.cancel()
        }

        return true
    }

    override fun toString(): String {
        val material: Ad? = getCurrentMaterial()
        return if (material != null) {
            "[s:${getContextId()}], [aid:${material.getAdId()}]"
        } else "[s:${getContextId()}]"
    }

    fun show(container: AdContainer): Boolean {
        // The interrupt check comes first. A rejection moves the state to SHOW_FAIL and reports
        // show_interrupt. requireCoreContext throws if no context is bound or it is not an
        // AdCoreContext.
        val interrupt = InterruptManager.instance.check(requireCoreContext())
        if (!interrupt.isPass()) {
            logger.w("${context}; reject show by interrupt clt; ${interrupt.reason()}")
            setState(AdState.SHOW_FAIL)
            AdTracker.trackAdEvent(
                toTrackTarget(requireContext()), "show_interrupt",
                "",
                arrayMapOf(
                    "a_reason" to "",
                    "app_reason" to interrupt.reason()
                )
            )
            return false
        }

        // When busyFlag is not ready, no new load starts: a material already loaded is handed
        // again to the current show callback and true is returned, and without one the call
        // returns false.
        if (!sessionState.busyFlag.isReady()) {
            sessionState.material?.let { material ->
                logger.i("${context}; reshowing [$meta, $material]")
                sessionState.showCallback?.invoke(material, container)
                return true
            }
            return false
        }
        logger.d("${context}; perform show [$meta]")
        AdShowTracker.instance.track(AdEventFactory.create(1, meta.getSlotId()))
        sessionState.timeRecord = ShowClock.now()
        // The pair is per placement; appendSeqs adds it to events as u_seq and p_seq.
        sessionState.sequence = AdConfigLoader.nextSequence(meta.getInfo().getPlacementId())

        AdTracker.trackAdEvent(
            meta, "perform_show", map = sessionState.appendSeqs(
                arrayMapOf<String, Any>(
                    "cache" to if (AdLoader.getCacheCount(meta.getSlotId()) > 0) "1" else "0"
                )
            )
        )
        // The handler must be set before showWithContainer so that onLoaded finds it when the task
        // delivers a result.
        sessionState.showCallback = ShowHandler()
        return showWithContainer(container)
    }

    /**
     * After meta.getTimeoutMs milliseconds, an unfinished state is forced to fail: SHOW_FAIL if it
     * had reached SHOWING, else LOAD_FAIL. For example, with a 5000 ms timeout and the ad still
     * loading at 5000 ms, the state becomes LOAD_FAIL. The early return and the compareAndSet
     * together allow only one timer, and a racing second job is cancelled.
     */
    fun startTimeout() {
        if (timeoutJob.get() != null) {
            return
        }
        val j = scope.launch {
            delay(meta.getTimeoutMs())
            // Throws if the machine's state holder is empty.
            val state = machine.getState().get()!!
            if (state.isFinished()) {
                return@launch
            }
            logger.w("${requireContext()}, timeout")
            // show_timeout is only reported when busyFlag is used and the ShowHandler has not yet
            // received a material.
            if (sessionState.busyFlag.isUsed() && !sessionState.isListenerReady()) {
                AdTracker.trackAdEvent(meta, "show_timeout",
                    map = sessionState.appendSeqs(ArrayMap()))
            }
            if (state.atLeast(AdState.SHOWING)) {
                setState(AdState.SHOW_FAIL)
            } else {
                setState(AdState.LOAD_FAIL)
            }
        }
        if (!timeoutJob.compareAndSet(null, j)) {
            j.cancel()
        }
    }

    fun setState(state: AdState, err: AdError = AdError.default()) {
        machine.setState(state, err)
    }

    /**
     * The job is cancelled but kept in timeoutJob, so a later startTimeout returns early and never
     * arms a new timer.
     */
    private fun cancelTimeoutJob() {
        timeoutJob.get()?.cancel()
    }


    /**
     * Releases the core context, cancels the pending ShowTask via runPendingCleanup, and stops the
     * timeout.
     */
    private fun onStateShown(state: AdState) {
        logger.d("state shown")
        requireCoreContext().release()
        sessionState.runPendingCleanup()
        cancelTimeoutJob()
    }

    /**
     * Same teardown as onStateShown.
     */
    private fun onStateFinished(state: AdState) {
        logger.d("state finished")
        requireCoreContext().release()
        sessionState.runPendingCleanup()
        cancelTimeoutJob()
    }

    /**
     * Stores the material, copies its source id and raw type onto meta's info, then passes it to
     * the installed show callback.
     */
    private fun onLoaded(container: AdContainer, result: AdLoadResult) {
        val material = result.getAd()
        sessionState.material = material
        sessionState.ignoreRunnable(Runnable { material.destroy() })
        meta.getInfo().setSourceId(material.getSourceId())
        meta.getInfo().setRawType(material.getRawType())
        sessionState.showCallback?.invoke(material, container)
    }

    private fun requireContext(): AdContext {
        // Throws when no context is bound.
        return context!!
    }

    private fun requireCoreContext(): AdCoreContext {
        // Throws a ClassCastException if the bound context is not an AdCoreContext.
        return requireContext() as AdCoreContext
    }

    /**
     * Mutable per-session state shared by the session, its ShowHandler and its ShowListener.
     */
    class SessionState {
        val busyFlag: Gate = Gate()
        var material: Ad? = null
        var pendingCleanup: Runnable? = null
        var observerCleanup: Runnable? = null
        var showCallback: ShowCallback<Ad, AdContainer>? = null
        var sequence: Pair<Int, Int>? = null
        var timeRecord: ShowClock.Mark? = null


        /**
         * Runs the cleanup at most once; clearing it makes a second call a no-op.
         */
        fun runPendingCleanup() {
            pendingCleanup?.run()
            pendingCleanup = null
        }

        // The given action is not kept.
        fun ignoreRunnable(run: Runnable) {
        }

        /**
         * Writes into the given map, or a new ArrayMap when it is null, and returns it. With
         * sequence (3, 7) it adds u_seq "3" and p_seq "7"; with no sequence both are "0".
         */
        fun appendSeqs(map: MutableMap<String, Any>?): MutableMap<String, Any> {
            val res = map ?: ArrayMap<String, Any>()
            res.put("u_seq", (sequence?.first ?: 0).toString())
            res.put("p_seq", (sequence?.second ?: 0).toString())
            return res
        }

        /**
         * True only when the callback is a ShowHandler whose listener already holds a material.
         */
        fun isListenerReady(): Boolean {
            val callback = showCallback
            return callback is ShowHandler && callback.hasMaterial()
        }
    }

    inner class ShowHandler : ShowCallback<Ad, AdContainer> {
        private val listener = ShowListener(this@AdSession)

        override fun invoke(material: Ad, container: AdContainer) {
            listener.material = material
            // An owner from meta wins; otherwise the container's activity is used if it is a
            // LifecycleOwner, and null means showing immediately.
            val activeOwner: LifecycleOwner? =
                meta.getOwner() ?: (container.getActivity() as? LifecycleOwner)
            AdTracker.trackAdEvent(
                material, "prepare_show", meta.getSlotId(),
                sessionState.appendSeqs(
                    arrayMapOf<String, Any>(
                        "time_cost" to (sessionState.timeRecord?.elapsed()
                            ?.toString() ?: "0"),
                        "activity_state" to AdTracker.getLifecycleState(activeOwner)
                    )
                )
            )
            if (activeOwner != null) {
                val currentState = activeOwner.getLifecycle().getCurrentState()
                // RESUMED shows now, DESTROYED drops the material and fails, and any earlier state
                // defers the show until resume.
                if (currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                    prepareShow(material, container, activeOwner)
                } else if (currentState == Lifecycle.State.DESTROYED) {
                    logger.w("${requireContext()}, ignore show on a destroyed container, [$material]")

                    // Exceptions from destroy are swallowed so that the timeout cancel and
                    // SHOW_FAIL still run.
                    try {
                        material.destroy()
                    } catch (ignore: Exception) {
                    }
                    cancelTimeoutJob()
                    setState(AdState.SHOW_FAIL)
                } else {
                    logger.d("${requireContext()}, waiting container life, [$material]")
                    activeOwner.getLifecycle()
                        .addObserver(OnResumeRunObserver(true, Runnable {
                            prepareShow(material, container, activeOwner)
                        }))
                }
            } else {
                prepareShow(material, container, null)
            }
        }

        fun hasMaterial(): Boolean {
            return listener.material != null
        }

        /**
         * Starts the material's show with the shared listener, then ties the material to the
         * owner's lifecycle via MaterialLifecycleObserver and records how to detach it.
         */
        private fun prepareShow(material: Ad, container: AdContainer, owner: LifecycleOwner?) {
            logger.i("${requireContext()}, prepare show [$material]")
            material.show(meta, null, container, listener)
            if (owner != null) {
                val observer = MaterialLifecycleObserver(material)
                val lifecycle = owner.getLifecycle()
                lifecycle.addObserver(observer)
                sessionState.observerCleanup =
                    ObserverRemover(lifecycle, observer)
            }
        }

        /**
         * Only clears observerCleanup if it still refers to this remover, so that a newer remover
         * stored later is not lost.
         */
        inner class ObserverRemover(
            private val lifecycle: Lifecycle,
            private val observer: MaterialLifecycleObserver
        ) : Runnable {
            override fun run() {
                lifecycle.removeObserver(observer)
                if (sessionState.observerCleanup == this) {
                    sessionState.observerCleanup = null
                }
            }
        }
    }

    /**
     * Reports nothing until ShowHandler has assigned a material.
     */
    inner class ShowListener(private val owner: AdSession) : AdStateListener() {
        var material: Ad? = null
        override fun onAdStateChanged(
            adState: AdState,
            code: Int,
            errMsg: String
        ) {
            val m = material ?: return
            logger.i("${requireContext()}; adState:$adState $code,$errMsg")
            // The state goes to the machine before any tracking for it.
            setState(adState)
            val extra: MutableMap<String, Any> = sessionState.appendSeqs(ArrayMap())
            // Error parameters are attached only when the code is non-zero or the message is
            // non-empty.
            if (code != 0 || errMsg.isNotEmpty()) {
                AdTracker.putErrorParams(code, errMsg, extra)
            }
            AdTracker.onAdStateChanged(m, adState, meta, extra)
            AdShowTracker.instance.trackState(
                meta,
                requireContext(),
                adState,
                m.getAdId(), null, m,
                owner,
                if (adState.isError()) "(err:$code, $errMsg)" else ""
            )
            // Each SHOWING report runs a fresh AdShowStat with the current sequence values.
            if (adState == AdState.SHOWING) {
                AdShowStat(requireContext(), meta, sessionState.appendSeqs(null)).run()
            }
        }
    }
}
