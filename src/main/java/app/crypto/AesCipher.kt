/*
 * Encrypts and decrypts with AES in CFB mode without padding, so ciphertext and plaintext have the
 * same length. The key is the MD5 digest of a fixed seed string, 16 bytes, which makes it AES-128,
 * and both directions use the same IV. The string variants add Base64 via Base64Codec, so
 * encryptString output feeds straight into decryptString. Invalid Base64 decodes to an empty
 * array, which decrypts to "".
 */
package app.crypto

import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import javax.crypto.BadPaddingException
import javax.crypto.Cipher
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

object AesCipher {
    /**
     * Sixteen bytes, one AES block. Both directions must use the same bytes for decryption to undo
     * encryption.
     */
    private val iv = byteArrayOf(48, 49, 48, 50, 48, 51, 48, 52, 48, 53, 48, 54, 48, 55, 48, 56)

    fun decryptString(src: String?): String {
        val encrypted: ByteArray = Base64Codec.decodeBase64OrEmpty(src)
        val binary: ByteArray = decryptBytes(encrypted)
        return String(binary)
    }

    fun decryptBytes(cipherText: ByteArray): ByteArray {
        // The key is derived again on every call, so the same seed must be used here and in
        // encryptBytes.
        val md5 = MessageDigest.getInstance("MD5")
        val keyBytes = md5.digest("REPLACE_WITH_AES_KEY_SEED".toByteArray())
        val iv = IvParameterSpec(iv)
        val keySpec = SecretKeySpec(keyBytes, "AES")
        // A new Cipher is made per call because Cipher instances keep state and are not
        // thread-safe.
        val cipher = Cipher.getInstance("AES/CFB/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, keySpec, iv)
        return cipher.doFinal(cipherText)
    }

    @Throws(
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class
    )
    fun encryptString(src: String): String {
        val binary: ByteArray = encryptBytes(src.toByteArray())
        return Base64Codec.encodeBase64(binary)
    }

    @Throws(
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class
    )
    fun encryptBytes(plain: ByteArray): ByteArray {
        val md5: MessageDigest = MessageDigest.getInstance("MD5")
        val key: ByteArray = md5.digest("REPLACE_WITH_AES_KEY_SEED".toByteArray())
        val iv: IvParameterSpec = IvParameterSpec(iv)
        val keySpec = SecretKeySpec(key, "AES")
        val cipher: Cipher = Cipher.getInstance("AES/CFB/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, keySpec, iv)
        return cipher.doFinal(plain)
    }
}
