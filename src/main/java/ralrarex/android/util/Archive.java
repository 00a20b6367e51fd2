/*
 * Reads a packed resource archive and serves its entries by name, preferring loose resources
 * stored under a directory path. The path constructor looks for an index file beside that
 * directory, while the byte constructor parses supplied bytes. Both fill parallel name, offset,
 * size and flag arrays and one data blob through readIndex. openEntry, contains and readBytes
 * first try the path-based resource and then fall back to the index through indexOf. After release
 * every field is null, so later lookups return null or false.
 */
package ralrarex.android.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import ralrarex.android.resource.ResourceBytes;
import ralrarex.android.resource.ResourceStreams;
import ralrarex.app.config.AppConfig;

public final class Archive {
    /**
     * Directory prefix ending in '/', or null for archives built from bytes or after release.
     */
    private String basePath;
    /**
     * Per-entry flag bytes; openEntry rejects an entry whose bit 0 is set.
     */
    private byte[] flags;
    /**
     * Start of each entry inside data, pointing at its 4-byte length prefix.
     */
    private int[] offsets;
    private byte[] data;
    /**
     * Entry names, parallel by index to offsets, sizes and flags.
     */
    private String[] names;
    /**
     * Per-entry sizes from the index; readBytes uses them only to decide whether an entry exists.
     */
    private int[] sizes;

    /**
     * The trailing slash lets entry names be appended directly. For "data/img" the candidates are
     * "data/img.dat" and "data/img/data/img.dat"; the first that opens is parsed and the
     * constructor returns. If neither opens, names stays null and only loose resources under
     * basePath can be found.
     */
    public Archive(String archivePath) throws IOException {
        this.basePath = archivePath;
        if (!this.basePath.endsWith("/")) {
            this.basePath += "/";
        }
        String sibling = this.basePath.substring(0, this.basePath.length() - 1) + ".dat";
        String[] candidates = {sibling, this.basePath + sibling};
        for (String candidate : candidates) {
            InputStream stream = openResource(candidate);
            if (stream != null) {
                try {
                    readIndex(stream);
                    return;
                } finally {
                    if (stream != null) {
                        stream.close();
                    }
                }
            }
        }
    }

