/*
 * Decodes a bit-packed Huffman stream. readNode rebuilds the tree from the serialized prefix, then
 * decompress walks it from the root once for each output byte. The reading state lives in the
 * static fields input and bitPos, which decompress resets, so only one decode may run at a time.
 */
package ralrarex.android.util;

import java.io.ByteArrayOutputStream;

public final class HuffmanDecoder {
    private static HuffmanNode[] nodeTable;
    private static int[] intTable;
    private static byte[] input;
    private static byte[] flagsTable;
    private static byte[] symbolTable;
    private static int bitPos;
    private static int[] pairBuffer;

    // Input starts with a 4-byte big-endian bit count, followed by the serialized tree and the encoded bits.
    public static byte[] decompress(byte[] compressed) {
        // Null and empty input are returned unchanged.
        if (compressed == null || compressed.length == 0) {
            return compressed;
        }
        System.currentTimeMillis();
        input = compressed;
        bitPos = 0;
        // The header count excludes its own 32 bits, so 32 is added to get the end position; a
        // header of 80 stops reading at bit 112.
        int compressedBitLength = BigEndianCodec.readInt(compressed) + 32;
        bitPos += 32;
        HuffmanNode root = readNode();
        ByteArrayOutputStream output = null;
        try {
            output = new ByteArrayOutputStream();
            while (bitPos < compressedBitLength) {
                HuffmanNode current = root;
                // Nodes without a left child are treated as leaves.
                while (current.left != null) {
                    current = readBit() == 0 ? current.left : current.right;
                }
                output.write((byte) current.value);
            }
            return output.toByteArray();
        } finally {
            if (output != null) {
                try {
                    output.close();
                } catch (Exception e) {
                }
            }
        }
    }

    // A set bit marks a leaf followed by its 8-bit value; otherwise the child subtrees follow.
    private static HuffmanNode readNode() {
        HuffmanNode node = new HuffmanNode();
        int bit = readBit();
        if (bit == 1) {
            int value = 0;
            for (int i = 0; i < 8; i++) {
                // Value bits arrive least significant first.
                value |= readBit() << i;
            }
            node.value = value;
        } else {
            if (bit == 0) {
                node.left = readNode();
                node.left.parent = node;
            }
            // After the left subtree, a 0 bit announces a right subtree.
            if (readBit() == 0) {
                node.right = readNode();
                node.right.parent = node;
            }
        }
        return node;
    }

    private static int readBit() {
        // Bits are taken from each byte starting at its lowest bit; bit position 10 is bit 2 of
        // byte 1.
        int currentByte = input[bitPos / 8] & 255;
        int bit = (currentByte & (1 << (bitPos % 8))) >> (bitPos % 8);
        bitPos++;
        return bit;
    }

    static {
        intTable = new int[256];
        nodeTable = new HuffmanNode[256];
        flagsTable = new byte[256];
        symbolTable = new byte[256];
        pairBuffer = new int[2];
    }
}
