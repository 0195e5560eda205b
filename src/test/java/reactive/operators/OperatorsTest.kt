/*
 * Builds each of four operator types once over a bare Stream and once over null. The null source
 * must throw a NullPointerException with the message "source is null". FromSingleOperator is only
 * built, over an empty StreamSource.
 */
package reactive.operators

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import reactive.Stream
import reactive.StreamSource

class OperatorsTest {
    @Test
    fun shellsAreBuiltOverAStreamAndRefuseANullSource() {
        val shells = listOf<(Stream<Int>?) -> Stream<Int>>(
            { BufferOperator(it, 16, false, false) {} }, { CallbackOperator(it) },
            { DelegatingOperator(it) }, { WrapperOperator(it) })
        val source = object : Stream<Int>() {}
        for (build in shells) {
            build(source)
            assertEquals("source is null", assertThrows(NullPointerException::class.java) { build(null) }.message)
        }
        FromSingleOperator(object : StreamSource<Int> {})
    }
}
