/*
 * Builds a follower from a tab-separated row: a caller-given position, a title, a two-column match
 * table, seven stat columns and flags. indexOf searches that table for a unit, and setState
 * records the first move into state 1 in unlocked.
 */
package app.model;

import app.core.Game;
import ralrarex.android.util.StringUtil;

public final class Follower extends BaseRecord {
    public boolean unlocked;
    public int id;
    public String title;
    public int[][] table;
    public int attackValue;
    public int defenseValue;
    public int floorId;
    public int speedValue;
    public int rangeValue;
    public int armorValue;
    public int moraleValue;
    public int state;

    public Follower() {}

    public Follower(int index, String line) {
        this.id = index;
        String[] column = StringUtil.split(line, "\t", true);
        super.recordId = Integer.parseInt(column[0]);
        this.title = column[1];
        this.table = Game.parseIntTable(column[2]);
        this.attackValue = Integer.parseInt(column[3]);
        this.defenseValue = Integer.parseInt(column[4]);
        this.floorId = Integer.parseInt(column[5]);
        this.speedValue = Integer.parseInt(column[6]);
        this.rangeValue = Integer.parseInt(column[7]);
        this.armorValue = Integer.parseInt(column[8]);
        this.moraleValue = Integer.parseInt(column[9]);
        super.flags = Integer.parseInt(column[10]);
        this.state = 0;
        if (hasFlag(1)) this.state = 1;
    }

    /**
     * Returns the first row that matches the unit. A row whose first entry is 0 matches on the
     * unit's recordId, and any other first entry matches on its variant. The result is -1 when no
     * row matches or the table is empty.
     */
    public final int indexOf(Unit target) {
        for (int i = 0; i < this.table.length; i++) {
            if (this.table[i][0] == 0) {
                if (this.table[i][1] == target.recordId) return i;
            } else {
                if (this.table[i][1] == target.variant) return i;
            }
        }
        return -1;
    }

    /**
     * unlocked turns true only on a change into 1 from another state. Setting 1 again, or starting
     * in state 1 from flag 1, leaves it alone, and nothing here clears it.
     */
    public final void setState(int v) {
        if (this.state != 1 && v == 1) this.unlocked = true;
        this.state = v;
    }
}
