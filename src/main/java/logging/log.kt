/*
 * Formats a channel-tagged line and hands it, with any throwable, to the writer that LogManager's
 * holder returns or creates.
 */
package logging

import java.util.logging.Level

/** Writes one line of [channel] through the LogManager's writer. */
fun log(level: Level, channel: String, tag: String, msg: String?, t: Throwable? = null) {
    // An empty tag drops the tag and colon: channel "ad", tag "", msg "hi" gives "[ad] hi".
    val line = if (tag.isEmpty()) "[$channel] $msg" else "[$channel] $tag: $msg"
    val writer = LogManager.getHolder().getOrCreate()
    if (t == null) writer.log(level, line) else writer.logThrowable(level, line, t)
}
