/*
 * XORs byte arrays in place with a repeating key; encrypt and decrypt are the same operation
 * because applying the XOR twice restores the data.
 */
package ralrarex.android.util;

public final class XorCipher {
    private static byte[] key;

    public static void xorInPlace(byte[] data, byte[] keyBytes) {
        for (int i = 0; i < data.length; i++) {
            // The key repeats every keyBytes.length bytes; an empty key throws ArithmeticException
            // on non-empty data.
            data[i] = (byte) (data[i] ^ keyBytes[i % keyBytes.length]);
        }
    }

    public static void setKey(byte[] newKey) {
        // Stores the array reference, so later changes to it affect later calls.
        key = newKey;
    }

    public static void encrypt(byte[] data) {
        xorInPlace(data, key);
    }

    public static void decrypt(byte[] data) {
        xorInPlace(data, key);
    }

    static {
        key = new byte[]{0};
    }
}
