package ralrarex.android.util;

/**
 * Reads the fields of a line one after another; the default delimiter is a tab, as in the data
 * tables.
 */
public class Tokenizer {
    private final String[] tokens;
    private int position;

    public Tokenizer(String line) {
        this(line, "\t");
    }

    public Tokenizer(String text, String delims) {
        this.tokens = StringUtil.split(text, delims, true);
    }

    public String nextString() {
        return this.tokens[this.position++];
    }

    public int nextInt() {
        return Integer.parseInt(nextString().trim());
    }

    public byte nextByte() {
        return (byte) nextInt();
    }
}
