package logging

import java.util.concurrent.ConcurrentHashMap

/** Keeps one Logger per channel name. */
object CacheStore {
    const val LOG_CACHE_TYPE = "cache"

    private val loggers = ConcurrentHashMap<String, Logger>()

    @JvmField
    val DEFAULT = logger("app")

    fun logger(name: String): Logger = loggers.getOrPut(name) { Logger(name) }
    fun getLogger(name: String) = logger(name)
    fun tag(name: String) = logger(name)
    fun scope(name: String) = logger(name)
    fun configureCache(name: String) = Builder(name)

    fun log(tag: String, msg: String) = DEFAULT.info(tag, msg)
    fun log(tag: String, msg: String, t: Throwable) = DEFAULT.error(tag, msg, t)

    class Builder(private val name: String) {
        fun create() = logger(name)
    }
}
