/*
 * Reads and writes primitive values and Gson-encoded objects in one private SharedPreferences
 * file, opened on first use.
 */
package storage

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import holder.ApplicationHolder

/** Cached values and objects (as gson JSON) in the "gates:cache" SharedPreferences file. */
object CacheReader {
    private val gson = Gson()
    /**
     * Lazy, so the application context is needed only at the first read or write.
     */
    private val prefs: SharedPreferences by lazy {
        ApplicationHolder.getContext().getSharedPreferences("gates:cache", Context.MODE_PRIVATE)
    }

    fun getLong(key: String, def: Long) = prefs.getLong(key, def)
    /**
     * apply writes to disk in the background, while reads see the new value at once.
     */
    fun putLong(key: String, value: Long) = prefs.edit().putLong(key, value).apply()
    fun getString(key: String, def: String) = prefs.getString(key, def) ?: def
    fun putString(key: String, value: String) = prefs.edit().putString(key, value).apply()

    /** Null when nothing is stored or the stored JSON no longer fits [cls]. */
    fun <T> getObject(key: String, cls: Class<T>): T? {
        val json = prefs.getString(key, null) ?: return null
        return try {
            // Gson's parse errors are RuntimeExceptions, so malformed JSON returns null here.
            gson.fromJson(json, cls)
        } catch (e: RuntimeException) {
            null
        }
    }

    fun putObject(key: String, value: Any) = putString(key, gson.toJson(value))
}
