/*
 * Hands out named loggers, each taken straight from CacheStore.logger.
 */
package logging

object Loggers {
    fun store(name: String) = CacheStore.logger(name)
}
