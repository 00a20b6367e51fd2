/*
 * Builds one badge from a tab-separated row: record id, name, color, an icon list parsed by
 * Game.parseIntArray, level and flags. state is 1 when flag 1 is set, else 0.
 */
package app.model;

import app.core.Game;
import ralrarex.android.util.StringUtil;

public final class Badge extends BaseRecord {
    public static Game game;
    public String name;
    public int color;
    public int[] icons;
    public int level;
    public int state;

    public Badge() {}

    public Badge(String line) {
        // The static game is filled once, by the first badge built from a row.
        if (game == null) { game = Game.getInstance(); }
        String[] v = StringUtil.split(line, "\t", true);
        super.recordId = Integer.parseInt(v[0]);
        this.name = v[1];
        this.color = Integer.parseInt(v[2]);
        this.icons = Game.parseIntArray(v[3]);
        this.level = Integer.parseInt(v[4]);
        super.flags = Integer.parseInt(v[5]);
        this.state = 0;
        if (hasFlag(1)) { this.state = 1; }
    }
}
