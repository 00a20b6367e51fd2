/*
 * Builds a gift from a tab-separated row: title, a cost list, a requirement table, a count and
 * flags. markClaimed moves status to 1.
 */
package app.model;

import app.core.Game;
import ralrarex.android.util.StringUtil;

public final class Gift extends BaseRecord {
    public static Game game;
    public String title;
    public int[] costs;
    public int[][] requirements;
    /** requirements as the units read it: rows {points, flag} a hobby's points unlock. */
    public int[][] thresholds;
    public int count;
    public boolean claimed;
    public int status;

    public Gift() {}

    public Gift(String line) {
        if (game == null) { game = Game.getInstance(); }
        String[] column = StringUtil.split(line, "\t", true);
        super.recordId = Integer.parseInt(column[0]);
        this.title = column[1];
        this.costs = Game.parseIntArray(column[2]);
        this.requirements = Game.parseIntTable(column[3]);
        // thresholds is the same array as requirements, not a copy.
        this.thresholds = this.requirements;
        this.count = Integer.parseInt(column[4]);
        super.flags = Integer.parseInt(column[5]);
        this.claimed = false;
        this.status = 0;
        if (hasFlag(1)) { this.status = 1; }
    }

    /**
     * claimed is set only on the move into status 1. A gift already in status 1, whether from flag
     * 1 or an earlier call, keeps claimed as it is.
     */
    public final void markClaimed() {
        if (this.status != 1) { this.claimed = true; }
        this.status = 1;
    }
}
