/*
 * Puts source keys into one form so that " AdNet " and "adnet" compare equal.
 */
package ad.config

object SourceKeys {
    /** Source keys compare trimmed and in lower case. */
    fun normalize(sourceKey: String): String = sourceKey.trim().lowercase()
}
