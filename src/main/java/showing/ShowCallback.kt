/*
 * A single-method callback that shows a material of type A inside a container of type C.
 */
package showing

/** Shows a material in a container. */
interface ShowCallback<A, C> {
    fun invoke(material: A, container: C)
}
