/*
 * Declares int, long and string reads with defaults, and writes, for one store.
 */
package storage

/** A named key-value store (one SharedPreferences file). */
interface KeyValueStore {
    fun getInt(key: String, def: Int): Int
    fun putInt(key: String, value: Int)
    /**
     * setInt is another name for putInt.
     */
    fun setInt(key: String, value: Int) = putInt(key, value)
    fun getLong(key: String, def: Long): Long
    fun putLong(key: String, value: Long)
    fun getString(key: String, def: String): String
    fun putString(key: String, value: String)
}
