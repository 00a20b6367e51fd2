package ralrarex.android.data;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.Vector;

import ralrarex.android.resource.ResourceBytes;
import ralrarex.android.resource.ResourceStreams;
import ralrarex.android.util.DataIo;

/**
 * Record stores and the read-only data pack. Block 1 is the pack: entry N is the asset
 * "data/N.dat", or, where "data/N/" is a folder of loose files, an archive packed from them.
 * Every other id is a writable store of numbered records, kept in the app's files folder and
 * created on first use.
 */
public class ResourceLocator {
    private static final int PACK = 1;
    private static ResourceLocator current;
    private static boolean batch;
    private static Runnable callback;

    private final int id;
    private final Vector<byte[]> records = new Vector<byte[]>();

    private ResourceLocator(int id) {
        this.id = id;
        File file = file(id);
        if (id != PACK && file.exists()) {
            try {
                ByteArrayInputStream in = new ByteArrayInputStream(Files.readAllBytes(file.toPath()));
                for (int n = DataIo.readInt(in); n > 0; n--) {
                    this.records.addElement(DataIo.readBytes(in));
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    private static File file(int id) {
        return new File(ResourceStreams.getContext().getFilesDir(), "store" + id + ".dat");
    }

    public static ResourceLocator open(int id) {
        current = new ResourceLocator(id);
        return current;
    }

    public static void close() {
        current = null;
    }

    /** Until end(), writes stay in memory; end() stores them and closes. */
    public static void begin() {
        batch = true;
    }

    public static void end() {
        batch = false;
        if (current != null && current.id != PACK) {
            current.store();
        }
        close();
    }

    /** Runs after each record write is stored; null stops it. */
    public static void setCallback(Runnable saveCallback) {
        callback = saveCallback;
    }

    public static byte[] getFrames(int id, int rec) {
        return (current != null && current.id == id ? current : new ResourceLocator(id)).read(rec);
    }

    public int count() {
        return this.records.size();
    }

    public int sizeOf(int rec) {
        byte[] data = read(rec);
        return data == null ? 0 : data.length;
    }

    public void addRecord() {
        this.records.addElement(new byte[0]);
        store();
    }

    public void write(int rec, byte[] data) {
        while (this.records.size() <= rec) {
            this.records.addElement(new byte[0]);
        }
        this.records.setElementAt(data, rec);
        store();
    }

    public byte[] read(int rec) {
        if (this.id == PACK) {
            return ResourceBytes.readAll("data/" + rec + ".dat");
        }
        return this.records.elementAt(rec);
    }

    private void store() {
        if (batch || this.id == PACK) {
            return;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataIo.writeInt(out, this.records.size());
        for (byte[] data : this.records) {
            DataIo.writeBytes(out, data, true);
        }
        try (FileOutputStream stream = new FileOutputStream(file(this.id))) {
            stream.write(out.toByteArray());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        if (callback != null) {
            callback.run();
        }
    }
}
