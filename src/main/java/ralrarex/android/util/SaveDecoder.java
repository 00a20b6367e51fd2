/*
 * A tree of records, each holding five typed arrays, is serialised depth-first through DataIo.
 * toBytes writes each array as a count followed by its elements. A nested record goes in as its
 * own toBytes output behind a length prefix, with -1 for a null slot. decode reads the same
 * sequence into fresh arrays and installs them only after every read has succeeded. The
 * constructor copies nested records, arrays and blobs, so the record owns all of its arrays.
 */
package ralrarex.android.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

/**
 * A record of nested records, ints, longs, strings and byte blobs that turns into bytes and back.
 * The constructor's arrays are the defaults; they are copied, so callers may write into the record.
 */
public class SaveDecoder {
    /**
     * A null slot round-trips as null through the -1 length prefix.
     */
    public SaveDecoder[] records;
    public int[] values;
    public long[] longs;
    public String[] texts;
    public byte[][] blobs;

    /**
     * Nested records are copied through this same constructor, so the copy reaches every level.
     * Texts need only a shallow clone because strings are immutable.
     */
    public SaveDecoder(SaveDecoder[] records, int[] ints, long[] longs, String[] strings, byte[][] blobs) {
        this.records = new SaveDecoder[records.length];
        for (int i = 0; i < records.length; i++) {
            this.records[i] = records[i] == null ? null : new SaveDecoder(records[i].records, records[i].values,
                    records[i].longs, records[i].texts, records[i].blobs);
        }
        this.values = ints.clone();
        this.longs = longs.clone();
        this.texts = strings.clone();
        this.blobs = new byte[blobs.length][];
        for (int i = 0; i < blobs.length; i++) {
            this.blobs[i] = blobs[i] == null ? null : blobs[i].clone();
        }
    }

    public byte[] toBytes() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Sections are always written in the order records, ints, longs, strings, blobs, and
        // decode reads them in that order, so any change must be made to both.
        DataIo.writeInt(out, this.records.length);
        for (SaveDecoder record : this.records) {
            // A child holding no entries costs 24 bytes here: the 4-byte prefix plus its five zero
            // counts of 4 bytes each.
            DataIo.writeBytes(out, record == null ? null : record.toBytes(), true);
        }
        DataIo.writeInt(out, this.values.length);
        for (int value : this.values) {
            DataIo.writeInt(out, value);
        }
        DataIo.writeInt(out, this.longs.length);
        for (long value : this.longs) {
            DataIo.writeLong(out, value);
        }
        DataIo.writeInt(out, this.texts.length);
        for (String value : this.texts) {
            DataIo.writeString(out, value);
        }
        DataIo.writeInt(out, this.blobs.length);
        for (byte[] value : this.blobs) {
            DataIo.writeBytes(out, value, true);
        }
        return out.toByteArray();
    }

    /** Replaces the contents with those that toBytes wrote. */
    public void decode(byte[] data) {
        // Bytes left over after the blobs section are ignored.
        ByteArrayInputStream in = new ByteArrayInputStream(data);
        SaveDecoder[] records = new SaveDecoder[DataIo.readInt(in)];
        for (int i = 0; i < records.length; i++) {
            byte[] bytes = DataIo.readBytes(in);
            if (bytes != null) {
                // An empty shell is needed because decode works on an instance; its decode then
                // replaces all five arrays.
                records[i] = new SaveDecoder(new SaveDecoder[0], new int[0], new long[0], new String[0], new byte[0][]);
                records[i].decode(bytes);
            }
        }
        int[] ints = new int[DataIo.readInt(in)];
        for (int i = 0; i < ints.length; i++) {
            ints[i] = DataIo.readInt(in);
        }
        long[] longs = new long[DataIo.readInt(in)];
        for (int i = 0; i < longs.length; i++) {
            longs[i] = DataIo.readLong(in);
        }
        String[] strings = new String[DataIo.readInt(in)];
        for (int i = 0; i < strings.length; i++) {
            strings[i] = DataIo.readString(in);
        }
        byte[][] blobs = new byte[DataIo.readInt(in)][];
        for (int i = 0; i < blobs.length; i++) {
            blobs[i] = DataIo.readBytes(in);
        }
        // The fields change only here, so an exception from a short or corrupt input leaves this
        // record as it was.
        this.records = records;
        this.values = ints;
        this.longs = longs;
        this.texts = strings;
        this.blobs = blobs;
    }
}
