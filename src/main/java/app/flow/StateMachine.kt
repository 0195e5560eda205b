/*
 * Keeps one integer state. On each change it calls the TransitionProcess registered for the new
 * state, passing the old and new values. setState swaps the value under a lock and dispatches
 * outside it.
 */
package app.flow

import androidx.collection.SparseArrayCompat

class StateMachine {

    private val processes = SparseArrayCompat<TransitionProcess>()

    // 初始未设置状态
    private var state = -1024

    private fun dispatchTransition(oldState: Int, newState: Int) {
        // Only the target state's process runs. With none registered, a warning naming both states
        // is logged.
        processes.get(newState)?.apply {
            onTransition(this@StateMachine, oldState, newState)
        } ?: logging.Logger.warn(
            logging.CacheStore.DEFAULT.withTag("machine"),
            "",
            "no process found for state [$newState] from [${oldState}]",
        )
    }

    fun setState(newState: Int) {
        val oldState = synchronized(this@StateMachine) {
            val oldState = this@StateMachine.state
            // Setting the current state again returns early, so nothing is dispatched.
            if (oldState == newState) return
            this@StateMachine.state = newState
            return@synchronized oldState
        }
        dispatchTransition(oldState, newState)
    }

    fun registerProcess(
        state: Int, process: TransitionProcess,
    ) {
        // put replaces any process already registered for that state.
        this@StateMachine.processes.put(state, process)
    }

    companion object Factory

    interface TransitionProcess {
        fun onTransition(
            stateMachine: StateMachine, oldState: Int, newState: Int
        )
    }

}
