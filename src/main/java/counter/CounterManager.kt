package counter

import app.start.DailyCounter
import storage.PrefsStore

/** Counts ad shows (all and today, video apart) and knows the user's group (ugroup). */
class CounterManager private constructor() {
    private val store get() = PrefsStore.instance.storage("gates:counter")
    private val shows by lazy { DailyCounter("show:all", store) }
    private val videoShows by lazy { DailyCounter("show:video", store) }

    fun addShow(video: Boolean) {
        shows.add()
        if (video) videoShows.add()
    }

    /** @param today whether to compute the today counts (0 otherwise). */
    fun getStats(today: Boolean) = Stats(
        shows.totalCount, videoShows.totalCount,
        if (today) shows.todayCount else 0, if (today) videoShows.todayCount else 0
    )

    /** The ugroup UgroupStore wrote last, "" before any. */
    fun getCurrentUgroup(): String = PrefsStore.instance.getString("cugroup", "")

    class Stats(val adShowTimesAll: Int, val videoAdShowTimesAll: Int, val adShowTimesToday: Int, val videoAdShowTimesToday: Int)

    companion object {
        val instance = CounterManager()
    }
}
