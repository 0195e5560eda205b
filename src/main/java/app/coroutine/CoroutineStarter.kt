package app.coroutine

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.probeCoroutineCreated
import kotlinx.coroutines.internal.f0_2
import kotlinx.coroutines.internal.recoverStackTrace
import kotlinx.coroutines.internal.restoreThreadContext
import kotlinx.coroutines.internal.updateThreadContext
import lg.b0_2
import lg.c3_2
import lg.m2_2

object CoroutineStarter {
    @JvmStatic
    fun <R, T> startUndispatched(block: (R, Continuation<T>) -> Any?, receiver: R, completion: Continuation<T>) {
        // block receives the probed continuation, so every resume below goes through it rather
        // than through completion directly.
        val continuation = probeCoroutineCreated(completion)
        val result = runCatching {
            val ctx = completion.context
            // The completion's thread context is installed only while block runs synchronously;
            // finally restores it even when block throws.
            val value = updateThreadContext(ctx, null)
            try {
                block(receiver, continuation)
            } finally {
                restoreThreadContext(ctx, value)
            }
        }
        result.onSuccess {
            // A suspended block resumes the continuation itself later, so resuming here as well
            // would resume it twice.
            if (it !== COROUTINE_SUSPENDED) {
                it as T
                return continuation.resumeWith(Result.success(it))
            }
        }.onFailure {
            // Anything thrown by block is delivered to the continuation as a failure instead of
            // propagating to the caller.
            continuation.resumeWith(Result.failure(it))
        }
    }

    @JvmStatic
    fun <T, R> invokeSafely(
        cc: f0_2<in T>,
        receiver: R,
        block: (R, Continuation<T>) -> Any?
    ): Any? {
        val result = runCatching {
            block(receiver, cc)
        }.getOrElse {
            b0_2(it)
        }
        // When block suspended, cc is resumed later by block itself, so nothing is recorded here.
        if (result === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
        val state = cc.n0(result)
        when {
            state === m2_2.b -> return COROUTINE_SUSPENDED
            state is b0_2 -> throw recoverStackTrace(state.a, cc.c)
            else -> return m2_2.h(state)
        }
    }

    @JvmStatic
    fun <T, R> invokeSafelyOrResume(
        cc: f0_2<in T>,
        receiver: R,
        block: (R, Continuation<T>) -> Any?
    ): Any? {
        val result = runCatching {
            block(receiver, cc)
        }.getOrElse {
            b0_2(it)
        }
        if (result === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
        val state = cc.n0(result)
        when {
            state === m2_2.b -> return COROUTINE_SUSPENDED
            state is b0_2 -> {
                val cause = state.a
                // 异常不是由当前协程自身产生时直接抛出
                if (cause !is c3_2 || cause.a !== cc) {
                    throw recoverStackTrace(cause, cc.c)
                }
                // When the cause is tied to cc itself, block's own outcome decides: its exception
                // is rethrown, otherwise its value is returned unchanged.
                if (result is b0_2) {
                    throw recoverStackTrace(result.a, cc.c)
                }
                return result
            }
            else -> return m2_2.h(state)
        }
    }
}
