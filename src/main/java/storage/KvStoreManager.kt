/*
 * Caches one PrefsKeyValueStore per name, so every open of a name returns the same store. Each
 * store reads and writes its own private SharedPreferences file.
 */
package storage

import android.content.Context
import android.content.SharedPreferences
import holder.ApplicationHolder
import java.util.concurrent.ConcurrentHashMap

/** Opens named stores, each backed by the SharedPreferences file of that name. */
class KvStoreManager private constructor() {

    private val stores = ConcurrentHashMap<String, KeyValueStore>()

    /**
     * Kotlin's getOrPut on a ConcurrentMap uses putIfAbsent, so concurrent opens of one name still
     * share one store, though a spare instance may be built and dropped.
     */
    fun open(name: String): KeyValueStore = stores.getOrPut(name) { PrefsKeyValueStore(name) }

    private class PrefsKeyValueStore(private val name: String) : KeyValueStore {
        // Opened on first use, so a store may be declared before the application is set.
        private val prefs: SharedPreferences by lazy {
            ApplicationHolder.getContext().getSharedPreferences(name, Context.MODE_PRIVATE)
        }

        override fun getInt(key: String, def: Int) = prefs.getInt(key, def)
        /**
         * Writes use apply, which commits to disk in the background while the in-memory value
         * changes at once.
         */
        override fun putInt(key: String, value: Int) = prefs.edit().putInt(key, value).apply()
        override fun getLong(key: String, def: Long) = prefs.getLong(key, def)
        override fun putLong(key: String, value: Long) = prefs.edit().putLong(key, value).apply()
        /**
         * The elvis covers a null that getString can return, handing back def instead.
         */
        override fun getString(key: String, def: String) = prefs.getString(key, def) ?: def
        override fun putString(key: String, value: String) = prefs.edit().putString(key, value).apply()
    }

    companion object {
        /**
         * Created eagerly with the companion; getInstance is JvmStatic so Java callers can reach
         * it directly.
         */
        private val INSTANCE = KvStoreManager()

        @JvmStatic
        fun getInstance() = INSTANCE
    }
}
