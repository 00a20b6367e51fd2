/*
 * Holds one unit type parsed from a 27-column tab-separated row, plus counters that reset clears.
 * The tag queries look only at the first entry of the first skillTags row. incrementCount raises
 * this record id's entry in the shared Game's ownedCounts and may fire event 211. grow scales
 * currentValue by growthRate and clamps it at limits[2].
 */
package app.model;

import app.core.Game;
import ralrarex.android.util.StringUtil;

public final class UnitType extends BaseRecord {
    public static Game parser;
    public int index;
    public String name;
    public int maxHp;
    public int attack;
    public int defense;
    public int maxCount;
    public int speed;
    public int range;
    public int cost;
    public int cooldown;
    public int level;
    public int exp;
    public int gold;
    public int rating;
    public int weight;
    public int cap;
    public int[][] skillTags;
    public int kind;
    public int[] stats;
    public int[] limits;
    public int[][] modifiers;
    public float growthRate;
    public int[][] dropTable;
    public int[][] spawnTable;
    public String icon;
    public String sound;
    public boolean dying;
    public int actionState;
    public int hitCount;
    public int multiplier;
    public int stackCount;
    public int baseBonus;
    public int currentValue;

    public UnitType() {}

    public UnitType(int index, String line) {
        if (parser == null) { parser = Game.getInstance(); }
        this.index = index;
        String[] column = StringUtil.split(line, "\t", true);
        super.recordId = Integer.parseInt(column[0]);
        this.name = column[1];
        this.maxHp = Integer.parseInt(column[2]);
        this.attack = Integer.parseInt(column[3]);
        this.defense = Integer.parseInt(column[4]);
        this.maxCount = Integer.parseInt(column[5]);
        this.speed = Integer.parseInt(column[6]);
        this.range = Integer.parseInt(column[7]);
        this.cost = Integer.parseInt(column[8]);
        this.cooldown = Integer.parseInt(column[9]);
        this.level = Integer.parseInt(column[10]);
        this.exp = Integer.parseInt(column[11]);
        this.gold = Integer.parseInt(column[12]);
        this.rating = Integer.parseInt(column[13]);
        this.weight = Integer.parseInt(column[14]);
        this.cap = Integer.parseInt(column[15]);
        // skillTags, modifiers, dropTable and spawnTable go through Region.parseGrid, so an empty
        // column gives an empty grid. stats and limits go through Game.parseIntArray.
        this.skillTags = Region.parseGrid(column[16]);
        this.kind = Integer.parseInt(column[17]);
        this.stats = Game.parseIntArray(column[18]);
        this.limits = Game.parseIntArray(column[19]);
        this.modifiers = Region.parseGrid(column[20]);
        this.growthRate = Float.parseFloat(column[21]);
        this.dropTable = Region.parseGrid(column[22]);
        this.spawnTable = Region.parseGrid(column[23]);
        this.icon = column[24];
        this.sound = column[25];
        super.flags = Integer.parseInt(column[26]);
        this.dying = false;
        this.actionState = 0;
        // actionState follows flag 1 here, but reset puts it to 0 whatever the flag.
        if (hasFlag(1)) { this.actionState = 1; }
    }

    /** Clears the counters and sets the current value to limits[1]. */
    public final void reset() {
        this.hitCount = 0;
        this.multiplier = 0;
        this.stackCount = 0;
        this.actionState = 0;
        this.dying = false;
        this.baseBonus = 0;
        // limits needs at least two entries here and three for grow; a shorter list throws
        // ArrayIndexOutOfBoundsException.
        this.currentValue = this.limits[1];
    }

    public final int getCurrentValue() {
        return this.currentValue;
    }

    public final void activate() {
        // dying turns true only when actionState moves from 0 to 1. An already active type keeps
        // dying as it was.
        if (this.actionState == 0) { this.dying = true; }
        this.actionState = 1;
    }

