/*
 * Declares the contract for a repeating background job: it works, hears its result, and decides
 * whether and when to run again.
 */
package loopworker

import java.util.concurrent.TimeUnit

/**
 * A job that ProxyWorker runs through WorkManager and runs again while shouldLoop() says so.
 * Implementations need a public no-argument constructor: ProxyWorker creates them by reflection.
 */
interface ILoopWorker {
    /** Does the job; true on success. */
    suspend fun work(): Boolean

    fun onWorkResult(success: Boolean)

    fun shouldLoop(): Boolean

    /** Seconds until the next run. */
    fun getRestartWorkDelay(success: Boolean): Long

    /**
     * Turns seconds from getRestartWorkDelay into milliseconds, e.g. 30 becomes 30000.
     */
    fun toDelayMillis(delay: Long): Long = TimeUnit.SECONDS.toMillis(delay)
}
