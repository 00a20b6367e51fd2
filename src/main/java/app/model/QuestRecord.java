/*
 * Parses a 14-column tab-separated quest row: id, name, difficulty, reward, turns, text, options,
 * goals, five tick values, flags. difficulty also fills kind and count, and reward also fills
 * target. status is the only state saved and loaded, as one byte. It starts from flag bit 1 when a
 * record is built and again when a new game resets it. The first record parsed creates the shared
 * Game table.
 */
package app.model;

import app.core.Game;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import ralrarex.android.util.DataIo;
import ralrarex.android.util.StringUtil;

public final class QuestRecord extends BaseRecord {
    public String name;
    public int difficulty;
    /** The theme (themes[]): 0 a love consultation, which needs a partner, 1 a challenge (an encounter); = difficulty. */
    public int kind;
    public int count;
    public int reward;
    public int turns;
    public String text;
    public String[] options;
    public int[] goals;
    public int tick1;
    public int tick2;
    public int tick3;
    public int tick4;
    public int tick5;
    public int status;
    /** The title record (unitRecords) the quest is about, as the request pass matches it: reward. */
    public int target;

    public static Game table;

    public static final String[] themes = new String[]{"恋爱", "挑战"};

    public QuestRecord() {
    }

    public QuestRecord(String line) {
        if (table == null) {
            table = Game.create();
        }
        String[] parts = StringUtil.split(line, "\t", true);
        this.recordId = Integer.parseInt(parts[0]);
        this.name = parts[1];
        this.difficulty = Integer.parseInt(parts[2]);
        this.kind = this.count = this.difficulty;
        this.reward = Integer.parseInt(parts[3]);
        this.target = this.reward;
        this.turns = Integer.parseInt(parts[4]);
        this.text = parts[5];
        // Options arrive as one comma-separated column and are split into separate strings here.
        this.options = StringUtil.split(parts[6], ",", true);
        this.goals = Game.parseIntArray(parts[7]);
        this.tick1 = Integer.parseInt(parts[8]);
        this.tick2 = Integer.parseInt(parts[9]);
        this.tick3 = Integer.parseInt(parts[10]);
        this.tick4 = Integer.parseInt(parts[11]);
        this.tick5 = Integer.parseInt(parts[12]);
        this.flags = Integer.parseInt(parts[13]);
        this.status = 0;
        if (hasFlag(1)) {
            this.status = 1;
        }
    }

    /**
     * Discards any progress in status and returns it to 1 when flag bit 1 is set, otherwise 0.
     */
    public final void refreshFlags() {
        this.status = 0;
        if (hasFlag(1)) {
            this.status = 1;
        }
    }

    /** A new game's state (Game.newGame): refreshFlags. */
    public final void reset() {
        refreshFlags();
    }

    /**
     * Mirrors writeState, which stores one byte, so the two must stay in step for a save to load.
     */
    public final void readState(InputStream in) {
        this.status = DataIo.readByte(in);
    }

    /**
     * Only the low 8 bits of status are stored, so a status must fit in a byte to survive a save
     * and load.
     */
    public final void writeState(OutputStream out) throws IOException {
        DataIo.writeByte(out, (byte) this.status);
    }
}
