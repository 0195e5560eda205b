/*
 * Every KeyValueStore call is delegated to the store opened under "gates:prefs", which is opened
 * once when the companion initializes. storage opens any other name from the same manager.
 */
package storage

/** The "gates:prefs" store of KvStoreManager, which also opens the other named stores. */
class PrefsStore private constructor(store: KeyValueStore) : KeyValueStore by store {

    /**
     * Returns whatever KvStoreManager opens for that name; the store behind this class is not
     * involved.
     */
    fun storage(name: String) = KvStoreManager.getInstance().open(name)

    companion object {
        val instance = PrefsStore(KvStoreManager.getInstance().open("gates:prefs"))
    }
}
