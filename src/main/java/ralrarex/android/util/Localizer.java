/*
 * Translates UI strings through two static lookup tables and picks Japanese or English resources.
 * translate scans a flat key/value table. localize uses a table bucketed by key length and also
 * handles tab-separated parts and line breaks. setTable always swaps backslashes for '¥', while
 * setIndexedTable does so only when the language is not Japanese. currentLanguage fixes the
 * language on first use.
 */
package ralrarex.android.util;

import java.util.Locale;
import java.util.Vector;

import ralrarex.app.config.AppConfig;

public final class Localizer {
    /**
     * Rows of {key, value}; the first matching key wins.
     */
    protected static String[][] table;
    /**
     * Indexed by key length, each bucket holding {key, value} rows.
     */
    protected static String[][][] indexedTable;
    /**
     * -1 until currentLanguage stores a value, which is then kept for all later calls.
     */
    protected static int languageIndex;
    protected static final String[] lprojDirs;

    /**
     * Linear scan; unknown keys and a null table return the key itself.
     */
    public static String translate(String key) {
        if (table != null) {
            for (int i = 0; i < table.length; i++) {
                if (key.equals(table[i][0])) {
                    return table[i][1];
                }
            }
        }
        return key;
    }

    /**
     * Rows are edited in place, so the caller's array sees the changes.
     */
    public static void setTable(String[][] localizationTable) {
        table = localizationTable;
        if (table != null) {
            for (int i = 0; i < table.length; i++) {
                table[i][0] = StringUtil.replace(table[i][0], "\\", "¥");
                table[i][1] = StringUtil.replace(table[i][1], "\\", "¥");
            }
        }
    }

    public static boolean isJapanese() {
        return currentLanguage() == 0;
    }

    public static String localize(String origin) {
        String result = StringUtil.replace(origin, "\\", "¥");
        // A backspace character marks text that skips lookup; the backspaces are removed and the
        // rest is returned as is.
        if (result.indexOf(8) != -1) {
            result = StringUtil.replace(result, "\b", "");
        } else {
            if (indexedTable != null) {
                // Each tab-separated part is looked up on its own, so "A\tB" becomes the
                // translation of A, a tab, then that of B.
                if (result.contains("\t")) {
                    String[] tokens = StringUtil.split(result, "\t", true);
                    result = "";
                    for (int i = 0; i < tokens.length; i++) {
                        if (i != 0) {
                            result = result + "\t";
                        }
                        result = result + lookupIndexed(tokens[i]);
                    }
                } else {
                    String candidate = lookupIndexed(result);
                    // lookupIndexed returns the very key object when nothing matches, so the
                    // reference comparison detects a miss.
                    if (candidate != result) {
                        result = candidate;
                    } else {
                        // On a miss the text is retried with line breaks written as "<br>", and it
                        // stays unchanged if that misses too.
                        String converted = StringUtil.replace(result, "\n", "<br>");
                        String indexed = lookupIndexed(converted);
                        if (indexed != converted) {
                            result = indexed;
                        }
                    }
                }
            }
        }
        return result;
    }

    // Groups the entries into buckets by key length for faster lookup.
    public static void setIndexedTable(String[][] indexedData) {
        // Cleared first, so passing null turns indexed lookup off.
        indexedTable = null;
        if (indexedData != null) {
            int maxLen = 0;
            for (int i = 0; i < indexedData.length; i++) {
                if (maxLen < indexedData[i][0].length()) {
                    maxLen = indexedData[i][0].length();
                }
            }
            Vector[] buckets = new Vector[maxLen + 1];
            for (int i2 = 0; i2 < indexedData.length; i2++) {
                // Bucketing uses the key length from before the backslash swap.
                int len = indexedData[i2][0].length();
                if (buckets[len] == null) {
                    buckets[len] = new Vector();
                }
                buckets[len].add(indexedData[i2]);
                // Rows are shared by reference with indexedData, so the swap below also reaches
                // the stored buckets.
                if (!isJapanese()) {
                    indexedData[i2][0] = StringUtil.replace(indexedData[i2][0], "\\", "¥");
                    indexedData[i2][1] = StringUtil.replace(indexedData[i2][1], "\\", "¥");
                }
            }
            indexedTable = new String[buckets.length][][];
            for (int i3 = 0; i3 < indexedTable.length; i3++) {
                if (buckets[i3] != null) {
                    indexedTable[i3] = new String[buckets[i3].size()][];
                    for (int j = 0; j < indexedTable[i3].length; j++) {
                        indexedTable[i3][j] = (String[]) buckets[i3].elementAt(j);
                    }
                }
            }
        }
    }

    public static boolean isEnglish() {
        return currentLanguage() == 1;
    }

    public static String currentLproj() {
        return lprojDirs[currentLanguage()];
    }

    private static String lookupIndexed(String key) {
        int bucket = key.length();
        // Keys longer than any stored key fall outside the table and are returned unchanged.
        if (indexedTable.length > bucket && indexedTable[bucket] != null) {
            for (int i = 0; i < indexedTable[bucket].length; i++) {
                if (key.equals(indexedTable[bucket][i][0])) {
                    return indexedTable[bucket][i][1];
                }
            }
        }
        return key;
    }

    // 0 for Japanese, 1 otherwise; a configured value overrides the system locale.
    private static int currentLanguage() {
        if (languageIndex != -1) {
            return languageIndex;
        }
        // A loadCount of -1 means nothing is configured, so the default locale decides.
        if (AppConfig.loadCount == -1) {
            Locale def = Locale.getDefault();
            languageIndex = (Locale.JAPAN.equals(def) || Locale.JAPANESE.equals(def)) ? 0 : 1;
        } else {
            languageIndex = AppConfig.loadCount;
        }
        return languageIndex;
    }

    static {
        languageIndex = -1;
        lprojDirs = new String[]{"Japanese.lproj", "English.lproj"};
    }
}
