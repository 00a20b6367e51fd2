/*
 * Holds one building row parsed from a tab-separated line, plus its saved progress. The string
 * constructor fills the loaded columns and the shared game reference. toLevel turns an amount into
 * a level using costTable, and rentCost turns a level into a payout floored at 5. apply pays that
 * payout by mode, applies the effect matrices and marks the record built. readState and writeState
 * must keep the same field order, and reset returns the saved fields to their starting values
 * without touching the loaded columns.
 */
package app.model;

import app.screen.GameScreen;
import app.core.Game;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import ralrarex.android.util.DataIo;
import ralrarex.android.util.StringUtil;

/**
 * Record for one building type, parsed from a tab-separated row. The save state (state, built,
 * level, rank, phase, lastUpdate) travels through readState and writeState.
 * The records are the contests of ranking.txt; result, the last rank, travels with them.
 */
public final class Building2 extends BaseRecord {

    /**
     * toLevel reads this digit by digit to build the curve's divisor; with 10 the digits come out
     * as 0 and then 1.
     */
    public static long maxValue;
    /**
     * Ten entries, one per decimal digit, looked up by toLevel.
     */
    private final int[] levelSteps;
    public String name;
    public int category;
    public String description;
    public int type;
    public int cost;
    public int mode;
    public float factor;
    public int capacity;
    /**
     * Ascending thresholds read by toLevel; its first entry decides between the table scan and the
     * curve.
     */
    public int[] costTable;
    public int[][] effectMatrix;
    public int[][] requirementMatrix;
    public int[][] bonusMatrix;
    public int count;
    public boolean built;
    public int level;
    public int rank;
    public long lastUpdate;
    public int phase;
    public int state;
    /**
     * As the map's month blocks read a contest: id is the record id, required the amount of its
     * category it asks for (the cost column), progress that amount now (Game.refreshBuilding) and
     * result the rank its last announcement gave (Command 69); a contest won (rank 1) is offered
     * no more.
     */
    public int id;
    public int required;
    public int progress;
    public int result;
    /**
     * Set only by the string constructor, so apply, notifyUser and getOwnerName need at least one
     * record built that way first.
     */
    public static Game game;

    {
        // level and rank start at Integer.MAX_VALUE; rentCost clamps such a level to capacity.
        this.level = 0x7fffffff;
        this.rank = 0x7fffffff;
        this.lastUpdate = -1L;
        this.phase = -1;
        this.levelSteps = new int[] { 0, 222222, 444444, 666666, 888888, 1111111, 1333333, 1555555, 1777777, 1999999 };
    }

    static {
        Building2.maxValue = 10L;
    }

    public Building2() {
    }

    /**
     * Expects at least 15 tab-separated fields; a missing field, or a non-numeric value in a
     * numeric column, throws from the indexing or from parseInt. A set flag 1 starts the record in
     * state 1 while built stays false.
     */
    public Building2(final String s) {
        if (Building2.game == null) {
            Building2.game = Game.getInstance();
        }
        final String[] fields = StringUtil.split(s, "\t", true);
        this.id = Integer.parseInt(fields[0]);
        this.recordId = this.id;
        this.name = fields[1];
        this.category = Integer.parseInt(fields[2]);
        this.description = fields[3];
        this.type = Integer.parseInt(fields[4]);
        this.cost = Integer.parseInt(fields[5]);
        // required mirrors the cost column.
        this.required = this.cost;
        this.mode = Integer.parseInt(fields[6]);
        // The column is parsed as an int, so a fractional factor is rejected.
        this.factor = Integer.parseInt(fields[7]);
        this.capacity = Integer.parseInt(fields[8]);
        this.costTable = Game.parseCosts(fields[9]);
        this.effectMatrix = Region.parseGrid(fields[10]);
        this.requirementMatrix = Region.parseGrid(fields[11]);
        this.bonusMatrix = Region.parseGrid(fields[12]);
        this.count = Integer.parseInt(fields[13]);
        this.flags = Integer.parseInt(fields[14]);
        this.built = false;
        this.state = 0;
        if (this.hasFlag(1)) {
            this.state = 1;
        }
    }

