/*
 * Lazily creates one value through the subclass's create(), double-checked under a lock; setValue
 * overwrites it directly without calling create.
 */
package com.mc.gates.manager

abstract class LazySingleton<T> {
    @Volatile
    private var value: T? = null
    private val lock = Any()
    fun getOrCreate(): T {
        return value ?: synchronized(lock) {
            value ?: create().also {
                value = it
            }
        }
    }

    fun setValue(value: T) {
        this.value = value
    }

    protected abstract fun create(): T
}
