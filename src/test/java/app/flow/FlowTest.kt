/*
 * Covers three flow helpers. ConsumeQueue hands items one at a time to a callback running in the
 * queue's scope, and each callback pulls the next item itself. ResultCompleteFlow emits Result
 * values, drops a repeat of the current state and goes back to idle after delayMillis on the main
 * looper. StateMachine calls the process registered for a new state with the old and new values.
 */
package app.flow

import android.os.Looper
import callback.AdShowCallback
import java.time.Duration
import java.util.LinkedList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FlowTest {
    @Test
    fun consumeQueueHandsEachItemToItsConsumerInItsScope() {
        // A named single thread lets each recorded item show which thread ran its callback.
        val executor = Executors.newSingleThreadExecutor { Thread(it, "consume") }
        val seen = mutableListOf<String>()
        val done = CountDownLatch(3)
        val queue = ConsumeQueue(LinkedList(listOf("a", "b", "c")), CoroutineScope(executor.asCoroutineDispatcher()),
            AdShowCallback<ConsumeQueue<String>, String> { q, item ->
                seen += "$item@${Thread.currentThread().name}"
                done.countDown()
                // The chain of three continues only because each callback asks for the next item.
                q.consumeNext()
            })
        // The first call must report that it took an item; the rest run on the executor, so the
        // latch waits for them.
        assertTrue(queue.consumeNext())
        assertTrue(done.await(5, TimeUnit.SECONDS))
        executor.shutdown()
        assertEquals(listOf("a@consume", "b@consume", "c@consume"), seen)
    }

    @Test
    fun resultFlowEmitsSuccessAndFailureAndResetsAfterItsDelay() {
        val flow = ResultCompleteFlow<String>(leakGcEnabled = true)
        val seen = mutableListOf<Result<String>>()
        // Unconfined runs the collector inline, so each emit is recorded before the next line
        // runs.
        val job = CoroutineScope(Dispatchers.Unconfined).launch { flow.cancelableStateChangedFlow().collect { seen += it } }
        flow.emitSuccess("a")
        flow.emitSuccess("a") // same state: not delivered again
        // A null cause still arrives as a failure, and its message reads fail.
        flow.emitFailure(null)
        assertEquals(listOf("a", "fail"), seen.map { it.getOrNull() ?: it.exceptionOrNull()!!.message })
        // seen is cleared while the argument is built, so only this failure and what follows it
        // are recorded.
        flow.emitFailure(IllegalStateException("fail").also { seen.clear() })
        // The reset is posted to the main looper, so time has to be advanced on that looper for it
        // to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(flow.delayMillis)) // back to idle
        flow.emitSuccess("a")
        assertEquals(listOf("fail", "a"), seen.map { it.getOrNull() ?: it.exceptionOrNull()!!.message })
        job.cancel()
    }

    @Test
    fun firstStateCompletedFlowDeliversTheFirstResultAfterSubscribing() {
        val flow = ResultCompleteFlow.createDefault()
        // first() subscribes before the emit, so the value emitted afterwards completes it.
        val first = CoroutineScope(Dispatchers.Unconfined).async { flow.firstStateCompletedFlow().first() }
        flow.emitSuccess(1)
        assertTrue(first.isCompleted)
        assertEquals(Result.success(1), first.getCompleted())
    }

    @Test
    fun stateMachineDispatchesTransitionsToRegisteredProcesses() {
        val machine = StateMachine()
        val seen = mutableListOf<String>()
        val process = object : StateMachine.TransitionProcess {
            override fun onTransition(stateMachine: StateMachine, oldState: Int, newState: Int) {
                seen += "$oldState->$newState"
                // The nested setState records 1->2 before the outer call returns.
                if (newState == 1) stateMachine.setState(2) // dispatch runs outside the lock
            }
        }
        machine.registerProcess(1, process)
        machine.registerProcess(2, process)
        machine.setState(1)
        machine.setState(2) // unchanged: nothing dispatched
        machine.setState(3) // no process: only a warning
        // -1024 is the state a new machine starts in.
        assertEquals(listOf("-1024->1", "1->2"), seen)
    }
}
