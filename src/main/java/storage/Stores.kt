/*
 * A singleton whose storage call returns the KvStoreManager instance itself.
 */
package storage

/** Access to KvStoreManager's named stores. */
class Stores private constructor() {

    fun storage() = KvStoreManager.getInstance()

    companion object {
        val instance = Stores()
    }
}
