/*
 * Hashes the name's UTF-8 bytes with MD5 and prints the result as 32 lowercase hex digits.
 */
package util;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Turns a cache name (which may hold any characters, e.g. a buy id) into a fixed-length pref key:
 * the MD5 hex of the name.
 */
public class CacheKeys {
    public static String build(String name) {
        try {
            byte[] md5 = MessageDigest.getInstance("MD5").digest(name.getBytes("UTF-8"));
            // A signum of 1 reads the digest as unsigned, and %032x pads leading zeros, so a
            // digest starting with 0x0f still gives 32 digits.
            return String.format("%032x", new BigInteger(1, md5));
        } catch (NoSuchAlgorithmException | java.io.UnsupportedEncodingException e) {
            // Both exceptions are checked ones; callers get an unchecked exception instead and
            // need no try.
            throw new IllegalStateException(e);
        }
    }
}
