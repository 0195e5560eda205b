package com.mc.gates.manager.worker

import android.os.Looper
import androidx.work.WorkInfo
import androidx.work.WorkManager
import loopworker.ILoopWorker
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import sdk.core.FreshProcessRunner
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(FreshProcessRunner::class)
class ProxyWorkerTest {
    class TwoRuns : ILoopWorker {
        override suspend fun work() = results.size == 0
        override fun onWorkResult(success: Boolean) { results += success }
        override fun shouldLoop() = results.size < 2
        override fun getRestartWorkDelay(success: Boolean) = 0L
        companion object { val results = CopyOnWriteArrayList<Boolean>() }
    }

    private fun state() = WorkManager.getInstance(RuntimeEnvironment.getApplication())
        .getWorkInfosForUniqueWork(TwoRuns::class.java.name).get().map { it.state }

    @Test
    fun loopsWhileAsked() {
        ProxyWorker.startWorker(TwoRuns::class.java, 0)
        for (i in 0 until 100) {
            if (TwoRuns.results.size == 2 && state().all { it.isFinished }) break
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(50)
        }
        assertEquals(listOf(true, false), TwoRuns.results)
        assertTrue(state().toString(), WorkInfo.State.FAILED in state()) // the last run's work() returned false
    }
}
