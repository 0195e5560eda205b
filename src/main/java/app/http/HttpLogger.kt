/*
 * Plugs into an HttpLoggingInterceptor and sends each okhttp log line to util.Logger under the tag
 * "http".
 */
package app.http

import okhttp3.logging.HttpLoggingInterceptor
import util.Logger

/**
 * Writes okhttp's request/response log lines to the debug log.
 */
class HttpLogger : HttpLoggingInterceptor.Logger {
    override fun log(message: String) {
        Logger.debug("http", message)
    }
}