    /**
     * Byte-backed archives leave basePath null, so every lookup goes only through the parsed
     * index; errors on close are ignored.
     */
    public Archive(byte[] archiveBytes) {
        ByteArrayInputStream stream = null;
        try {
            stream = new ByteArrayInputStream(archiveBytes);
            readIndex(stream);
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (Exception e) {
                }
            }
        }
    }

    // Layout: a skipped int, data size, entry count, names, offsets, sizes, flags, then the data blob.
    private void readIndex(InputStream stream) {
        // The first int is read only to advance the stream.
        DataIo.readInt(stream);
        int dataBlobSize = DataIo.readInt(stream);
        int entryCount = DataIo.readInt(stream);
        this.names = new String[entryCount];
        this.offsets = new int[entryCount];
        this.sizes = new int[entryCount];
        // This allocation only supplies the length for the flags read further down.
        this.flags = new byte[entryCount];
        for (int i = 0; i < entryCount; i++) {
            // Each name is an int length followed by that many bytes, decoded with the platform
            // default charset.
            this.names[i] = new String(DataIo.readBytes(stream, DataIo.readInt(stream)));
        }
        for (int i = 0; i < entryCount; i++) {
            this.offsets[i] = DataIo.readInt(stream);
        }
        for (int i = 0; i < entryCount; i++) {
            this.sizes[i] = DataIo.readInt(stream);
        }
        this.flags = DataIo.readBytes(stream, this.flags.length);
        this.data = DataIo.readBytes(stream, dataBlobSize);
    }

    /**
     * Trims and maps the name, then tries each candidate spelling from ResourceStreams in order
     * against all names, ignoring case. An earlier candidate therefore wins even when a later one
     * matches a lower index. Returns -1 for a null name or when no index was loaded.
     */
    private int indexOf(String name) {
        if (name == null || this.names == null) {
            return -1;
        }
        String[] candidates = ResourceStreams.candidates(AppConfig.toAndroidResource(name.trim()));
        for (String candidate : candidates) {
            for (int i = 0; i < this.names.length; i++) {
                if (candidate.equalsIgnoreCase(this.names[i])) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Paths starting with '/' load from the classpath, others through ResourceStreams; any
     * exception becomes a null return, which callers treat as not found.
     */
    private InputStream openResource(String name) {
        String mapped = AppConfig.toAndroidResource(name);
        InputStream inputStream = null;
        try {
            if (mapped.startsWith("/")) {
                inputStream = getClass().getResourceAsStream(mapped);
            } else {
                inputStream = ResourceStreams.openStream(mapped);
            }
        } catch (Exception e) {
        }
        return inputStream;
    }

    /**
     * Same routing as openResource but only tests presence; the classpath stream is closed right
     * after the test.
     */
    private boolean resourceExists(String name) {
        String mapped = AppConfig.toAndroidResource(name);
        if (mapped.startsWith("/")) {
            InputStream stream = null;
            try {
                stream = getClass().getResourceAsStream(mapped);
                return stream != null;
            } finally {
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (Exception e) {
                    }
                }
            }
        }
        try {
            return ResourceStreams.exists(mapped);
        } catch (Exception e2) {
            return false;
        }
    }

    /**
     * A loose resource under basePath takes precedence over an indexed entry of the same name.
     */
    public InputStream openEntry(String name) {
        if (this.basePath != null) {
            InputStream stream = openResource(this.basePath + name);
            if (stream != null) {
                return stream;
            }
        }
        int index = indexOf(name);
        if (index == -1) {
            return null;
        }
        try {
            // Each entry is a 4-byte big-endian length followed by the stored bytes.
            int entBos = ((this.data[this.offsets[index] + 0] & 255) << 24) | ((this.data[this.offsets[index] + 1] & 255) << 16) | ((this.data[this.offsets[index] + 2] & 255) << 8) | ((this.data[this.offsets[index] + 3] & 255) << 0);
            // For example, prefix bytes 0, 0, 1, 0 give a 256-byte copy starting four bytes after
            // the offset.
            byte[] buf = new byte[entBos];
            System.arraycopy(this.data, this.offsets[index] + 4, buf, 0, entBos);
            // Entries whose flag bit 0 is set with a positive size are rejected, because no
            // decompression is done here.
            if ((this.flags[index] & 1) != 0 && this.sizes[index] > 0) {
                throw new Exception("JarInflater.getInputStream() 圧縮には対応していません");
            }
            return new ByteArrayInputStream(buf);
        } catch (Throwable th) {
            // sneakyThrow rethrows the original throwable unwrapped, including array index errors
            // raised by a damaged index.
            throw sneakyThrow(th);
        }
    }

    public void release() {
        this.data = null;
        this.flags = null;
        this.sizes = null;
        this.offsets = null;
        this.names = null;
        this.basePath = null;
    }

    public String getBasePath() {
        return this.basePath;
    }

    public boolean contains(String name) {
        // Path-based archives consult loose resources first, then the loaded index.
        if (this.basePath != null && resourceExists(this.basePath + name)) {
            return true;
        }
        return indexOf(name) != -1;
    }

    /**
     * Returns null when the name is neither a loose resource nor an indexed entry; otherwise it
     * copies the stream from openEntry in 1 KB chunks. Both streams are closed with errors
     * ignored.
     */
    public byte[] readBytes(String name) throws IOException {
        byte[] bytes;
        long entryLength;
        if (this.basePath != null && (bytes = ResourceBytes.readAll(this.basePath + name)) != null) {
            return bytes;
        }
        byte[] pathBytes;
        if (this.basePath != null && (pathBytes = ResourceBytes.readAll(this.basePath + name)) != null) {
            entryLength = (long) pathBytes.length;
        } else {
            int index = indexOf(name);
            entryLength = index == -1 ? -1L : (long) this.sizes[index];
        }
        // entryLength serves only as a presence marker; -1 comes from a name the index does not
        // hold.
        if (((int) entryLength) == -1) {
            return null;
        }
        InputStream stream = openEntry(name);
        if (stream == null) {
            return null;
        }
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        try {
            while (true) {
                int length = stream.read(buf);
                if (length < 0) {
                    break;
                }
                output.write(buf, 0, length);
            }
            return output.toByteArray();
        } finally {
            try {
                output.close();
            } catch (Exception e) {
            }
            if (stream != null) {
                try {
                    stream.close();
                } catch (Exception e2) {
                }
            }
        }
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
