/*
 * Runs a suspend block in two ways: started at once on the calling thread, or inside a scope
 * coroutine whose result becomes the coroutine's completion state. startUndispatched installs the
 * completion's thread context around the first run of the block and hands an immediate result or
 * exception to the continuation. The two invoke functions wrap a thrown exception as
 * CompletedExceptionally, push the outcome through makeCompletingOnce, and turn the resulting
 * state into a return value, a suspension marker or a rethrow. The file-level suppression lets the
 * code reach internal coroutine-library members.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.coroutine

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.probeCoroutineCreated
import kotlinx.coroutines.CompletedExceptionally
import kotlinx.coroutines.COMPLETING_WAITING_CHILDREN
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.internal.ScopeCoroutine
import kotlinx.coroutines.internal.recoverStackTrace
import kotlinx.coroutines.internal.restoreThreadContext
import kotlinx.coroutines.internal.updateThreadContext
import kotlinx.coroutines.unboxState

object CoroutineStarter {
    @JvmStatic
    internal fun <R, T> startUndispatched(block: (R, Continuation<T>) -> Any?, receiver: R, completion: Continuation<T>) {
        // The block receives the continuation returned by the debug probe, not the raw completion,
        // so probes can track this coroutine.
        val continuation = probeCoroutineCreated(completion)
        val result = runCatching {
            val ctx = completion.context
            // The returned value must go back to restoreThreadContext; the finally block makes
            // sure this happens even when the block throws.
            val value = updateThreadContext(ctx, null)
            try {
                block(receiver, continuation)
            } finally {
                restoreThreadContext(ctx, value)
            }
        }
        result.onSuccess {
            // When the block suspends, it resumes the continuation itself later, so only a direct
            // return value is delivered here.
            if (it !== COROUTINE_SUSPENDED) {
                it as T
                return continuation.resumeWith(Result.success(it))
            }
        }.onFailure {
            // An exception thrown before the first suspension goes to the continuation rather than
            // to the caller.
            continuation.resumeWith(Result.failure(it))
        }
    }

    @JvmStatic
    internal fun <T, R> invokeSafely(
        cc: ScopeCoroutine<in T>,
        receiver: R,
        block: (R, Continuation<T>) -> Any?
    ): Any? {
        // A throw becomes CompletedExceptionally, so it takes the same completion path as a normal
        // return value.
        val result = runCatching {
            block(receiver, cc)
        }.getOrElse {
            CompletedExceptionally(it)
        }
        if (result === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
        // makeCompletingOnce returns COMPLETING_WAITING_CHILDREN while child coroutines are still
        // running; the caller then suspends and resumes through cc when they finish.
        val state = cc.makeCompletingOnce(result)
        when {
            state === COMPLETING_WAITING_CHILDREN -> return COROUTINE_SUSPENDED
            // recoverStackTrace adds the frames of the waiting caller, reached through cc.uCont,
            // to the rethrown cause.
            state is CompletedExceptionally -> throw recoverStackTrace(state.cause, cc.uCont)
            else -> return state.unboxState()
        }
    }

    @JvmStatic
    internal fun <T, R> invokeSafelyOrResume(
        cc: ScopeCoroutine<in T>,
        receiver: R,
        block: (R, Continuation<T>) -> Any?
    ): Any? {
        // This works like invokeSafely except when the final cause is a
        // TimeoutCancellationException raised by cc itself.
        val result = runCatching {
            block(receiver, cc)
        }.getOrElse {
            CompletedExceptionally(it)
        }
        if (result === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
        val state = cc.makeCompletingOnce(result)
        when {
            state === COMPLETING_WAITING_CHILDREN -> return COROUTINE_SUSPENDED
            state is CompletedExceptionally -> {
                val cause = state.cause
                // 异常不是由当前协程自身产生时直接抛出
                if (cause !is TimeoutCancellationException || cause.coroutine !== cc) {
                    throw recoverStackTrace(cause, cc.uCont)
                }
                // If cc's own timeout is the cause, the block's outcome wins. Its exception is
                // rethrown if it threw. If it caught the timeout and returned, for example 5, then
                // 5 is returned as is, without unboxState.
                if (result is CompletedExceptionally) {
                    throw recoverStackTrace(result.cause, cc.uCont)
                }
                return result
            }
            else -> return state.unboxState()
        }
    }
}
