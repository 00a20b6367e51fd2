package ralrarex.android.resource;

import java.io.IOException;
import java.io.InputStream;

import ralrarex.android.util.DataIo;

public final class ResourceBytes {
    private ResourceBytes() {
    }

    /** The whole asset, or null when there is none. */
    public static byte[] readAll(String name) {
        InputStream stream = ResourceStreams.openStream(name);
        if (stream == null) {
            return null;
        }
        try {
            return DataIo.readAll(stream);
        } finally {
            try {
                stream.close();
            } catch (IOException e) {
            }
        }
    }
}
