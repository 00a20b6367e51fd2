/*
 * Builds one event from a tab-separated row: record id, name, min and flags in columns 0 to 3. max
 * comes from no column: it is 1 when flag 1 is set, else 0.
 */
package app.model;

import app.core.Game;
import ralrarex.android.util.StringUtil;

public final class Event extends BaseRecord {
    public static Game game;
    public String name;
    public int min;
    public int max;

    public Event() {}

    public Event(String line) {
        if (game == null) { game = Game.getInstance(); }
        String[] v = StringUtil.split(line, "\t", true);
        super.recordId = Integer.parseInt(v[0]);
        this.name = v[1];
        this.min = Integer.parseInt(v[2]);
        super.flags = Integer.parseInt(v[3]);
        this.max = 0;
        if (hasFlag(1)) { this.max = 1; }
    }
}
