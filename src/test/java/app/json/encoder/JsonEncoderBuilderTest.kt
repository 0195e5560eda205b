/*
 * Builds a formatter with a custom ObjectEncoder for Point and encodes a mixed map. The expected
 * output keeps insertion order, escapes quotes, writes Date(0) as an ISO-8601 UTC string, writes
 * nulls and primitive arrays as JSON arrays and nests the fields from the Point encoder. A plain
 * Any has no registered encoder, so encoding it throws EncodingException.
 */
package app.json.encoder

import com.google.firebase.encoders.EncodingException
import com.google.firebase.encoders.ObjectEncoder
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class JsonEncoderBuilderTest {
    class Point(val x: Int, val y: Int)

    @Test
    fun formatterWritesJsonAndRefusesUnknownTypes() {
        val formatter = JsonEncoderBuilder().configure { config ->
            config.registerEncoder(Point::class.java, ObjectEncoder<Point> { p, ctx -> ctx.add("x", p.x).add("y", p.y) })
        }.createFormatter()
        val value = linkedMapOf<String, Any?>("s" to "a\"b", "n" to 1.5, "b" to true, "d" to Date(0),
            "l" to listOf(1L, null), "a" to intArrayOf(2, 3), "p" to Point(1, 2))
        assertEquals("""{"s":"a\"b","n":1.5,"b":true,"d":"1970-01-01T00:00:00.000Z","l":[1,null],"a":[2,3],"p":{"x":1,"y":2}}""",
            formatter.encode(value))
        assertThrows(EncodingException::class.java) { formatter.encode(listOf(Any())) }
    }
}
