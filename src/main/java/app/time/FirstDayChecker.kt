/*
 * Wraps DateUtils.checkSameDay in a Check, drops the Calendar, and is reached through one shared
 * instance.
 */
package app.time

/** Tells whether a first-active time is today (the user's first day). */
class FirstDayChecker private constructor() {
    fun check(activeAt: Long) = Check(DateUtils.checkSameDay(activeAt).first)

    class Check(val result: Boolean)

    companion object {
        val instance = FirstDayChecker()
    }
}
