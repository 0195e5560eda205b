/*
 * Checks logging from app start to app end. LogManager's holder creates an XLogWriter, and lines
 * logged before onTerminate reach the single file under filesDir/xlog together with the start
 * line. Lines logged after onTerminate don't reach it.
 */
package com.mc.gates.log_turbo

import logging.CacheStore
import logging.LogManager
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import sdk.core.FreshProcessRunner
import xlog.XLogWriter
import java.io.File

@RunWith(FreshProcessRunner::class)
class LogAppCallbackTest {
    @Test
    fun logSetup() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(LogManager.getHolder().getOrCreate() is XLogWriter)
        CacheStore.DEFAULT.info("t", "line while open")
        app.onTerminate()
        CacheStore.DEFAULT.info("t", "line after close")
        // single() fails unless the writer made exactly one file.
        val log = File(app.filesDir, "xlog").listFiles()!!.single().readText()
        assertTrue(log, log.contains("log started") && log.contains("line while open"))
        assertFalse(log.contains("line after close"))
    }
}
