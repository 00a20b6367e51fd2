package ralrarex.android.util;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Vector;

import ralrarex.android.io.HttpClient;

public final class StringUtil {
    private StringUtil() {
    }

    /** Fills each {@code <N>} in the pattern with the N-th tab-separated argument. */
    public static String format(String pattern, String args) {
        String[] values = split(args, "\t", true);
        String result = pattern;
        for (int i = 0; i < values.length; i++) {
            result = replace(result, "<" + i + ">", values[i]);
        }
        return result;
    }

    public static String concat(String s1, String s2) {
        return s1 + s2;
    }

    public static String padLeft(String text, char pad) {
        return padLeft(text, 2, pad);
    }

    public static String padLeft(String text, int width, char pad) {
        StringBuilder result = new StringBuilder();
        for (int i = text.length(); i < width; i++) {
            result.append(pad);
        }
        return result.append(text).toString();
    }

    /** Replaces every occurrence of the literal target. */
    public static String replace(String text, String target, String replacement) {
        return text.replace(target, replacement);
    }

    public static String[] split(String text, String delim) {
        return split(text, delim, true);
    }

    /** Splits on the literal delimiter; empty tokens stay only when keepEmpty is set. */
    public static String[] split(String text, String delim, boolean keepEmpty) {
        Vector<String> tokens = new Vector<String>();
        int start = 0;
        while (true) {
            int end = text.indexOf(delim, start);
            String token = end < 0 ? text.substring(start) : text.substring(start, end);
            if (keepEmpty || token.length() > 0) {
                tokens.addElement(token);
            }
            if (end < 0) {
                break;
            }
            start = end + delim.length();
        }
        return tokens.toArray(new String[tokens.size()]);
    }

    /** The non-empty lines of a UTF-8 text entry, or null when the archive lacks it. */
    public static String[] readLines(Archive archive, String file) throws IOException {
        byte[] bytes = archive.readBytes(file);
        if (bytes == null) {
            return null;
        }
        String[] lines = split(replace(new String(bytes, StandardCharsets.UTF_8), "\r", ""), "\n", false);
        return lines;
    }

    /** The body of an HTTP GET as text. */
    public static String fetch(String url) throws IOException {
        return new String(HttpClient.request(url, null, true), StandardCharsets.UTF_8);
    }
}
