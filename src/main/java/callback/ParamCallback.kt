/*
 * A fun interface, so a Kotlin lambda can stand in for it.
 */
package callback

/** Receives one value. */
fun interface ParamCallback<T> {
    fun accept(value: T)
}
