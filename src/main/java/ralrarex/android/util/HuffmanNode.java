/*
 * Tree node built by HuffmanDecoder; value is set only on leaves.
 */
package ralrarex.android.util;

final class HuffmanNode {
    public HuffmanNode parent;
    public HuffmanNode left;
    public HuffmanNode right;
    public int value;

    public HuffmanNode() {
    }
}
