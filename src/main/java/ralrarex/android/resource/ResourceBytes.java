/*
 * Reads an asset whole as a byte array; when a ".dat" asset is absent, it builds an archive image
 * from the folder of the same name instead. pack lists that folder, reads each file through
 * readAll, and writes a header, the names, offsets and sizes, and then all the data.
 */
package ralrarex.android.resource;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import ralrarex.android.util.DataIo;

public final class ResourceBytes {
    private ResourceBytes() {
    }

    /**
     * The whole asset, or null when there is none. A missing "X.dat" is read from the folder "X/"
     * of loose files, packed as an archive.
     */
    public static byte[] readAll(String name) {
        InputStream stream = ResourceStreams.openStream(name);
        if (stream == null) {
            return name.endsWith(".dat") ? pack(name.substring(0, name.length() - 4)) : null;
        }
        // The finally block closes the stream even when reading throws, and it ignores any failure
        // to close.
        try {
            return DataIo.readAll(stream);
        } finally {
            try {
                stream.close();
            } catch (IOException e) {
            }
        }
    }

    // Packs a folder of loose files into the index layout that util.Archive reads.
    private static byte[] pack(String folder) {
        String[] names;
        try {
            names = ResourceStreams.getContext().getAssets().list(folder);
        } catch (IOException e) {
            names = null;
        }
        if (names == null || names.length == 0) {
            return null;
        }
        ByteArrayOutputStream blob = new ByteArrayOutputStream();
        int[] offsets = new int[names.length];
        int[] sizes = new int[names.length];
        for (int i = 0; i < names.length; i++) {
            byte[] data = readAll(folder + "/" + names[i]);
            // The offset is taken before the write, so it marks where this entry starts within
            // blob.
            offsets[i] = blob.size();
            sizes[i] = data.length;
            DataIo.writeBytes(blob, data, true);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The header is a zero int, the blob's size, then the entry count; all three entry tables
        // keep the listing order.
        DataIo.writeInt(out, 0);
        DataIo.writeInt(out, blob.size());
        DataIo.writeInt(out, names.length);
        for (String name : names) {
            DataIo.writeBytes(out, name.getBytes(), true);
        }
        for (int offset : offsets) {
            DataIo.writeInt(out, offset);
        }
        for (int size : sizes) {
            DataIo.writeInt(out, size);
        }
        // One zero byte per entry comes before the data.
        DataIo.writeBytes(out, new byte[names.length], false);
        DataIo.writeBytes(out, blob.toByteArray(), false);
        return out.toByteArray();
    }
}
