package logging

import java.util.logging.Level

/** A log channel (name, with an optional tag for one-argument calls). */
class Logger(val name: String, private val tag: String = "") {

    fun child(name: String) = CacheStore.logger("${this.name}:$name")
    fun withTag(tag: String) = Logger(name, tag)
    fun tag(tag: String) = withTag(tag)
    fun tagged(tag: String = "") = withTag(tag)

    fun debug(tag: String, msg: String) = logging.log(Level.FINE, name, tag, msg)
    fun info(tag: String, msg: String) = logging.log(Level.INFO, name, tag, msg)
    fun warn(tag: String, msg: String) = logging.log(Level.WARNING, name, tag, msg)
    fun error(tag: String, msg: String) = logging.log(Level.SEVERE, name, tag, msg)
    fun error(tag: String, msg: String, e: Throwable) = logging.log(Level.SEVERE, name, tag, msg, e)
    fun debugAt(tag: String, msg: String) = debug(tag, msg)
    fun errorAt(tag: String, msg: String, e: Throwable) = error(tag, msg, e)

    fun debug(msg: String) = debug(tag, msg)
    fun info(msg: String) = info(tag, msg)
    fun warn(msg: String) = warn(tag, msg)
    fun error(msg: String) = error(tag, msg)
    fun error(msg: String, e: Throwable) = error(tag, msg, e)
    fun wtf(msg: String) = logging.log(Level.SEVERE, name, tag, "WTF: $msg")
    fun d(msg: String) = debug(msg)
    fun i(msg: String) = info(msg)
    fun w(msg: String) = warn(msg)
    fun print(msg: String) = info(msg)

    fun level(level: Level = Level.INFO) = Line(level)

    inner class Line(private val level: Level) {
        fun write(msg: String) = log(level, name, tag, msg)
    }

    companion object {
        fun debug(scope: Logger, tag: String, msg: String) = scope.debug(tag, msg)
        fun info(scope: Logger, tag: String, msg: String) = scope.info(tag, msg)
        fun warn(scope: Logger, tag: String, msg: String) = scope.warn(tag, msg)

        /** [type] names the channel, e.g. CacheStore.LOG_CACHE_TYPE. */
        fun log(type: String, tag: String, msg: String?) = CacheStore.logger(type).info(tag, msg.toString())
    }
}
