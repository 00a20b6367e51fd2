package app.model;

import app.core.Game;
import ralrarex.android.util.StringUtil;

public final class Festival extends BaseRecord {
    public static Game game;
    public String name;
    public int price;
    public String theme;
    public int startDay;
    public int endDay;
    public int cost;
    public int bonus;
    public int multiplier;
    public int[][] items;
    public int status;
    /** The festival's kind 0-4 (column 2, read as price by the stay code), as the map and the units test it. */
    public int kind;
    public int type;
    /** Position in the festival table (festivals), a unit's actionId. */
    public int index;
    /** How long a unit's festival lasts (column 5; column 4, startDay, is its stamina cost). */
    public int duration;
    /** The scene frame (sprite 22) and title frame (sprite 157) of a resident's festival row; no column feeds them. */
    public int sceneFrame;
    public int titleFrame;

    public Festival() {}

    /**
     * Eleven tab-separated columns. items is parsed with Game.parseIntTable, flags come last in
     * column 10, and flag 1 starts status at 1.
     */
    public Festival(String line) {
        if (game == null) { game = Game.getInstance(); }
        String[] v = StringUtil.split(line, "\t", true);
        super.recordId = Integer.parseInt(v[0]);
        this.name = v[1];
        this.price = Integer.parseInt(v[2]);
        this.kind = this.type = this.price;
        this.theme = v[3];
        this.startDay = Integer.parseInt(v[4]);
        this.endDay = Integer.parseInt(v[5]);
        this.duration = this.endDay;
        this.cost = Integer.parseInt(v[6]);
        this.bonus = Integer.parseInt(v[7]);
        this.multiplier = Integer.parseInt(v[8]);
        this.items = Game.parseIntTable(v[9]);
        super.flags = Integer.parseInt(v[10]);
        this.status = 0;
        if (hasFlag(1)) { this.status = 1; }
    }
}