    /**
     * Payout for a level. The level is clamped to capacity, span = capacity + 1 - level, and the
     * result is span² × factor / 100 + 5, never below 5. Example: capacity 10, level 3 and factor
     * 200 give span 8, then 64 × 200 / 100 = 128, plus 5 = 133. An unset level (Integer.MAX_VALUE)
     * clamps to capacity and gives factor / 100 + 5.
     */
    private long rentCost(final int value) {
        int clamped;
        if (value > this.capacity) {
            clamped = this.capacity;
        }
        else {
            clamped = value;
        }
        final float span = (float)Math.ceil((float)(this.capacity + 1 - clamped));
        final long computed = (long)(span * span * this.factor) / 100L + 5L;
        final long minimum = 5L;
        long result;
        // Both mode branches apply the same floor of 5.
        if (this.mode == 0) {
            result = minimum;
            if (computed >= 5L) {
                result = computed;
                return result;
            }
        }
        else {
            result = minimum;
            if (computed >= 5L) {
                result = computed;
                return result;
            }
        }
        return result;
    }

    /**
     * Gives an owner name only when the first requirement row starts with 9; column 1 of that row
     * indexes game.buildings2. An empty matrix or any other code gives "".
     */
    private String getOwnerName() {
        if (this.requirementMatrix.length != 0) {
            if (this.requirementMatrix[0][0] == 9) {
                return Building2.game.buildings2[this.requirementMatrix[0][1]].name;
            }
        }
        return "";
    }

    /**
     * Maps an amount to a level, with larger amounts giving lower levels. At or above
     * costTable[0], the first entry greater than the amount, found at index i, gives 21 - i, and
     * an amount beyond every entry gives 1; for example, table {100, 200, 300} and amount 250 stop
     * at index 2, giving 19. Below costTable[0] the curve gives 1021 - i, or 21 after 1000 steps.
     * The result is capped at 999.
     */
    public final int toLevel(long amount) {
        int result;
        if (amount >= this.costTable[0]) {
            int index = 0;
            while (true) {
                if (index >= this.costTable.length) {
                    result = 1;
                    break;
                }
                if (amount < this.costTable[index]) {
                    result = 21 - index;
                    break;
                }
                ++index;
            }
        }
        else {
            // Amounts below the first table entry follow a quartic curve
            long digits = Building2.maxValue;
            long divisor = 0L;
            long place = 1L;
            while (digits > 0L) {
                final long digit = digits % 10L;
                // Each digit of maxValue picks a levelSteps entry, divided by 10 / (50,000,000 /
                // costTable[0]) and multiplied by its decimal place. With maxValue 10 and
                // costTable[0] 5,000,000, digit 0 adds 0 and digit 1 adds 222222 / 1.0 × 10, so
                // divisor becomes 2222220.
                divisor = (long)(divisor + this.levelSteps[(int)digit] / (10.0f / (50000000L / this.costTable[0])) * place);
                digits /= 10L;
                place *= 10L;
            }
            // Linear term per index; with costTable[0] 5,000,000 the step is 500.
            final long step = this.costTable[0] / 10000;
            // Guards the division below when the digit sum comes out 0.
            if (divisor == 0L) {
                divisor = 1L;
            }
            int index = 0;
            while (true) {
                if (index >= 1000) {
                    result = 21;
                    break;
                }
                // The threshold for index i is maxValue × i⁴ / divisor + i × step. Continuing the
                // example, amount 0 fails at i = 0 (0 < 0 is false) and passes at i = 1 (0 < 0 +
                // 500), giving 1020, which the cap lowers to 999.
                if ((float)amount < Building2.maxValue * index * index * index * index / divisor + index * step) {
                    result = 1021 - index;
                    break;
                }
                ++index;
            }
        }
        if (result > 999) {
            result = 999;
        }
        return result;
    }

    /**
     * built turns true only on a move into state 1, so a record that started in state 1 through
     * flag 1 keeps built false.
     */
    public final void markBuilt() {
        if (this.state != 1) {
            this.built = true;
        }
        this.state = 1;
    }

    /**
     * Reads the fields in exactly the order writeState writes them; change the two together.
     */
    public final void readState(final InputStream inputStream) {
        this.state = DataIo.readByte(inputStream);
        this.built = DataIo.readBoolean(inputStream);
        this.level = DataIo.readInt(inputStream);
        this.rank = DataIo.readInt(inputStream);
        this.phase = DataIo.readInt(inputStream);
        this.lastUpdate = DataIo.readLong(inputStream);
        this.result = DataIo.readInt(inputStream);
    }

