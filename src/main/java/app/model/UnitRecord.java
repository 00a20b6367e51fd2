/*
 * Parses a 24-column tab-separated unit row, including two effect grids built by Region.parseGrid.
 * mode comes from flag bit 1. The fields the yearly request pass reads are filled from parsed
 * values: enabled from mode, condition from the first grid, target from the record's own id. No
 * column sets slot or the three year fields, so they stay at -1.
 */
package app.model;

import app.core.Game;
import ralrarex.android.util.StringUtil;

public final class UnitRecord extends BaseRecord {
    /**
     * Starts at -1, and the constructor leaves it there.
     */
    public int slot = -1;
    public String name;
    public int cost;
    public int rarity;
    public int level;
    public int hp;
    public int attack;
    public int defense;
    public int[] tags;
    public int category;
    public String title;
    public String subtitle;
    public int width;
    public int height;
    public int cooldown;
    public int duration;
    public int radius;
    public int reach;
    public int speed;
    public int delay;
    public int bonus;
    public int[][] skillMatrix;
    public int[][] passiveMatrix;
    public boolean selected;
    public int mode;
    /** As the yearly request pass reads it: mode, the first grid as its condition, its own id as the quests' target. */
    public int enabled;
    public int[][] condition;
    public int target;
    /** The pass's years: the first and the step (-1 none), and the year it last ran (-1 never). */
    public int startYear = -1;
    public int interval = -1;
    public int lastYear = -1;

    public static Game table;

    public UnitRecord() {
    }

    /**
     * Columns are id, name, cost, rarity, level, hp, attack, defense, tags, category, title,
     * subtitle, width, height, cooldown, duration, radius, reach, speed, delay, bonus, skill grid,
     * passive grid, flags.
     */
    public UnitRecord(String line) {
        if (table == null) {
            table = Game.create();
        }
        String[] parts = StringUtil.split(line, "\t", true);
        this.recordId = Integer.parseInt(parts[0]);
        this.name = parts[1];
        this.cost = Integer.parseInt(parts[2]);
        this.rarity = Integer.parseInt(parts[3]);
        this.level = Integer.parseInt(parts[4]);
        this.hp = Integer.parseInt(parts[5]);
        this.attack = Integer.parseInt(parts[6]);
        this.defense = Integer.parseInt(parts[7]);
        this.tags = Game.parseIntArray(parts[8]);
        this.category = Integer.parseInt(parts[9]);
        this.title = parts[10];
        this.subtitle = parts[11];
        this.width = Integer.parseInt(parts[12]);
        this.height = Integer.parseInt(parts[13]);
        this.cooldown = Integer.parseInt(parts[14]);
        this.duration = Integer.parseInt(parts[15]);
        this.radius = Integer.parseInt(parts[16]);
        this.reach = Integer.parseInt(parts[17]);
        this.speed = Integer.parseInt(parts[18]);
        this.delay = Integer.parseInt(parts[19]);
        this.bonus = Integer.parseInt(parts[20]);
        this.skillMatrix = Region.parseGrid(parts[21]);
        this.passiveMatrix = Region.parseGrid(parts[22]);
        this.flags = Integer.parseInt(parts[23]);
        this.selected = false;
        this.mode = 0;
        if (hasFlag(1)) {
            this.mode = 1;
        }
        // Copied once at build time, so a later change to mode does not reach enabled.
        this.enabled = this.mode;
        // Holds the same array as skillMatrix, not a copy, so a change made through one is seen
        // through the other.
        this.condition = this.skillMatrix;
        this.target = this.recordId;
    }
}
