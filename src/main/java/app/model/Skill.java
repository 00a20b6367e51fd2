/*
 * Builds a skill from a header row at lines[offset] plus the two lines after it, each an int list
 * stored in levels. rank and state both start from flag 1. unlock marks the skill learned, and
 * hasBit tests single bits of the mask column.
 */
package app.model;

import app.core.Game;
import ralrarex.android.util.BitUtils;
import ralrarex.android.util.StringUtil;

public final class Skill extends BaseRecord {
    public static Game game;
    public String name;
    public String description;
    public int cost;
    public int range;
    public int power;
    public int cooldown;
    public int mask;
    public int[][] levels;
    public boolean learned;
    public int rank;
    /** 1 once unlocked: from flag 1 (rank), or by unlock(). */
    public int state;

    public Skill() {}

    public Skill(String[] lines, int offset) {
        if (game == null) { game = Game.getInstance(); }
        // cursor starts at the first line after the header, and the loop reads two such lines, so
        // the caller must provide them.
        int cursor = offset + 1;
        String[] v = StringUtil.split(lines[offset], "\t", true);
        super.recordId = Integer.parseInt(v[0]);
        this.name = v[1];
        this.description = v[2];
        this.cost = Integer.parseInt(v[3]);
        this.range = Integer.parseInt(v[4]);
        this.power = Integer.parseInt(v[5]);
        this.cooldown = Integer.parseInt(v[6]);
        this.mask = Integer.parseInt(v[7]);
        super.flags = Integer.parseInt(v[8]);
        this.levels = new int[2][];
        for (int i = 0; i < this.levels.length; i++) {
            this.levels[i] = Game.parseIntArray(lines[cursor++]);
        }
        this.learned = false;
        this.rank = 0;
        if (hasFlag(1)) { this.rank = 1; }
        this.state = this.rank;
    }

    /** A trait a unit has reached: learned from now on. */
    public final void unlock() {
        this.learned = true;
        this.state = 1;
    }

    /**
     * Tests bit number bit of mask through 1 << bit, where bit 0 is the lowest. Example: mask 6
     * has bits 1 and 2. Java shifts an int by bit mod 32, so bit 33 tests bit 1.
     */
    public final boolean hasBit(int bit) {
        return BitUtils.testBits(this.mask, 1 << bit);
    }
}
