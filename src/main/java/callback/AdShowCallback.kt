/*
 * A fun interface, so a Kotlin lambda converts to it directly.
 */
package callback

/** Receives two values (the two-argument counterpart of ParamCallback). */
fun interface AdShowCallback<A, B> {
    fun accept(a: A, b: B)
}
