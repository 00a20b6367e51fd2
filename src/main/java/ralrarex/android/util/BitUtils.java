/*
 * Small bit helpers: splitting longs and ints into halves, joining two ints into a long, and mask
 * tests.
 */
package ralrarex.android.util;

public final class BitUtils {
    private static byte[] byteScratch;
    private static short[] shortScratch;
    private static int[] intScratch;

    // Returns a shared array holding the high and low 32 bits.
    public static int[] splitLong(long value) {
        // Each call overwrites the same array, so copy the values before calling again;
        // 4294967298L gives {1, 2}.
        intScratch[0] = (int) ((-4294967296L & value) >> 32);
        intScratch[1] = (int) (4294967295L & value);
        return intScratch;
    }

    public static long join(int high, int low) {
        // Masking low stops sign extension: join(0, -1) is 4294967295, not -1.
        return ((((long) high) & 4294967295L) << 32) | ((((long) low) & 4294967295L) << 0);
    }

    // Returns a shared array holding the high and low 16 bits.
    public static short[] splitInt(int value) {
        // The shift is arithmetic, so a negative value keeps its sign in the high half; 65538
        // gives {1, 2}.
        shortScratch[0] = (short) ((-65536 & value) >> 16);
        shortScratch[1] = (short) (65535 & value);
        return shortScratch;
    }

    public static int or(int a, int b) {
        return a | b;
    }

    /**
     * Clears the bits of mask from a.
     */
    public static int andNot(int a, int mask) {
        return a & (~mask);
    }

    public static boolean testBits(int value, int mask) {
        return (value & mask) != 0;
    }

    static {
        byteScratch = new byte[2];
        shortScratch = new short[2];
        intScratch = new int[2];
    }
}
