/*
 * A single atomic flag that is never reset lets exactly one caller through, across threads.
 */
package sync

import java.util.concurrent.atomic.AtomicBoolean

/**
 * A one-shot gate: the first tryOpen/isReady/isOpen call gets
 * true and takes it, every later call false; isUsed tells whether it was taken.
 */
class Gate {
    private val taken = AtomicBoolean(false)
    fun tryOpen(): Boolean = taken.compareAndSet(false, true)
    /**
     * Takes the gate just as tryOpen does, so a check through isReady or isOpen also spends the
     * one opening.
     */
    fun isReady() = tryOpen()
    fun isOpen() = tryOpen()
    fun isUsed() = taken.get()
}
