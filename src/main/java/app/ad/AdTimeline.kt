/*
 * Holds the millisecond timestamps for one ad's load and show stages, along with load error
 * details. Each duration is the difference between two of these timestamps, and it is clamped at
 * zero. A stage that is still 0 or marked out of order therefore gives 0 instead of a negative
 * number.
 */
package app.ad

class AdTimeline {
    var loadStartedAt = 0L
    var loadedAt = 0L
    var timeoutAt = 0L
    var showStartedAt = 0L
    var showedAt = 0L
    var impressedAt = 0L
    var closedAt = 0L
    var endedAt = 0L
    var resultCode = 0
    var loadErrorCode = -1
    var loadErrorMessage = ""
    var showErrorMessage = ""
        private set

    fun currentTime(): Long = System.currentTimeMillis()

    /**
     * Example: loadStartedAt 1000 and loadedAt 1350 give 350. If loadedAt is still 0, the
     * difference of -1000 is clamped to 0.
     */
    fun getLoadDuration(): Long {
        return (loadedAt - loadStartedAt).coerceAtLeast(0L)
    }

    fun getShowDelay(): Long {
        return (showStartedAt - loadedAt).coerceAtLeast(0L)
    }

    /**
     * Measured from loadedAt rather than showStartedAt, so this covers the wait before showing
     * plus the showing itself.
     */
    fun getShowLatency(): Long {
        return (showedAt - loadedAt).coerceAtLeast(0L)
    }

    fun getCloseDuration(): Long {
        return (closedAt - loadedAt).coerceAtLeast(0L)
    }

    fun getImpressionDuration(): Long {
        return (impressedAt - showedAt).coerceAtLeast(0L)
    }

    fun getEndDuration(): Long {
        return (endedAt - showedAt).coerceAtLeast(0L)
    }

    // Show error codes are not recorded.
    fun setShowErrorCode(errorCode: Int) {

    }

    // Show error messages are not recorded.
    fun setShowErrorMsg(msg: String) {

    }
}
