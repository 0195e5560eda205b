package net.selnofen

import okhttp3.internal.http2.ErrorCode
import okhttp3.internal.http2.Header
import okio.BufferedSource

/**
 * A protocol frame listener.
 */
interface FrameListener {

    /**
     * Receives the request headers of a stream.
     */
    fun onRequestHeaders(streamId: Int, requestHeaders: List<Header>): Boolean

    /**
     * Receives the response headers of a stream.
     */
    fun onResponseHeaders(streamId: Int, responseHeaders: List<Header>, inFinished: Boolean): Boolean

    /**
     * Receives incoming data on a stream. Implementations must either read all `length` bytes, or
     * call `source.skip(length)` before returning.
     */
    fun onData(streamId: Int, source: BufferedSource, length: Int, inFinished: Boolean): Boolean

    /** Receives the error code of a stream that was reset. */
    fun onRstStream(streamId: Int, errorCode: ErrorCode)

    /**
     * NONE is a shared no-op listener for callers that do not handle frames.
     */
    companion object FrameListeners {
        @JvmField
        val NONE: FrameListener = NoOpFrameListener()

        /** Accepts every stream and skips any incoming data. */
        private class NoOpFrameListener : FrameListener {
            // Returns true for every stream, so none is refused.
            override fun onRequestHeaders(streamId: Int, requestHeaders: List<Header>): Boolean {
                return true
            }

            override fun onResponseHeaders(streamId: Int, responseHeaders: List<Header>, inFinished: Boolean): Boolean {
                return true
            }

            override fun onData(streamId: Int, source: BufferedSource, length: Int, inFinished: Boolean): Boolean {
                // The onData contract requires all length bytes to be consumed before returning,
                // so unread data is skipped rather than left in the source.
                source.skip(length.toLong())
                return true
            }

            // Resets are ignored, since this listener keeps no stream state.
            override fun onRstStream(streamId: Int, errorCode: ErrorCode) {}
        }
    }
}
