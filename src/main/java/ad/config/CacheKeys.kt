/*
 * Prefixes the source key unchanged, so "x" becomes "ad:cache:x" and "X" gets a different key.
 */
package ad.config

/** The key ads from one source are cached under. */
object CacheKeys {
    fun build(sourceKey: String): String = "ad:cache:$sourceKey"
}
