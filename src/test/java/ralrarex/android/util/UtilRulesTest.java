/*
 * Checks the helpers of the util package. An Archive is built in memory by the archive helper and
 * read back, including case-insensitive lookup, line splitting and, for a folder, files beside the
 * pack taking precedence over packed ones. The remaining tests cover Localizer's two kinds of
 * table, a SaveDecoder round trip through its bytes, StringUtil's splitting, replacing, formatting
 * and padding, and DataIo's byte layout and its end-of-stream error.
 */
package ralrarex.android.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.UncheckedIOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilRulesTest {
    // The index layout Archive reads: skipped int, blob size, count, names, offsets, sizes, flags, blob.
    static byte[] archive(String[] names, String[] texts) {
        ByteArrayOutputStream blob = new ByteArrayOutputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int[] offsets = new int[names.length];
        for (int i = 0; i < names.length; i++) {
            offsets[i] = blob.size();
            DataIo.writeBytes(blob, texts[i].getBytes(), true);
        }
        DataIo.writeInt(out, 0);
        DataIo.writeInt(out, blob.size());
        DataIo.writeInt(out, names.length);
        for (String name : names) {
            DataIo.writeBytes(out, name.getBytes(), true);
        }
        for (int offset : offsets) {
            DataIo.writeInt(out, offset);
        }
        for (String text : texts) {
            DataIo.writeInt(out, text.length());
        }
        // One zero flag byte per entry, written without a length prefix.
        DataIo.writeBytes(out, new byte[names.length], false);
        DataIo.writeBytes(out, blob.toByteArray(), false);
        return out.toByteArray();
    }

    @Test
    public void archiveReadsItsIndexAndPrefersLooseFiles() throws Exception {
        Archive packed = new Archive(archive(new String[] {"One.txt", "b.png"}, new String[] {"1\r\n\r\n2\n", "png"}));
        // The CR LF line ends and the blank line fall away, giving two lines, and "one.txt" finds
        // "One.txt", so names match regardless of case.
        assertArrayEquals(new String[] {"1", "2"}, StringUtil.readLines(packed, "one.txt"));
        // A request for b.gif is expected to return the b.png entry.
        assertEquals("png", new String(packed.readBytes("b.gif")));
        // A missing entry gives null rather than an exception.
        assertNull(StringUtil.readLines(packed, "missing.txt"));

        ralrarex.android.resource.ResourceStreams.setContext(org.robolectric.RuntimeEnvironment.getApplication());
        // loose.dat is written beside the resource folder loose. a.txt exists both loose and
        // packed, and the loose text wins; c.txt is only in the pack and comes from there.
        File loose = new File(getClass().getResource("/loose/a.txt").toURI());
        try (FileOutputStream out = new FileOutputStream(new File(loose.getParentFile().getParentFile(), "loose.dat"))) {
            out.write(archive(new String[] {"a.txt", "c.txt"}, new String[] {"packed", "only"}));
        }
        Archive path = new Archive("/loose");
        assertEquals("loose\n", new String(path.readBytes("a.txt")));
        assertEquals("only", new String(path.readBytes("c.txt")));
    }

    @Test
    public void localizerTranslatesThroughItsTables() {
        // The key a\b matches input written with a yen sign, so the two characters count as the
        // same; text with no entry, like "Back", is returned unchanged.
        Localizer.setTable(new String[][] {{"OK", "はい"}, {"a\\b", "c"}});
        assertEquals("はい", Localizer.translate("OK"));
        assertEquals("c", Localizer.translate("a¥b"));
        assertEquals("Back", Localizer.translate("Back"));
        Localizer.setIndexedTable(new String[][] {{"yes", "Y"}, {"no", "N"}, {"a<br>b", "AB"}});
        // localize translates each tab-separated part on its own and keeps parts without an entry.
        assertEquals("Y\tN\tmaybe", Localizer.localize("yes\tno\tmaybe"));
        // A <br> in a key matches a newline in the text.
        assertEquals("AB", Localizer.localize("a\nb"));
        // A backspace keeps the text untranslated and is itself dropped, so the result is "yes",
        // not "Y".
        assertEquals("yes", Localizer.localize("y\bes"));
    }

    @Test
    public void saveDecoderRoundTripsAndCopiesItsDefaults() {
        int[] defaults = {1, 2};
        SaveDecoder record = new SaveDecoder(new SaveDecoder[0], defaults, new long[] {7L}, new String[] {"a", null},
                new byte[][] {{1}, null});
        record.values[0] = 5;
        // Changing the record's values leaves the array passed in untouched, so the constructor
        // copies it.
        assertEquals(1, defaults[0]);
        // Starts with empty arrays; decode must size them from the bytes.
        SaveDecoder copy = new SaveDecoder(new SaveDecoder[0], new int[0], new long[0], new String[0], new byte[0][]);
        copy.decode(record.toBytes());
        assertArrayEquals(new int[] {5, 2}, copy.values);
        assertEquals(7L, copy.longs[0]);
        assertArrayEquals(new String[] {"a", null}, copy.texts);
        assertArrayEquals(new byte[] {1}, copy.blobs[0]);
        assertNull(copy.blobs[1]);
    }

    @Test
    public void stringUtilSplitsReplacesAndFormats() {
        // With true, empty fields are kept, including the trailing one; with false they are
        // dropped.
        assertArrayEquals(new String[] {"a", "", "b", ""}, StringUtil.split("a\t\tb\t", "\t", true));
        assertArrayEquals(new String[] {"a", "b"}, StringUtil.split("a\t\tb\t", "\t", false));
        assertArrayEquals(new String[] {"x", "y"}, StringUtil.split("x||y", "||"));
        // Each backslash becomes a yen sign, so the two in a\\b give two.
        assertEquals("a¥¥b", StringUtil.replace("a\\\\b", "\\", "¥"));
        // <n> takes the nth tab-separated argument; <2> has none and stays as written.
        assertEquals("B then A <2>", StringUtil.format("<1> then <0> <2>", "A\tB"));
        assertEquals("07", StringUtil.padLeft("7", 2, '0'));
    }

    @Test
    public void dataIoIsBigEndianAndLengthPrefixed() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Big-endian: the most significant byte comes first.
        DataIo.writeInt(out, 0x01020304);
        // null written with a length prefix reads back as null.
        DataIo.writeBytes(out, null, true);
        // A non-ASCII character survives the write and read.
        DataIo.writeString(out, "名");
        DataIo.writeShort(out, (short) -2);
        byte[] bytes = out.toByteArray();
        assertArrayEquals(new byte[] {1, 2, 3, 4}, java.util.Arrays.copyOf(bytes, 4));
        ByteArrayInputStream in = new ByteArrayInputStream(bytes);
        assertEquals(0x01020304, DataIo.readInt(in));
        assertNull(DataIo.readBytes(in));
        assertEquals("名", DataIo.readString(in));
        assertEquals(-2, DataIo.readShort(in));
        // Reading past the end throws an UncheckedIOException wrapping EOFException instead of
        // returning a marker value.
        try {
            DataIo.readByte(in);
            fail();
        } catch (UncheckedIOException expected) {
            assertTrue(expected.getCause() instanceof java.io.EOFException);
        }
    }
}
