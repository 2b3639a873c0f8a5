/*
 * Makes SHA-1 hex digests and random digit strings. sha1Hex hashes the UTF-8 bytes and writes each
 * byte as two uppercase hex characters, giving 40 characters.
 */
package cfe.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

public class HashUtil {

    private static final String HEX_DIGITS = "0123456789ABCDEF";

    /**
     * A null value throws NullPointerException; if SHA-1 is unavailable the trace is printed and
     * an empty string is returned instead of throwing.
     */
    public static String sha1Hex(String value) {
       try{ MessageDigest messageDigest = MessageDigest.getInstance("SHA-1");
        byte[] valueBytes = value.getBytes(StandardCharsets.UTF_8);
        messageDigest.update(valueBytes, 0, valueBytes.length);
        return toHex(messageDigest.digest()); }
        catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

    private static String toHex(byte[] bytes) {
        if (bytes == null) {
            return "";
        } else {
            int length = bytes.length;
            StringBuffer buffer = new StringBuffer(2 * length);
            byte[] byteArray = bytes;

            for(byte aByte : byteArray) {
                appendHexByte(buffer, aByte);
            }

            return buffer.toString();
        }
    }

    private static void appendHexByte(StringBuffer buffer, byte b) {
        // Masking with 15 drops the sign extension: byte -1 gives 15 for both halves, so FF, and
        // byte 10 gives 0A.
        int highNibble = b >> 4 & 15;
        buffer.append("0123456789ABCDEF".charAt(highNibble)).append("0123456789ABCDEF".charAt(b & 15));
    }

    // Sempre gera um número de 8 dígitos, independentemente de count
    public static String randomDigits(int count) {
        // The range is 10000000 to 99999999, because nextInt gives 0 to 89999999.
        return String.valueOf(10000000 + (new SecureRandom()).nextInt(90000000));
    }
}
