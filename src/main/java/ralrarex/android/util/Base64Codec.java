/*
 * Turns bytes into standard padded Base64 text through the JDK encoder.
 */
package ralrarex.android.util;

public final class Base64Codec {
    private Base64Codec() {
    }

    public static String encode(byte[] data) {
        return java.util.Base64.getEncoder().encodeToString(data);
    }
}
