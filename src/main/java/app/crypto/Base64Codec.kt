/*
 * Wraps Android Base64 with NO_WRAP, so output has no line breaks. Null decodes as empty text, and
 * malformed input gives an empty array.
 */
package app.crypto

import android.util.Base64

object Base64Codec {
    private fun decodeBase64(src: String?): ByteArray = Base64.decode(src.orEmpty(), Base64.NO_WRAP)

    fun decodeBase64OrEmpty(src: String?): ByteArray = try {
            decodeBase64(src)
        } catch (e: IllegalArgumentException) {
            e.printStackTrace()
            ByteArray(0)
        }

    fun encodeBase64(src: ByteArray?): String = Base64.encodeToString(src, Base64.NO_WRAP)
}
