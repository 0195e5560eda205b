package exif

import androidx.exifinterface.media.ExifInterface
import java.io.ByteArrayInputStream

object ExifOrientation {

    private fun readOrientation(bs: ByteArray): Int =
        ExifInterface(ByteArrayInputStream(bs)).rotationDegrees

    /**
     * Any failure reading the EXIF data yields 0, the same value as an unrotated image.
     */
    fun getOrientation(_bytes: ByteArray): Int =
        try {
            readOrientation(_bytes)
        } catch (e: Exception) {
            0
        }
}
