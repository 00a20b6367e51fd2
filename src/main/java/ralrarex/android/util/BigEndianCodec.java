/*
 * Converts ints and longs to and from big-endian byte arrays, most significant byte first.
 */
package ralrarex.android.util;

public final class BigEndianCodec {
    /**
     * out needs at least 8 bytes; it is filled and returned so calls can be chained.
     */
    public static byte[] writeLong(long value, byte[] out) {
        out[0] = (byte) ((value >> 56) & 255);
        out[1] = (byte) ((value >> 48) & 255);
        out[2] = (byte) ((value >> 40) & 255);
        out[3] = (byte) ((value >> 32) & 255);
        out[4] = (byte) ((value >> 24) & 255);
        out[5] = (byte) ((value >> 16) & 255);
        out[6] = (byte) ((value >> 8) & 255);
        out[7] = (byte) ((value >> 0) & 255);
        return out;
    }

    /**
     * Writes the first 4 bytes; 258 becomes {0, 0, 1, 2}.
     */
    public static byte[] writeInt(int value, byte[] out) {
        out[0] = (byte) ((value >> 24) & 255);
        out[1] = (byte) ((value >> 16) & 255);
        out[2] = (byte) ((value >> 8) & 255);
        out[3] = (byte) ((value >> 0) & 255);
        return out;
    }

    /**
     * Reads the first four bytes; masking with 255 stops sign extension, so {0, 0, 1, 255} gives
     * 511.
     */
    public static int readInt(byte[] in) {
        int result = 0 | ((in[0] & 255) << 24);
        int result2 = result | ((in[1] & 255) << 16);
        return result2 | ((in[2] & 255) << 8) | (in[3] & 255);
    }

    public static long readLong(byte[] in) {
        // The long casts come before the shifts so that bytes above bit 31 are not lost.
        return ((long) (in[0] & 255) << 56) | ((long) (in[1] & 255) << 48) | ((long) (in[2] & 255) << 40)
                | ((long) (in[3] & 255) << 32) | ((long) (in[4] & 255) << 24) | ((long) (in[5] & 255) << 16)
                | ((long) (in[6] & 255) << 8) | (in[7] & 255L);
    }
}
