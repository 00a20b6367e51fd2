package app.model;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class BaseRecord {
    public int recordId;
    public int flags;

    /**
     * True if any bit of mask is set. Flags 5 with mask 4 gives true; with mask 2 it gives false.
     */
    public final boolean hasFlag(int mask) {
        return (this.flags & mask) != 0;
    }

    /** The state a save keeps (Game.save) and a new game starts from; a record without one has none. */
    public void writeState(OutputStream out) throws IOException {
    }

    public void readState(InputStream in) {
    }

    public void reset() {
    }
}
