/*
 * Computes a 32-bit table-driven checksum over a whole byte array and returns it in the low 32
 * bits of a long.
 */
package ralrarex.android.util;

public final class Crc32 {
    private static long[] crcTable;

    public static long checksum(byte[] data) {
        int length = data.length;
        // The 256-entry table is built on the first call and reused afterwards.
        if (crcTable == null) {
            crcTable = new long[256];
            for (int i = 0; i < 256; i++) {
                long crc = (long) i;
                for (int j = 0; j < 8; j++) {
                    if ((1 & crc) == 0) {
                        crc = (crc >> 1) ^ 3988292384L;
                    } else {
                        crc >>= 1;
                    }
                }
                crcTable[i] = crc;
            }
        }
        long checksum = 4294967295L;
        for (int i2 = 0; i2 < length; i2++) {
            // Each step combines the low byte of the running value with the next data byte to pick
            // a table entry.
            int indexByte = ((int) checksum) ^ data[i2];
            checksum = (checksum >> 8) ^ crcTable[indexByte & 255];
        }
        // Starts from all ones and inverts all 32 bits at the end.
        return checksum ^ 4294967295L;
    }
}
