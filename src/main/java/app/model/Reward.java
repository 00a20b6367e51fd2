/*
 * Builds one reward from a tab-separated row: record id, name, amount, min, max and flags in
 * columns 0 to 5. state is 1 when flag 1 is set, else 0.
 */
package app.model;

import app.core.Game;
import ralrarex.android.util.StringUtil;

public final class Reward extends BaseRecord {
    public static Game game;
    public String name;
    public int amount;
    public int min;
    public int max;
    public int state;

    public Reward() {}

    public Reward(String line) {
        if (game == null) { game = Game.getInstance(); }
        String[] v = StringUtil.split(line, "\t", true);
        super.recordId = Integer.parseInt(v[0]);
        this.name = v[1];
        this.amount = Integer.parseInt(v[2]);
        this.min = Integer.parseInt(v[3]);
        this.max = Integer.parseInt(v[4]);
        super.flags = Integer.parseInt(v[5]);
        this.state = 0;
        if (hasFlag(1)) { this.state = 1; }
    }
}
