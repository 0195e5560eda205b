/*
 * Builds a minimal JPEG by hand and checks that ExifOrientation.getOrientation reports 90 for it
 * and 0 for three bytes that aren't a JPEG.
 */
package exif

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ExifOrientationTest {
    @Test
    fun readsRotationAndGivesZeroOnBadBytes() {
        // SOI, APP1 "Exif" with one big-endian IFD entry: Orientation (0x0112) = 6 (rotate 90), EOI.
        val tiff = intArrayOf(0x4D, 0x4D, 0, 0x2A, 0, 0, 0, 8, 0, 1, 0x01, 0x12, 0, 3, 0, 0, 0, 1, 0, 6, 0, 0, 0, 0, 0, 0)
        val app1 = "Exif".toByteArray() + byteArrayOf(0, 0) + tiff.map { it.toByte() }
        // A JPEG segment length counts its own two length bytes. app1 is 4 + 2 + 26 = 32 bytes, so
        // len is 34, written high byte first.
        val len = app1.size + 2
        val jpeg = byteArrayOf(0xFF.toByte(), 0xD8.toByte(), 0xFF.toByte(), 0xE1.toByte(), (len shr 8).toByte(), len.toByte()) +
            app1 + byteArrayOf(0xFF.toByte(), 0xD9.toByte())
        assertEquals(90, ExifOrientation.getOrientation(jpeg))
        assertEquals(0, ExifOrientation.getOrientation(byteArrayOf(1, 2, 3)))
    }
}
