/*
 * Round-trips a JSON string and a byte array through AesCipher, and bytes through Base64Codec, and
 * checks that input which is not valid Base64, or is null, decrypts to an empty string instead of
 * throwing.
 */
package app.crypto

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test

class AesCipherTest {
    @Test
    fun roundTripsTextAndBytes() {
        val text = """{"msg":"ok","value":1}"""
        val encrypted = AesCipher.encryptString(text)
        assertNotEquals(text, encrypted)
        assertEquals(text, AesCipher.decryptString(encrypted))
        // 33 is not a multiple of the 16-byte AES block, so equal lengths before and after show
        // that no padding was added.
        val bytes = ByteArray(33) { (it * 7).toByte() }
        val cipherBytes = AesCipher.encryptBytes(bytes)
        assertEquals(bytes.size, cipherBytes.size) // CFB without padding
        assertArrayEquals(bytes, AesCipher.decryptBytes(cipherBytes))
        assertArrayEquals(bytes, Base64Codec.decodeBase64OrEmpty(Base64Codec.encodeBase64(bytes)))
        assertEquals("", AesCipher.decryptString("not base64!"))
        assertEquals("", AesCipher.decryptString(null))
    }
}
