/*
 * Builds a quest from a header row at lines[offset] and the four rows after it, each parsed as an
 * int list into steps. The caller must supply at least offset + 5 lines. activate moves state to 1
 * and sets completed only on the first such move.
 */
package app.model;

import app.core.Game;
import ralrarex.android.util.StringUtil;

public final class Quest extends BaseRecord {
    public static Game game;
    public boolean completed;
    public String title;
    public String description;
    public int[][] steps;
    public int state;

    public Quest() {}

    public Quest(String[] lines, int offset) {
        if (game == null) { game = Game.getInstance(); }
        int cursor = offset + 1;
        String[] v = StringUtil.split(lines[offset], "\t", true);
        super.recordId = Integer.parseInt(v[0]);
        this.title = v[1];
        this.description = v[2];
        super.flags = Integer.parseInt(v[3]);
        this.steps = new int[4][];
        for (int i = 0; i < this.steps.length; i++) {
            this.steps[i] = Game.parseIntArray(lines[cursor++]);
        }
        this.state = 0;
        if (hasFlag(1)) { this.state = 1; }
    }

    public final void activate() {
        if (this.state != 1) { this.completed = true; }
        this.state = 1;
    }
}
