/*
 * Checks FrameListener.NONE, StreamResetException's message and Settings2's slot merging, all
 * without Robolectric.
 */
package net.selnofen

import okhttp3.internal.http2.ErrorCode
import okio.Buffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class SelnofenTest {
    @Test
    fun noneAcceptsStreamsAndSkipsData() {
        assertTrue(FrameListener.NONE.onRequestHeaders(3, emptyList()))
        val data = Buffer().writeUtf8("abcde")
        // onData is given a length of 3, consumes exactly that many bytes from the buffer and
        // leaves "de" unread.
        assertTrue(FrameListener.NONE.onData(3, data, 3, false))
        assertEquals("de", data.readUtf8())
        assertEquals("stream was reset: CANCEL", StreamResetException(ErrorCode.CANCEL).message)
    }

    @Test
    fun mergeOverwritesOnlySetSlots() {
        val ours = Settings2().set(1, 100).set(4, 5)
        // Slot 7 isn't set yet, so its default 65535 comes back.
        assertEquals(65535, ours.slot7OrDefault())
        // Slot 1 keeps 100 because the other object never set it. Slot 4 takes 9, and slot 7 takes
        // 0 because it is set.
        ours.merge(Settings2().set(4, 9).set(7, 0).set(10, 1))
        assertEquals(100, ours.slot1OrDefault())
        assertEquals(9, ours.slot4OrMax())
        assertEquals(0, ours.slot7OrDefault())
        assertEquals(16384, ours.slot5OrDefault(16384))
        assertEquals(3, ours.size())
        // On an empty Settings2 each accessor gives its own fallback: -1 for slot 1 and
        // Int.MAX_VALUE for slot 4.
        val fresh = Settings2()
        assertEquals(-1, fresh.slot1OrDefault())
        assertEquals(Int.MAX_VALUE, fresh.slot4OrMax())
    }
}