    public final void writeState(final OutputStream outputStream) throws IOException {
        // state is stored as one byte, so only values that fit in a byte survive a save.
        DataIo.writeByte(outputStream, (byte)this.state);
        DataIo.writeBoolean(outputStream, this.built);
        DataIo.writeInt(outputStream, this.level);
        DataIo.writeInt(outputStream, this.rank);
        DataIo.writeInt(outputStream, this.phase);
        DataIo.writeLong(outputStream, this.lastUpdate);
        DataIo.writeInt(outputStream, this.result);
    }

    /**
     * Pays rentCost at the current level as coins, research or tickets according to mode, and
     * records the amount through adjustResource with a mode-specific code; any other mode pays
     * nothing. The bonus matrix applies only at level 1, while the requirement matrix applies on
     * every call, and then the record is marked built.
     */
    public final void apply() {
        final long rentCost = this.rentCost(this.level);
        if (this.mode == 0) {
            Building2.game.addCoins((int)rentCost);
            Building2.game.adjustResource(0, 3, (int)rentCost);
        }
        else if (this.mode == 1) {
            Building2.game.addResearch((int)rentCost);
            Building2.game.adjustResource(0, 5, (int)rentCost);
        }
        else if (this.mode == 2) {
            Building2.game.addTickets((int)rentCost);
            Building2.game.adjustResource(0, 6, (int)rentCost);
        }
        if (this.level == 1) {
            Building2.game.applyEffects(this.bonusMatrix, true, null, null, 0);
        }
        Building2.game.applyEffects(this.requirementMatrix, true, null, null, 0);
        this.markBuilt();
    }

    /**
     * Moves the record to state 2 and shows its name inside a yellow colour tag.
     */
    public final void notifyUser() {
        this.state = 2;
        final String message = StringUtil.format("<co=FFFF00><0></co>\u7533\u8bf7\u5b8c\u6bd5", this.name);
        Building2.game.showMessage(message);
    }

    /**
     * Payout text at the current level. Mode 0 passes the prefixed amount and the owner name,
     * joined by a tab, for the <0> and <1> slots. Mode 1 passes the plain amount with the owner
     * name, and any other mode passes the amount alone.
     */
    public final String getRewardText() {
        final long rentCost = this.rentCost(this.level);
        if (this.mode == 0) {
            return StringUtil.format("\u5956\u91d1<0>\u548c<1>\u83b7\u5f97", GameScreen.formatPrefixed("\u4e07", rentCost) + "\t" + this.getOwnerName());
        }
        if (this.mode == 1) {
            return StringUtil.format("\u7814\u7a76pt<0>\u548c<1>\u83b7\u5f97", rentCost + "\t" + this.getOwnerName());
        }
        return StringUtil.format("\u7814\u7a76\u7968<0>\u83b7\u5f97\u4e00\u4e2a\u4e0d\u9519\u7684\u9879\u76ee", rentCost + "");
    }

    /**
     * Codes 0 to 7 each have a name; any other code gives "".
     */
    public final String getCategoryName() {
        if (this.category == 0) {
            return "\u623f\u79df";
        }
        if (this.category == 1) {
            return "\u8212\u9002";
        }
        if (this.category == 2) {
            return "\u5934\u8111";
        }
        if (this.category == 3) {
            return "\u8da3\u5473";
        }
        if (this.category == 4) {
            return "\u8fd0\u52a8";
        }
        if (this.category == 5) {
            return "\u4eba\u6c14";
        }
        if (this.category == 6) {
            return "\u5c45\u6c11\u6570";
        }
        if (this.category == 7) {
            return "\u94b1";
        }
        return "";
    }

    /**
     * Returns the saved fields to their starting values (level and rank to Integer.MAX_VALUE,
     * lastUpdate and phase to -1, result to 0) and reapplies the flag-1 start state. The loaded
     * columns stay as parsed.
     */
    public final void reset() {
        this.built = false;
        this.state = 0;
        if (this.hasFlag(1)) {
            this.state = 1;
        }
        this.level = 0x7fffffff;
        this.rank = 0x7fffffff;
        this.lastUpdate = -1L;
        this.phase = -1;
        this.result = 0;
    }
}
