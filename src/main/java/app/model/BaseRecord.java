package app.model;

public class BaseRecord {
    public int recordId;
    public int flags;

    /**
     * True if any bit of mask is set. Flags 5 with mask 4 gives true; with mask 2 it gives false.
     */
    public final boolean hasFlag(int mask) {
        return (this.flags & mask) != 0;
    }
}
