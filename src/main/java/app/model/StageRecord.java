/*
 * Parses an 8-column tab-separated stage row: id, name, description, icon, level, cost, count,
 * flags. mode starts at 1 when flag bit 1 is set. setMode raises dirty whenever mode changes to 1
 * from another value, and nothing in this class clears it.
 */
package app.model;

import app.core.Game;
import ralrarex.android.util.StringUtil;

public final class StageRecord extends BaseRecord {
    public String name;
    public String description;
    public String icon;
    public int level;
    public int cost;
    public int count;
    public int mode;
    public boolean dirty;

    public static Game table;

    public StageRecord() {
    }

    public StageRecord(String line) {
        if (table == null) {
            table = Game.create();
        }
        String[] parts = StringUtil.split(line, "\t", true);
        this.recordId = Integer.parseInt(parts[0]);
        this.name = parts[1];
        this.description = parts[2];
        this.icon = parts[3];
        this.level = Integer.parseInt(parts[4]);
        this.cost = Integer.parseInt(parts[5]);
        this.count = Integer.parseInt(parts[6]);
        this.flags = Integer.parseInt(parts[7]);
        this.dirty = false;
        this.mode = 0;
        if (hasFlag(1)) {
            this.mode = 1;
        }
    }

    /**
     * From mode 0, setMode(1) sets dirty; setMode(1) while already 1 leaves dirty as it was.
     * setMode(0) never clears dirty.
     */
    public final void setMode(int v) {
        if (this.mode != 1 && v == 1) {
            this.dirty = true;
        }
        this.mode = v;
    }
}
