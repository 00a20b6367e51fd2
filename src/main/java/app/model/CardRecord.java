/*
 * Parses an 11-column tab-separated row into card stats: id, name, file name, cost, rank, attack,
 * defense, speed, width, height, flags. state starts at 1 when flag bit 1 is set and 0 otherwise,
 * and flagged starts false. The line constructor also creates the shared Game table on first use.
 */
package app.model;

import app.core.Game;
import ralrarex.android.util.StringUtil;

public final class CardRecord extends BaseRecord {
    public String name;
    public String fileName;
    public int cost;
    public int rank;
    public int attack;
    public int defense;
    public int speed;
    public int width;
    public int height;
    public boolean flagged;
    public int state;

    public static Game table;

    public CardRecord() {
    }

    public CardRecord(String line) {
        if (table == null) {
            table = Game.create();
        }
        String[] parts = StringUtil.split(line, "\t", true);
        this.recordId = Integer.parseInt(parts[0]);
        this.name = parts[1];
        this.fileName = parts[2];
        this.cost = Integer.parseInt(parts[3]);
        this.rank = Integer.parseInt(parts[4]);
        this.attack = Integer.parseInt(parts[5]);
        this.defense = Integer.parseInt(parts[6]);
        this.speed = Integer.parseInt(parts[7]);
        this.width = Integer.parseInt(parts[8]);
        this.height = Integer.parseInt(parts[9]);
        this.flags = Integer.parseInt(parts[10]);
        this.flagged = false;
        this.state = 0;
        if (hasFlag(1)) {
            this.state = 1;
        }
    }
}
