/*
 * Parses a four-column tab-separated row (id, label, count, flags) into a plain item record. It is
 * the only model record here that never touches the shared Game table.
 */
package app.model;

import ralrarex.android.util.StringUtil;

public final class ItemRecord extends BaseRecord {
    public String label;
    public int count;

    public ItemRecord() {
    }

    public ItemRecord(String line) {
        String[] parts = StringUtil.split(line, "\t", true);
        this.recordId = Integer.parseInt(parts[0]);
        this.label = parts[1];
        this.count = Integer.parseInt(parts[2]);
        this.flags = Integer.parseInt(parts[3]);
    }
}
