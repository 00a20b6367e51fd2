/*
 * Holds one row's fixed columns and its changing state: state, level and unlocked. Every value
 * formula has the form base + step * (level - 1), with level starting at 1; levelUp caps level at
 * 10. mode decides which of the four per-mode formulas can be nonzero, and currentValue returns
 * that one. readState and writeState carry the changing state, and resetState and reset restore
 * the constructor's start.
 */
package app.model;

import app.core.Game;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import ralrarex.android.util.DataIo;
import ralrarex.android.util.StringUtil;

public final class Pet extends BaseRecord {
    public static final String[] labels = {"\u5934\u8111", "\u7231\u597d", "\u8fd0\u52a8", "\u4eba\u6c14"};
    public String title;
    public int kind;
    public int[][] table;
    public int baseValue;
    public int growthValue;
    public int mode;
    public int baseAmount;
    public int step;
    public int baseCost;
    public int costStep;
    public int limit;
    public boolean unlocked;
    public int state;
    public int level;

    public Pet() {}

    public Pet(String line) {
        String[] column = StringUtil.split(line, "\t", true);
        super.recordId = Integer.parseInt(column[0]);
        this.title = column[1];
        this.kind = Integer.parseInt(column[2]);
        this.table = Game.parseIntTable(column[3]);
        this.baseValue = Integer.parseInt(column[4]);
        this.growthValue = Integer.parseInt(column[5]);
        this.mode = Integer.parseInt(column[6]);
        this.baseAmount = Integer.parseInt(column[7]);
        this.step = Integer.parseInt(column[8]);
        this.baseCost = Integer.parseInt(column[9]);
        this.costStep = Integer.parseInt(column[10]);
        this.limit = Integer.parseInt(column[11]);
        super.flags = Integer.parseInt(column[12]);
        this.unlocked = false;
        this.state = 0;
        if (hasFlag(1)) this.state = 1;
        // level starts at 1 so that each formula's (level - 1) term is 0 at the start.
        this.level = 1;
    }

    public final void resetState() {
        this.unlocked = false;
        this.state = 0;
        if (hasFlag(1)) this.state = 1;
        this.level = 1;
    }

    /** A new game's state (Game.newGame): resetState. */
    public final void reset() {
        resetState();
    }

    /**
     * unlocked turns true only on a change into 1 from another state, and it is never cleared
     * here.
     */
    public final void setState(int v) {
        if (this.state != 1 && v == 1) this.unlocked = true;
        this.state = v;
    }

    public final void readState(InputStream s) {
        // Reads state as one byte, then level, then unlocked, the order writeState uses. The
        // (byte) cast on write keeps only the low eight bits of state.
        this.state = DataIo.readByte(s);
        this.level = DataIo.readInt(s);
        this.unlocked = DataIo.readBoolean(s);
    }

    public final void writeState(OutputStream s) throws IOException {
        DataIo.writeByte(s, (byte) this.state);
        DataIo.writeInt(s, this.level);
        DataIo.writeBoolean(s, this.unlocked);
    }

    /**
     * This is the cost at the current level: baseCost plus costStep for each level above 1.
     * Example: baseCost 50, costStep 20 and level 3 give 90.
     */
    public final int currentLevelBase() {
        return this.baseCost + this.costStep * (this.level - 1);
    }

    /**
     * Uses the same linear form on baseValue and growthValue. Example: baseValue 5, growthValue 2
     * and level 4 give 11.
     */
    public final int currentLevelGrowth() {
        return this.baseValue + this.growthValue * (this.level - 1);
    }

    /**
     * Reads table rows as {key, value} and returns the value of the first row whose key matches,
     * or -1 when none does. A later row with the same key is never reached.
     */
    public final int lookupTableValue(int key) {
        for (int i = 0; i < this.table.length; i++) {
            if (this.table[i][0] == key) return this.table[i][1];
        }
        return -1;
    }

    /**
     * Each modeNValue returns 0 unless mode is N, and otherwise baseAmount + step * (lvl - 1); lvl
     * is used as given, without a clamp. Example: baseAmount 3, step 2 and lvl 5 give 11.
     */
    public final int modeZeroValue(int lvl) {
        if (this.mode != 0) return 0;
        return this.baseAmount + this.step * (lvl - 1);
    }

    /**
     * The increment comes before the clamp, so this method never leaves level above 10. readState
     * can still load any value.
     */
    public final void levelUp() {
        this.level++;
        if (this.level > 10) this.level = 10;
    }

    public final int currentModeZeroValue() {
        return modeZeroValue(this.level);
    }

    public final int modeOneValue(int lvl) {
        if (this.mode != 1) return 0;
        return this.baseAmount + this.step * (lvl - 1);
    }

    public final int currentModeOneValue() {
        return modeOneValue(this.level);
    }

    public final int modeTwoValue(int lvl) {
        if (this.mode != 2) return 0;
        return this.baseAmount + this.step * (lvl - 1);
    }

    public final int currentModeTwoValue() {
        return modeTwoValue(this.level);
    }

    public final int modeThreeValue(int lvl) {
        if (this.mode != 3) return 0;
        return this.baseAmount + this.step * (lvl - 1);
    }

    public final int currentModeThreeValue() {
        return modeThreeValue(this.level);
    }

    /**
     * Only the formula for the current mode applies. Modes outside 0 to 3 give 0.
     */
    // Worn, the cloth adds its current value to the stat of its mode; by the unit's stats 0-3:
    // baseAttack, baseDefense, baseRange, baseSpeed.
    public final int getDefense() {
        return currentModeZeroValue();
    }

    /**
     * getAttack reads mode 1, getDefenseBonus mode 2 and getHealthBonus mode 3; each returns 0
     * when mode differs.
     */
    public final int getAttack() {
        return currentModeOneValue();
    }

    public final int getDefenseBonus() {
        return currentModeTwoValue();
    }

    public final int getHealthBonus() {
        return currentModeThreeValue();
    }

    /**
     * Dispatches on mode to the one formula that can be nonzero, at the current level. The result
     * equals the sum of the four getters above, since three of them return 0.
     */
    public final int currentValue() {
        if (this.mode == 0) return currentModeZeroValue();
        if (this.mode == 1) return currentModeOneValue();
        if (this.mode == 2) return currentModeTwoValue();
        if (this.mode == 3) return currentModeThreeValue();
        return 0;
    }
}
