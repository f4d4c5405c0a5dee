/*
 * Holds small static helpers: a lowercase hex MD5 digest of a string's UTF-8 bytes, and an init
 * hook that does nothing.
 */
package im.happening.android;

public class Util {

    public static String md5Hex (String md5) {
        try {
            java.security.MessageDigest md = java.security.MessageDigest.getInstance("MD5");
            byte[] array = md.digest(md5.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder(array.length * 2);
            for (byte b : array) {
                // Masking maps a signed byte to 0..255, and values below 16 get a leading zero.
                // For example, 0x0a becomes "0a", so the 16-byte digest always gives 32
                // characters.
                int i = b & 0xFF;
                if (i < 0x10) sb.append('0');
                sb.append(Integer.toHexString(i));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new RuntimeException("no md5", e);
        }
    }

    public static void init() {
    }

}
