/*
 * Checks that JobListenableFuture follows the Job it wraps. A value given to setResult comes back
 * from get once the job completes, and listeners run at that point. Cancelling the job cancels the
 * future, and a job that fails hands its exception to get as the cause of an ExecutionException.
 */
package app.device

import java.io.IOException
import java.util.concurrent.ExecutionException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Job
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class JobListenableFutureTest {
    @Test
    fun followsItsJob() {
        val done = Job()
        val result = JobListenableFuture<String>(done)
        var heard = false
        // Runnable::run as the executor runs the listener on the completing thread, so heard can
        // be checked straight after complete.
        result.addListener({ heard = true }, Runnable::run)
        result.setResult("x")
        done.complete()
        assertEquals("x", result.get())
        assertTrue(heard)

        val cancelled = Job()
        val f2 = JobListenableFuture<String>(cancelled)
        cancelled.cancel()
        assertTrue(f2.isCancelled)

        val failed = CompletableDeferred<Unit>()
        val f3 = JobListenableFuture<String>(failed)
        failed.completeExceptionally(IOException("boom"))
        assertTrue(assertThrows(ExecutionException::class.java) { f3.get() }.cause is IOException)
    }
}
