/*
 * Checks ObservableUtils' free functions over an iterator source. take(3) of four items followed
 * by map gives three strings through toList. join with limit 2 cuts after two items. toIterable
 * hands every item back.
 */
package sequences

import org.junit.Assert.assertEquals
import org.junit.Test

class ObservableUtilsTest {
    @Test
    fun fromTakeMapJoinToListToIterable() {
        val mapped = ObservableUtils.map(ObservableUtils.take(ObservableUtils.from(listOf(1, 2, 3, 4).iterator()), 3),
            { n: Int -> "<$n>" })
        assertEquals(listOf("<1>", "<2>", "<3>"), ObservableUtils.toList(mapped))
        // mask 1|16|32: separator, truncated and selector take their defaults (", ", "...", none)
        assertEquals("[1, 2, ...]", ObservableUtils.join(ObservableUtils.from(listOf(1, 2, 3).iterator()),
            null, "[", "]", 2, null, null, 1 or 16 or 32, null))
        assertEquals(listOf(5, 6), ObservableUtils.toIterable(ObservableUtils.from(listOf(5, 6).iterator())).toList())
    }
}
