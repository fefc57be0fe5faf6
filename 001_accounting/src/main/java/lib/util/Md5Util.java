/*
 * Computes MD5 digests and checks a string against a stored digest.
 */
package lib.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

public class Md5Util {

    /**
     * Each char becomes one byte, its low 8 bits, except the euro sign, which becomes 0x80; a null
     * string gives null.
     */
    public static byte[] md5OfString(String secret) {
        if (secret == null) {
            return null;
        }

        byte[] value = new byte[secret.length()];
        for (int i = 0; i < value.length; i++) {
            char ch = secret.charAt(i);
            value[i] = (byte)((ch == '\u20ac') ? 0x80 : ch);
        }
        return md5(value);
    }

    public static byte[] md5(byte[] value) {
        return newDigest().digest(value);
    }

    public static MessageDigest newDigest() {
        try {
            return MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException ex) {
            // Rethrows as an unchecked exception, so callers need not handle the checked one.
            throw new RuntimeException(ex.toString());
        }
    }

    /**
     * A null secret matches only a null result, because Arrays.equals treats two nulls as equal.
     */
    public static boolean matches(byte[] result, String secret) {
        byte[] md5Secret = md5OfString(secret);
        return Arrays.equals(result, md5Secret);
    }
}
