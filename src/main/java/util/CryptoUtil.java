/*
 * Wraps AesCipher's shared instance in two static calls: encrypt gives Base64 text, and decrypt
 * turns that text back.
 */
package util;

import java.security.GeneralSecurityException;

import app.crypto.AesCipher;

/**
 * Text cipher of the reyun/channel requests: AesCipher's String to Base64 String, without
 * checked exceptions (the JDK always has AES/CFB, so a failure is a programming error).
 */
public class CryptoUtil {
    public static String encrypt(String plain) {
        try {
            return AesCipher.INSTANCE.encryptString(plain);
        } catch (GeneralSecurityException e) {
            // The checked exception is rethrown as an unchecked one, so callers of encrypt need no
            // try.
            throw new IllegalStateException(e);
        }
    }

    public static String decrypt(String base64) {
        // decryptString declares no checked exception, so nothing is wrapped here and whatever it
        // throws reaches the caller.
        return AesCipher.INSTANCE.decryptString(base64);
    }
}
