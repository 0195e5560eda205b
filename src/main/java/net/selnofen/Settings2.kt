/*
 * Holds up to ten integer settings, with bits in flags recording which indexes have been set;
 * merge copies only the set entries of another instance, overwriting these.
 */
package net.selnofen

class Settings2 {
    fun size(): Int {
        // Counts set bits, so setting indexes 1 and 4 gives 2, and setting 1 twice still counts
        // once.
        return flags.countOneBits()
    }

    fun set(index: Int, value: Int): Settings2 {
        // Indexes outside 0 to 9 are ignored, leaving flags and values unchanged.
        if (index in 0 until SETTINGS_COUNT) {
            flags = flags or (1 shl index)
            values[index] = value
        }
        return this
    }

    /**
     * An unset index reads as 0, which is why the OrDefault methods check isSet first.
     */
    fun valueAt(index: Int): Int = values[index]
    fun isSet(index: Int) = (flags and (1 shl index)) != 0

    fun slot1OrDefault(): Int = if (isSet(1)) valueAt(1) else -1

    fun slot4OrMax(): Int = if (isSet(4)) valueAt(4) else Int.MAX_VALUE

    fun slot5OrDefault(default: Int): Int = if (isSet(5)) valueAt(5) else default

    fun slot7OrDefault(): Int = if (isSet(7)) valueAt(7) else 65535

    fun merge(other: Settings2) {
        for (i in 0 until SETTINGS_COUNT) {
            if (other.isSet(i)) {
                set(i, other.valueAt(i))
            }
        }
    }

    private var flags = 0
    private val values = IntArray(SETTINGS_COUNT)
    companion object {
        const val SETTINGS_COUNT = 10

    }
}