    /** Bump the count; clamp if exceeds max. Returns new count. */
    public final int incrementCount() {
        // ownedCounts is indexed by recordId, so the array in Game must be longer than the largest
        // record id.
        parser.ownedCounts[super.recordId]++;
        // The clamp comes after the increment, so at maxCount a call leaves the count unchanged.
        // Example: with maxCount 3, a count of 3 becomes 4 and then 3.
        if (parser.ownedCounts[super.recordId] > this.maxCount) { parser.ownedCounts[super.recordId] = this.maxCount; }
        // Event 211 fires only when the count is positive, this type's first tag is 35 or 65, and
        // Game.hasEvent(211) is false.
        if (parser.ownedCounts[super.recordId] > 0 && hasAttackTag() && !parser.hasEvent(211)) {
            parser.fireEvent(211, null, null);
        }
        return parser.ownedCounts[super.recordId];
    }

    public final int grow() {
        if (this.growthRate > 0.0F) {
            // Adds multiplier * currentValue * growthRate, then truncates toward zero. Example:
            // currentValue 100, multiplier 2 and growthRate 0.5 give 100 + 100 = 200. reset sets
            // multiplier to 0, so after a reset grow leaves the value unchanged until multiplier
            // changes.
            this.currentValue = (int) (this.currentValue + this.multiplier * this.currentValue * this.growthRate);
            // The cap at limits[2] applies only when growthRate is positive; at a rate of 0 or
            // below, the value comes back unchanged.
            if (this.currentValue >= this.limits[2]) {
                this.currentValue = this.limits[2];
            }
        }
        return this.currentValue;
    }

    public final int getStatMin() {
        return this.limits[0];
    }

    /** Check whether the first skill tag is 35 or 65. */
    public final boolean hasAttackTag() {
        // An empty skillTags gives false, and only the first row is read, so a later row starting
        // with 35 or 65 does not count.
        if (this.skillTags.length == 0 || this.skillTags[0][0] != 35) {
            if (this.skillTags.length == 0) return false;
            if (this.skillTags[0][0] != 65) return false;
        }
        return true;
    }

    /**
     * Each hasTagN is true only when the first skillTags row starts with N. Later rows are
     * ignored, and an empty grid gives false.
     */
    public final boolean hasTag36() { return this.skillTags.length != 0 && this.skillTags[0][0] == 36; }
    public final boolean hasTag8()  { return this.skillTags.length != 0 && this.skillTags[0][0] == 8; }
    public final boolean hasTag54() { return this.skillTags.length != 0 && this.skillTags[0][0] == 54; }
    public final boolean hasTag58() { return this.skillTags.length != 0 && this.skillTags[0][0] == 58; }
    public final boolean hasTag57() { return this.skillTags.length != 0 && this.skillTags[0][0] == 57; }
    public final boolean hasTag59() { return this.skillTags.length != 0 && this.skillTags[0][0] == 59; }
    public final boolean hasTag34() { return this.skillTags.length != 0 && this.skillTags[0][0] == 34; }
    public final boolean hasTag7()  { return this.skillTags.length != 0 && this.skillTags[0][0] == 7; }
    public final boolean hasTag56() { return this.skillTags.length != 0 && this.skillTags[0][0] == 56; }
    public final boolean hasTag60() { return this.skillTags.length != 0 && this.skillTags[0][0] == 60; }
    public final boolean hasTag55() { return this.skillTags.length != 0 && this.skillTags[0][0] == 55; }

    /** Returns skillTags[0][1] if tag7 present, else 0. */
    public final int getTag7Value() {
        // When the first tag is 7, that row must have at least two entries, since entry 1 is
        // returned.
        if (this.skillTags.length != 0 && this.skillTags[0][0] == 7) {
            return this.skillTags[0][1];
        }
        return 0;
    }

    /** Returns skillTags[0][1] if tag8 present, else 0. */
    public final int getTag8Value() {
        if (this.skillTags.length != 0 && this.skillTags[0][0] == 8) {
            return this.skillTags[0][1];
        }
        return 0;
    }
}
