/*
 * Parses a 23-column tab-separated row into a group whose members are item ids resolved through
 * the shared Game table. frameLength mirrors the radius column, and no column fills frameCount or
 * frameOffset. The first record parsed from a line creates the table that getMember reads.
 */
package app.model;

import app.core.Game;
import ralrarex.android.util.StringUtil;

public final class GroupRecord extends BaseRecord {
    public int weight;
    public String name;
    public int size;
    public int[] members;
    public int[] links;
    public int minLevel;
    public int maxLevel;
    public int width;
    public int height;
    public int cooldown;
    public int duration;
    public int radius;
    public int range;
    public int damage;
    public int heal;
    public int mana;
    public int energy;
    public int speed;
    public int turns;
    public int delay;
    public int bonus;
    public int rank;
    /** The pose sprite a unit on this task takes (frameOffset) and its frame count; no column feeds them. */
    public int frameCount, frameOffset;
    /** radius as the unit's pose reads it: the task's length in ticks. */
    public int frameLength;

    public static Game table;

    public GroupRecord() {
    }

    /**
     * Columns are id, name, size, members, links, min and max level, width, height, cooldown,
     * duration, radius, range, damage, heal, mana, energy, speed, turns, delay, bonus, rank,
     * flags. members and links are parsed as comma-style int arrays by Game.parseIntArray.
     */
    public GroupRecord(String line) {
        if (table == null) {
            table = Game.create();
        }
        String[] parts = StringUtil.split(line, "\t", true);
        this.recordId = Integer.parseInt(parts[0]);
        this.name = parts[1];
        this.size = Integer.parseInt(parts[2]);
        this.members = Game.parseIntArray(parts[3]);
        this.links = Game.parseIntArray(parts[4]);
        this.minLevel = Integer.parseInt(parts[5]);
        this.maxLevel = Integer.parseInt(parts[6]);
        this.width = Integer.parseInt(parts[7]);
        this.height = Integer.parseInt(parts[8]);
        this.cooldown = Integer.parseInt(parts[9]);
        this.duration = Integer.parseInt(parts[10]);
        this.radius = Integer.parseInt(parts[11]);
        // Copied right after radius is parsed, so it holds the same value and is not updated by
        // later changes to radius.
        this.frameLength = this.radius;
        this.range = Integer.parseInt(parts[12]);
        this.damage = Integer.parseInt(parts[13]);
        this.heal = Integer.parseInt(parts[14]);
        this.mana = Integer.parseInt(parts[15]);
        this.energy = Integer.parseInt(parts[16]);
        this.speed = Integer.parseInt(parts[17]);
        this.turns = Integer.parseInt(parts[18]);
        this.delay = Integer.parseInt(parts[19]);
        this.bonus = Integer.parseInt(parts[20]);
        this.rank = Integer.parseInt(parts[21]);
        this.flags = Integer.parseInt(parts[22]);
    }

    /**
     * An index at or past the end of members yields null instead of throwing. Otherwise the stored
     * member id, not the position, indexes table.items; with members {4, 9}, index 1 returns
     * table.items[9].
     */
    public final Item getMember(int index) {
        return index >= this.members.length ? null : table.items[this.members[index]];
    }

}
