package app.model;

import app.core.Game;
import ralrarex.android.util.StringUtil;

public final class EventRecord extends BaseRecord {
    public String name;
    public String description;
    public int cost;
    public int level;
    public int[][] requirements;
    public int[][] rewards;
    public boolean done;
    public int status;

    public int fromIndex = -1;
    public int toIndex = -1;

    /** As the map reads the record: its panel title, the event number it fires, its condition grid. */
    public String title;
    public int eventId;
    public int[][] condition;
    /** The trophy icon frame of its panel and the task it fires when met; no column feeds them. */
    public int iconFrame;
    public int taskId;

    public static Game table;

    public EventRecord() {
    }

    public EventRecord(String line) {
        if (table == null) {
            table = Game.create();
        }
        String[] parts = StringUtil.split(line, "\t", true);
        this.recordId = Integer.parseInt(parts[0]);
        this.name = parts[1];
        this.description = parts[2];
        this.cost = Integer.parseInt(parts[3]);
        this.level = Integer.parseInt(parts[4]);
        this.requirements = Region.parseGrid(parts[5]);
        this.rewards = Region.parseGrid(parts[6]);
        this.flags = Integer.parseInt(parts[7]);
        this.title = this.name;
        this.eventId = this.recordId;
        this.condition = this.requirements;
        this.done = false;
        this.status = 0;
        if (hasFlag(1)) {
            this.status = 1;
        }
    }

    /**
     * done is set only on a move into status 2 from another status, and this method never clears
     * it. The two rng counters are captured on every call with 2, even when the status is already
     * 2.
     */
    public final void setStatus(int v) {
        if (this.status != 2 && v == 2) {
            this.done = true;
        }
        if (v == 2) {
            this.fromIndex = table.rng.values[0];
            this.toIndex = table.rng.values[1];
        }
        this.status = v;
    }
}
