/*
 * One shared instance keeps, per position, a FIFO queue of ads and a FIFO list of waiting
 * callbacks, all guarded by its lock. put hands a new ad to the oldest waiter, or queues it when
 * no one waits. takeOrWait takes an ad at once or registers its callback for the next put.
 */
package cache

import api.Ad
import pool.MergedPool

/**
 * Loaded ads waiting for a show, per position. A show that finds none waits for the next ad put
 * for its position; a position with none may take one from a position of the same group.
 */
class AdCache private constructor() {
    private val ads = LinkedHashMap<String, ArrayDeque<Ad>>()
    private val waiters = LinkedHashMap<String, MutableList<(Ad) -> Unit>>()

    @Synchronized fun size() = ads.values.sumOf { it.size }
    @Synchronized fun count(position: String) = ads[position]?.size ?: 0

    fun reset() {
        val dropped = synchronized(this) { ads.values.flatten().also { ads.clear() } }
        dropped.forEach { it.destroy() }
    }

    fun put(position: String, ad: Ad) {
        val waiter = synchronized(this) {
            waiters[position]?.removeFirstOrNull() ?: run { ads.getOrPut(position) { ArrayDeque() }.addLast(ad); null }
        }
        // The waiter is called outside the lock, so its code never runs while the cache is held.
        waiter?.invoke(ad)
    }

    @Synchronized
    fun take(position: String): Ad? = (listOf(position) + MergedPool.instance.peers(position))
        .firstNotNullOfOrNull { ads[it]?.removeFirstOrNull() }

    fun takeOrWait(position: String, waiter: (Ad) -> Unit) {
        // Taking and registering happen under one lock, so an ad put in between cannot slip past
        // the waiter.
        val ad = synchronized(this) { take(position) ?: run { waiters.getOrPut(position) { mutableListOf() }.add(waiter); null } }
        ad?.let(waiter)
    }

    @Synchronized
    fun cancelWait(position: String, waiter: (Ad) -> Unit) {
        // Removes only the same callback object that was registered.
        waiters[position]?.remove(waiter)
    }

    companion object {
        val instance = AdCache()
    }
}
