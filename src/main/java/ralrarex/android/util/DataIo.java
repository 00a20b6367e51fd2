/*
 * Static helpers read and write fixed-width numbers, booleans, floats, UTF-8 strings and byte
 * arrays over plain streams. Strings and length-prefixed arrays share one layout: a four-byte
 * count, then the bytes, with -1 marking null. Each call wraps the stream in a fresh
 * DataInputStream or DataOutputStream and keeps no state between calls. SaveDecoder builds its
 * records entirely from these calls.
 */
package ralrarex.android.util;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;

/**
 * Big-endian reads and writes in the layout of DataInputStream. I/O failures, end of stream
 * included, surface as UncheckedIOException so callers need no throws clause.
 */
public final class DataIo {
    private DataIo() {
    }

    /**
     * DataInputStream holds no buffer of its own, so dropping the wrapper after one read loses no
     * bytes and direct reads of the stream stay in step.
     */
    private static DataInputStream in(InputStream in) {
        return new DataInputStream(in);
    }

    private static DataOutputStream out(OutputStream out) {
        return new DataOutputStream(out);
    }

    public static byte readByte(InputStream in) {
        try {
            return in(in).readByte();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static short readShort(InputStream in) {
        try {
            return in(in).readShort();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static int readInt(InputStream in) {
        try {
            return in(in).readInt();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static long readLong(InputStream in) {
        try {
            return in(in).readLong();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Any non-zero byte reads as true; writeBoolean only ever writes 0 or 1.
     */
    public static boolean readBoolean(InputStream in) {
        return readByte(in) != 0;
    }

    public static float readFloat(InputStream in) {
        return Float.intBitsToFloat(readInt(in));
    }

    // A null string is written as length -1.
    public static String readString(InputStream in) {
        byte[] bytes = readBytes(in);
        // Malformed UTF-8 sequences decode to replacement characters rather than failing.
        return bytes == null ? null : new String(bytes, java.nio.charset.StandardCharsets.UTF_8);
    }

    // Length-prefixed, as writeBytes(out, data, true) writes it; length -1 is null.
    public static byte[] readBytes(InputStream in) {
        // Any negative count reads as null, not only -1, and nothing further is consumed.
        int length = readInt(in);
        return length < 0 ? null : readBytes(in, length);
    }

    /**
     * When the stream ends before length bytes, the EOFException arrives wrapped as
     * UncheckedIOException. A negative length fails with NegativeArraySizeException before any
     * read.
     */
    public static byte[] readBytes(InputStream in, int length) {
        byte[] bytes = new byte[length];
        try {
            in(in).readFully(bytes);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return bytes;
    }

    /**
     * Copies in 4096-byte chunks until read returns -1. Reaching the end is normal here, unlike in
     * the fixed-size reads, and the stream is left open.
     */
    public static byte[] readAll(InputStream in) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        try {
            for (int n; (n = in.read(buf)) >= 0; ) {
                bytes.write(buf, 0, n);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return bytes.toByteArray();
    }

    /**
     * write(int) keeps only the low eight bits, so a byte of -1 goes out as 0xFF, which readByte
     * returns as -1.
     */
    public static void writeByte(OutputStream out, byte value) {
        try {
            out.write(value);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static void writeShort(OutputStream out, short value) {
        try {
            out(out).writeShort(value);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static void writeInt(OutputStream out, int value) {
        try {
            out(out).writeInt(value);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static void writeLong(OutputStream out, long value) {
        try {
            out(out).writeLong(value);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static void writeBoolean(OutputStream out, boolean value) {
        writeByte(out, (byte) (value ? 1 : 0));
    }

    public static void writeFloat(OutputStream out, float value) {
        // floatToIntBits folds every NaN into one canonical pattern; other values, -0.0 included,
        // come back exactly through readFloat.
        writeInt(out, Float.floatToIntBits(value));
    }

    /**
     * Null writes the count -1, while the empty string writes count 0 and no bytes, so the two
     * stay distinct. For example, "Hi" goes out as 00 00 00 02 followed by its two bytes.
     */
    public static void writeString(OutputStream out, String value) {
        writeBytes(out, value == null ? null : value.getBytes(java.nio.charset.StandardCharsets.UTF_8), true);
    }

    // With withLength the bytes are preceded by their count (-1 for null); without it a null
    // writes nothing.
    public static void writeBytes(OutputStream out, byte[] data, boolean withLength) {
        // Without the count, the reader must already know the size and read it with readBytes(in,
        // length).
        if (withLength) {
            writeInt(out, data == null ? -1 : data.length);
        }
        if (data != null) {
            try {
                out.write(data);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }
}
