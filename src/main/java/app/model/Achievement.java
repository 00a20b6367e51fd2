/*
 * Builds one achievement from a tab-separated table row. Columns 0 to 7 fill the record id, name,
 * target, progress, reward, count, tier and flags, in that order. unlocked starts false, and state
 * is 1 only when flag 1 is set.
 */
package app.model;

import app.core.Game;
import ralrarex.android.util.StringUtil;

public final class Achievement extends BaseRecord {
    public static Game game;
    public String name;
    public int target;
    public int progress;
    public int reward;
    public int count;
    public int tier;
    public boolean unlocked;
    public int state;

    public Achievement() {}

    public Achievement(String line) {
        // The shared Game is fetched on the first row parsed and kept in the static field for
        // every later achievement.
        if (game == null) { game = Game.getInstance(); }
        String[] v = StringUtil.split(line, "\t", true);
        super.recordId = Integer.parseInt(v[0]);
        this.name = v[1];
        this.target = Integer.parseInt(v[2]);
        this.progress = Integer.parseInt(v[3]);
        this.reward = Integer.parseInt(v[4]);
        this.count = Integer.parseInt(v[5]);
        this.tier = Integer.parseInt(v[6]);
        super.flags = Integer.parseInt(v[7]);
        this.unlocked = false;
        this.state = 0;
        if (hasFlag(1)) { this.state = 1; }
    }
}
