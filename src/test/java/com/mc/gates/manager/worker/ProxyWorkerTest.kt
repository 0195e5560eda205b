/*
 * Tests ProxyWorker, which runs an ILoopWorker class under WorkManager and enqueues the next run
 * while shouldLoop holds. TwoRuns keeps its results in a static list to show two runs and then a
 * stop. Hourly always loops with a delay, to check that a rescheduled run keeps the first run's
 * constraints. Work is unique per worker class name, which state() uses to look up its WorkInfos.
 */
package com.mc.gates.manager.worker

import android.os.Looper
import androidx.work.Data
import androidx.work.NetworkType
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.WorkForegroundUpdater
import androidx.work.impl.utils.WorkProgressUpdater
import kotlinx.coroutines.runBlocking
import loopworker.ILoopWorker
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import sdk.core.FreshProcessRunner
import java.time.Duration
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(FreshProcessRunner::class)
class ProxyWorkerTest {
    class TwoRuns : ILoopWorker {
        /**
         * The first run succeeds and any later run fails, so results become true, then false.
         */
        override suspend fun work() = results.size == 0
        override fun onWorkResult(success: Boolean) { results += success }
        /**
         * After two results the loop stops, so no third run is enqueued.
         */
        override fun shouldLoop() = results.size < 2
        /**
         * Zero delay lets the next run start at once.
         */
        override fun getRestartWorkDelay(success: Boolean) = 0L
        companion object { val results = CopyOnWriteArrayList<Boolean>() }
    }

    class Hourly : ILoopWorker {
        override suspend fun work() = true
        override fun onWorkResult(success: Boolean) {}
        override fun shouldLoop() = true
        /**
         * A nonzero delay keeps the next run enqueued instead of running during the test.
         */
        override fun getRestartWorkDelay(success: Boolean) = 3600L
    }

    private fun state() = WorkManager.getInstance(RuntimeEnvironment.getApplication())
        .getWorkInfosForUniqueWork(TwoRuns::class.java.name).get().map { it.state }

    @Test
    fun loopsWhileAsked() {
        ProxyWorker.startWorker(TwoRuns::class.java, 0)
        for (i in 0 until 100) {
            // Stops once both results are in and every work of the name is finished, within 100
            // rounds of 50 ms looper time plus a 50 ms sleep.
            if (TwoRuns.results.size == 2 && state().all { it.isFinished }) break
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(50)
        }
        assertEquals(listOf(true, false), TwoRuns.results)
        assertTrue(state().toString(), WorkInfo.State.FAILED in state()) // the last run's work() returned false
    }

    @Test
    fun nextRunKeepsTheConstraints() {
        val app = RuntimeEnvironment.getApplication()
        ProxyWorker.enqueueWorker(Hourly::class.java, 3_600_000) { it.setRequiredNetworkType(NetworkType.CONNECTED) }
        // The run is made here, on the test's thread: WorkManager's inline test executors may deadlock when it runs beside the looper.
        val wm = WorkManagerImpl.getInstance(app)
        // The input names the loop worker class under key_clazz_name, the key ProxyWorker reads to
        // create it.
        val input = Data.Builder().putString("key_clazz_name", Hourly::class.java.name).build()
        // The parameters are built from WorkManagerImpl's own executor, factory and database, with
        // run attempt 0 and Runnable::run executing inline.
        val params = WorkerParameters(UUID.randomUUID(), input, emptyList(), WorkerParameters.RuntimeExtras(), 0, Runnable::run,
            wm.workTaskExecutor, wm.configuration.workerFactory, WorkProgressUpdater(wm.workDatabase, wm.workTaskExecutor),
            WorkForegroundUpdater(wm.workDatabase, wm.processor, wm.workTaskExecutor))
        runBlocking { ProxyWorker(app, params).doWork() }
        // doWork enqueued the next run under the same unique name; single fails unless exactly one
        // is ENQUEUED.
        val next = wm.getWorkInfosForUniqueWork(Hourly::class.java.name).get().single { it.state == WorkInfo.State.ENQUEUED }
        // The network constraint set in enqueueWorker's block must carry over to the next run's
        // WorkSpec.
        assertEquals(NetworkType.CONNECTED, wm.workDatabase.workSpecDao().getWorkSpec(next.id.toString()).constraints.requiredNetworkType)
    }
}
