/*
 * Hands out show sequence numbers held in memory, so both counters restart at 1 in each process.
 */
package report

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/** Numbers the shows of this run: overall (u_seq) and per placement (p_seq). */
object AdConfigLoader {
    private val all = AtomicInteger()
    private val perPlacement = ConcurrentHashMap<String, AtomicInteger>()

    /**
     * Shows of p1, p2 and then p1 give (1, 1), (2, 1) and (3, 2).
     */
    fun nextSequence(placementId: String): Pair<Int, Int> =
        all.incrementAndGet() to perPlacement.getOrPut(placementId) { AtomicInteger() }.incrementAndGet()
}
