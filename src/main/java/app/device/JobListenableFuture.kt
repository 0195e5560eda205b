/*
 * Ties a future's outcome to a coroutine Job. The caller stores the value with setResult, then the
 * job's completion is checked against it. Cancellation cancels the future, and failure sets it
 * exceptionally. Every Future method reads the SettableFuture, so listeners and get see only its
 * state.
 */
package app.device

import androidx.work.impl.utils.futures.SettableFuture
import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.CancellationException
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import kotlinx.coroutines.Job

/**
 * A [ListenableFuture] that mirrors the completion of a [Job] into a [SettableFuture].
 *
 * [R] is the expected value type.
 */
class JobListenableFuture<R>(
    job: Job,
    underlying: SettableFuture<R> = SettableFuture.create()
) : ListenableFuture<R> {
    private val job: Job
    private val future: SettableFuture<R>

    init {
        future = underlying
        this.job = job
        job.invokeOnCompletion { th ->
            if (th == null) {
                // setResult must be called before the job completes normally. Otherwise require
                // throws IllegalArgumentException inside the completion handler.
                require(future.isDone())
            } else if (th is CancellationException) {
                future.cancel(true)
            } else {
                // The cause is stored when there is one, so get wraps the underlying error in
                // ExecutionException.
                future.setException(th.cause ?: th)
            }
        }
    }

    /**
     * Forwarded method.
     */
    override fun addListener(listener: Runnable, executor: Executor) {
        future.addListener(listener, executor)
    }

    /* Forwarded methods. */
    fun setResult(result: R) {
        future.set(result)
    }

    override fun cancel(mayInterruptIfRunning: Boolean): Boolean {
        // Cancels only the future; the job is not cancelled here.
        return future.cancel(mayInterruptIfRunning)
    }

    @Throws(ExecutionException::class, InterruptedException::class)
    override fun get(): R {
        return future.get()
    }

    @Throws(
        ExecutionException::class,
        InterruptedException::class,
        TimeoutException::class
    )
    override fun get(timeout: Long, unit: TimeUnit): R {
        return future[timeout, unit]
    }

    override fun isCancelled(): Boolean {
        return future.isCancelled
    }

    override fun isDone(): Boolean {
        return future.isDone
    }
}
