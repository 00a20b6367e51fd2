/*
 * Decodes Base64 text into bytes by scanning the alphabet for each character and ORing its six
 * bits into the three output bytes of its four-character group.
 */
package ralrarex.android.util;

public final class Base64Decoder {
    // Decodes standard Base64 text; every '=' padding character shortens the result by one byte.
    public static byte[] decode(String base64) {
        int paddingCount = 0;
        // Output space is three bytes per four characters, so the length must be a multiple of 4;
        // a shorter final group would read past the end of the string.
        byte[] decoded = new byte[(base64.length() / 4) * 3];
        for (int chunkStart = 0; chunkStart < base64.length(); chunkStart += 4) {
            for (int charPos = 0; charPos < 4; charPos++) {
                if ('=' != base64.charAt(chunkStart + charPos)) {
                    // A character not in the alphabet matches nothing and adds no bits.
                    for (int tableIdx = 0; tableIdx < "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".length(); tableIdx++) {
                        if ("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".charAt(tableIdx) == base64.charAt(chunkStart + charPos)) {
                            if (charPos == 0) {
                                // Position 0 fills the top six bits of byte 0. Position 1 is split
                                // across bytes 0 and 1, position 2 across bytes 1 and 2, and
                                // position 3 fills the low bits of byte 2.
                                decoded[(chunkStart / 4) * 3 + 0] = (byte) (decoded[(chunkStart / 4) * 3 + 0] | (tableIdx << 2));
                            }
                            if (charPos == 1) {
                                decoded[(chunkStart / 4) * 3 + 0] = (byte) (decoded[(chunkStart / 4) * 3 + 0] | (tableIdx >> 4));
                                decoded[(chunkStart / 4) * 3 + 1] = (byte) (decoded[(chunkStart / 4) * 3 + 1] | ((tableIdx << 4) & 240));
                            }
                            if (charPos == 2) {
                                decoded[(chunkStart / 4) * 3 + 1] = (byte) (decoded[(chunkStart / 4) * 3 + 1] | (tableIdx >> 2));
                                decoded[(chunkStart / 4) * 3 + 2] = (byte) (decoded[(chunkStart / 4) * 3 + 2] | ((tableIdx << 6) & 208));
                            }
                            if (charPos == 3) {
                                decoded[(chunkStart / 4) * 3 + 2] = (byte) (decoded[(chunkStart / 4) * 3 + 2] | tableIdx);
                            }
                            break;
                        }
                    }
                } else {
                    paddingCount++;
                }
            }
        }
        // Padding is counted wherever it appears; for example, 8 characters ending in one '=' give
        // 6 - 1 = 5 bytes.
        byte[] result = new byte[decoded.length - paddingCount];
        System.arraycopy(decoded, 0, result, 0, result.length);
        return result;
    }
}
