/*
 * Holds one building or job row from a tab-separated table, plus the state a game changes: stage,
 * built, level and exp. The constructor reads columns 0 to 26, and reset puts the changing part
 * back to that same start. readState and writeState move that part to and from a stream. The
 * levelCosts list drives the level math: getNextCost and getDisplayLevel index it by level - 1,
 * and computeLimit spreads minValue to maxValue across its entries. refresh hands the building to
 * the shared Game to recompute.
 */
package app.model;

import app.core.Game;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import ralrarex.android.util.DataIo;
import ralrarex.android.util.StringUtil;

public final class Building extends BaseRecord {
    public static Game game;
    public int prevIndex = -1;
    public int nextIndex = -1;
    /**
     * level is 1-based: getNextCost and computeLimit use level - 1 as an index or a step count,
     * and reset sets it back to 1.
     */
    public int level = 1;
    public String name;
    public int width;
    public int height;
    public int sizeX;
    public int extra;
    public int capacity;
    public int offset;
    public int slotA;
    public int slotB;
    public int minValue;
    public int maxValue;
    public int[] levelCosts;
    /** levelCosts as the units read it: the experience each job level needs. */
    public int[] thresholds;
    public int upkeep;
    public int radius;
    public int pollution;
    public int population;
    public int category;
    public int tier;
    public int storage;
    public int produce;
    public int assignedTo;
    public int energy;
    public int noise;
    public int cooldown;
    public int repairCost;
    public int demolishCost;
    public boolean built;
    public int stage;
    public int offsetValue;
    /** Practice count: each practice turn of a unit on the job adds one; the level follows thresholds. */
    public int exp;

    public Building() {}

    public Building(String line) {
        if (game == null) { game = Game.getInstance(); }
        String[] v = StringUtil.split(line, "\t", true);
        super.recordId = Integer.parseInt(v[0]);
        this.name = v[1];
        this.width = Integer.parseInt(v[2]);
        this.height = Integer.parseInt(v[3]);
        this.sizeX = Integer.parseInt(v[4]);
        this.extra = Integer.parseInt(v[5]);
        this.capacity = Integer.parseInt(v[6]);
        this.offset = Integer.parseInt(v[7]);
        this.slotA = Integer.parseInt(v[8]);
        this.slotB = Integer.parseInt(v[9]);
        this.minValue = Integer.parseInt(v[10]);
        this.maxValue = Integer.parseInt(v[11]);
        this.levelCosts = Game.parseIntArray(v[12]);
        // thresholds and levelCosts share one array, so a change made through either field shows
        // in the other.
        this.thresholds = this.levelCosts;
        this.upkeep = Integer.parseInt(v[13]);
        this.radius = Integer.parseInt(v[14]);
        this.pollution = Integer.parseInt(v[15]);
        this.population = Integer.parseInt(v[16]);
        this.category = Integer.parseInt(v[17]);
        this.tier = Integer.parseInt(v[18]);
        this.storage = Integer.parseInt(v[19]);
        this.produce = Integer.parseInt(v[20]);
        // assignedTo is set to -1 rather than read; the next read is v[21] for energy, so no
        // column is skipped.
        this.assignedTo = -1;
        this.energy = Integer.parseInt(v[21]);
        this.noise = Integer.parseInt(v[22]);
        this.cooldown = Integer.parseInt(v[23]);
        this.repairCost = Integer.parseInt(v[24]);
        this.demolishCost = Integer.parseInt(v[25]);
        super.flags = Integer.parseInt(v[26]);
        this.built = false;
        this.stage = 0;
        // Flag 1 starts the row in stage 1 with built true; reset repeats this same test.
        if (hasFlag(1)) { this.stage = 1; this.built = true; }
    }

    /**
     * built is set only when stage was not already 1, and stage is then forced to 1. Once stage is
     * 1, a further call never changes built.
     */
    public final void markBuilt() {
        if (this.stage != 1) { this.built = true; }
        this.stage = 1;
    }

    /** A job found away from work (a festival's reward): discovered; its caller recomputes the level (refresh). */
    public final void unlock() {
        markBuilt();
    }

    /** What a game changes (saved by Game.save): reads must follow writeState's order. */
    public final void readState(final InputStream inputStream) {
        // The values come as int stage, boolean built, int level, int exp. offsetValue and
        // assignedTo are not stored.
        this.stage = DataIo.readInt(inputStream);
        this.built = DataIo.readBoolean(inputStream);
        this.level = DataIo.readInt(inputStream);
        this.exp = DataIo.readInt(inputStream);
    }

    /**
     * Writes the same four values readState reads, in the same order. The method declares
     * IOException, so a failed write reaches the caller.
     */
    public final void writeState(final OutputStream outputStream) throws IOException {
        DataIo.writeInt(outputStream, this.stage);
        DataIo.writeBoolean(outputStream, this.built);
        DataIo.writeInt(outputStream, this.level);
        DataIo.writeInt(outputStream, this.exp);
    }

    /** As the constructor leaves the job for a new game. */
    public final void reset() {
        this.built = false;
        this.stage = 0;
        if (hasFlag(1)) { this.stage = 1; this.built = true; }
        // Beyond the constructor's start, reset also puts level back to 1 and exp to 0.
        // offsetValue and assignedTo keep their values.
        this.level = 1;
        this.exp = 0;
    }

    /**
     * Passes this building to Game.refreshBuilding with true. The static game is set only by the
     * row constructor, so at least one row must have been parsed first.
     */
    public final void refresh() {
        game.refreshBuilding(this, true);
    }

    /**
     * Returns the next level's cost minus offsetValue, or -1 when levelCosts is empty or level is
     * past its end. Example: with levelCosts {100, 250}, level 2 and offsetValue 30, it returns
     * 250 - 30 = 220; level 3 returns -1.
     */
    public final int getNextCost() {
        if (this.levelCosts.length > 0 && this.level - 1 < this.levelCosts.length) {
            return this.levelCosts[this.level - 1] - this.offsetValue;
        }
        return -1;
    }

    /**
     * Returns the current level while a next cost exists, using the same test as getNextCost. Once
     * the costs are used up or the list is empty, it returns 10. Example: with three costs, level
     * 4 shows 10.
     */
    public final int getDisplayLevel() {
        if (this.levelCosts.length > 0 && this.level - 1 < this.levelCosts.length) {
            return this.level;
        }
        return 10;
    }

    /**
     * Steps from minValue toward maxValue by (maxValue - minValue) / levelCosts.length for each
     * level above 1, and returns maxValue once level reaches length + 1. The integer division
     * rounds each step down. Example: min 10, max 40 and three costs give a step of 10, so levels
     * 1 to 4 give 10, 20, 30 and 40. With an empty list, any level of 1 or more returns maxValue
     * before the division.
     */
    public final int computeLimit() {
        if (this.level >= this.levelCosts.length + 1) {
            return this.maxValue;
        }
        int dv = this.maxValue - this.minValue;
        int limit = this.minValue + dv / this.levelCosts.length * (this.level - 1);
        // A stepped limit of 0 is raised to 1; maxValue from the first branch is returned
        // unchanged, even when it is 0.
        if (limit == 0) { limit = 1; }
        return limit;
    }

    /** A unit's start value of maxOwnedUnique (its recovery cap) on this first job: the capacity column. */
    public final int getMaxOwnedUnique() {
        return this.capacity;
    }

    /** A job holder's base power: the job's value at its current level (computeLimit). */
    public final int getBasePower() {
        return computeLimit();
    }
}
