/*
 * Reads the EXIF rotation in degrees from in-memory image bytes, and returns 0 if parsing throws.
 */
package exif

import androidx.exifinterface.media.ExifInterface
import java.io.ByteArrayInputStream

object ExifOrientation {

    private fun readOrientation(bytes: ByteArray): Int =
        ExifInterface(ByteArrayInputStream(bytes)).rotationDegrees

    fun getOrientation(bytes: ByteArray): Int =
        try {
            readOrientation(bytes)
        } catch (e: Exception) {
            0
        }
}
