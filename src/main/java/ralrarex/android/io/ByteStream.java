/*
 * Collects written bytes; slice copies length bytes starting at offset out of the backing buffer
 * into a new array.
 */
package ralrarex.android.io;

import java.io.ByteArrayOutputStream;

public class ByteStream extends ByteArrayOutputStream {
    public byte[] slice(int offset, int length) {
        byte[] part = new byte[length];
        System.arraycopy(this.buf, offset, part, 0, length);
        return part;
    }
}
