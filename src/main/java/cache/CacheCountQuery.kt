/*
 * Any exception from the count becomes a failed Result, and an unknown position counts zero.
 */
package cache

/** How many loaded ads wait in the cache for a position. */
class CacheCountQuery {
    fun query(position: String): Result<Int?> = runCatching { AdCache.instance.count(position) }
}
