/*
 * Writes UTF-8 text with a non-ASCII character to a temp file and checks that FileUtils reads back
 * the same bytes and the same string. The file is deleted even when an assertion fails.
 */
package fileutil

import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test

class FileUtilsTest {
    @Test
    fun readsBytesAndText() {
        val f = File.createTempFile("fileutils", ".txt")
        try {
            f.writeBytes("héllo\n".toByteArray(Charsets.UTF_8))
            assertArrayEquals("héllo\n".toByteArray(Charsets.UTF_8), FileUtils.readBytes(f))
            assertEquals("héllo\n", FileUtils.readString(f))
        } finally {
            f.delete()
        }
    }
}
