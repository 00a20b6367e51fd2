/*
 * Builds one mission from a tab-separated row: record id, name, target, progress, reward and flags
 * in columns 0 to 5. finished starts false, and state is 1 when flag 1 is set, else 0.
 */
package app.model;

import app.core.Game;
import ralrarex.android.util.StringUtil;

public final class Mission extends BaseRecord {
    public static Game game;
    public String name;
    public int target;
    public int progress;
    public int reward;
    public boolean finished;
    public int state;

    public Mission() {}

    public Mission(String line) {
        if (game == null) { game = Game.getInstance(); }
        String[] v = StringUtil.split(line, "\t", true);
        super.recordId = Integer.parseInt(v[0]);
        this.name = v[1];
        this.target = Integer.parseInt(v[2]);
        this.progress = Integer.parseInt(v[3]);
        this.reward = Integer.parseInt(v[4]);
        super.flags = Integer.parseInt(v[5]);
        this.finished = false;
        this.state = 0;
        if (hasFlag(1)) { this.state = 1; }
    }
}
