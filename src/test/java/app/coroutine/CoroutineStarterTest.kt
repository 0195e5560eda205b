/*
 * Drives CoroutineStarter's helpers with lambdas cast to their raw receiver-plus-continuation
 * form, and the suppressed warnings are what allow reaching kotlinx internals such as
 * ScopeCoroutine. startUndispatched must resume the given continuation with the block's value or
 * its exception. invokeSafely returns the value or rethrows. invokeSafelyOrResume tells a timeout
 * owned by its own scope apart from one owned by another job.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package app.coroutine

import java.io.IOException
import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.internal.ScopeCoroutine
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class CoroutineStarterTest {
    /**
     * A suspend lambda with a receiver compiles to a function taking the receiver and a
     * continuation, which is the shape the starter methods accept.
     */
    private fun <T> block(body: suspend String.() -> T) = body as (String, Continuation<T>) -> Any?
    private fun scope() = ScopeCoroutine(EmptyCoroutineContext, Continuation<Int>(EmptyCoroutineContext) {})

    @Test
    fun startsUndispatchedAndInvokesSafely() {
        var got: Result<Int>? = null
        CoroutineStarter.startUndispatched(block { length }, "abc", Continuation(EmptyCoroutineContext) { got = it })
        assertEquals(Result.success(3), got)
        // The exception message is the receiver, so the assertion also proves the block ran with x
        // as this.
        CoroutineStarter.startUndispatched(block<Int> { throw IOException(this) }, "x", Continuation(EmptyCoroutineContext) { got = it })
        assertEquals("x", got!!.exceptionOrNull()!!.message)

        assertEquals(3, CoroutineStarter.invokeSafely(scope(), "abc", block { length }))
        assertThrows(IOException::class.java) { CoroutineStarter.invokeSafely(scope(), "x", block<Int> { throw IOException(this) }) }

        // A timeout of the scope itself gives the block's own result; any other cause is thrown.
        val own = scope()
        assertEquals(7, CoroutineStarter.invokeSafelyOrResume(own, "x", block { own.cancel(TimeoutCancellationException("t", own)); 7 }))
        val other = scope()
        assertThrows(TimeoutCancellationException::class.java) {
            // Here the exception names an unrelated Job rather than the scope, so it escapes like
            // any other cause.
            CoroutineStarter.invokeSafelyOrResume(other, "x", block { other.cancel(TimeoutCancellationException("t", Job())); 7 })
        }
    }
}
