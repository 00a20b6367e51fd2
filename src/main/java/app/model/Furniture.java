/*
 * Holds one furniture row parsed from a tab-separated line, plus a saved state and built flag.
 * setState guards moves into state 2 and, on entering state 1, may fire events 200 and 201 through
 * the shared game. findSource turns the first requirement row with code 20 into a unit type.
 * readState and writeState keep the same order, and reset restores the start state.
 */
package app.model;

import app.core.Game;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import ralrarex.android.util.DataIo;
import ralrarex.android.util.StringUtil;

public final class Furniture extends BaseRecord {

    /**
     * Four names shared by all instances.
     */
    public static final String[] categoryNames;
    public String label;
    /**
     * Position passed in by the caller, not read from the row.
     */
    public int index;
    public int size;
    public String title;
    public int width;
    public int height;
    public int depth;
    public int price;
    public int rating;
    public int[][] requirementMatrix;
    public boolean built;
    public int purpose;
    public int state;
    /** The task fired when its research ends (Progress); no column feeds it. */
    public int subtitle;
    /**
     * Set only by the two-argument constructor, so setState and findSource need one record built
     * that way first.
     */
    public static Game game;

    static {
        categoryNames = new String[] { "\u5168\u90e8", "\u623f\u95f4", "\u5bb6\u5177", "\u5176\u4ed6" };
    }

    public Furniture() {
    }

    /**
     * Expects at least 12 tab-separated fields. Unlike Building2, a set flag 1 starts the record
     * both in state 1 and built.
     */
    public Furniture(final int index, final String s) {
        if (Furniture.game == null) {
            Furniture.game = Game.getInstance();
        }
        this.index = index;
        final String[] fields = StringUtil.split(s, "\t", true);
        this.recordId = Integer.parseInt(fields[0]);
        this.label = fields[1];
        this.size = Integer.parseInt(fields[2]);
        this.purpose = Integer.parseInt(fields[3]);
        this.title = fields[4];
        this.width = Integer.parseInt(fields[5]);
        this.height = Integer.parseInt(fields[6]);
        this.depth = Integer.parseInt(fields[7]);
        this.price = Integer.parseInt(fields[8]);
        this.rating = Integer.parseInt(fields[9]);
        this.requirementMatrix = Region.parseGrid(fields[10]);
        this.flags = Integer.parseInt(fields[11]);
        this.built = false;
        this.state = 0;
        if (this.hasFlag(1)) {
            this.state = 1;
            this.built = true;
        }
    }

    public final String getLabel() {
        return this.label;
    }

    /**
     * purpose picks one of six templates filled with the given text. Entries 1 to 3 are the bare
     * slot, so the text shows unchanged, and a purpose outside 0 to 5 throws.
     */
    public final String getDescription(final String s) {
        final String[] array = { "\u5bb6\u5177\u7814\u7a76", "<0>", "<0>", "<0>", "\u62db\u52df\u5c45\u6c11", "\u589e\u7b51" };
        return StringUtil.format(array[this.purpose], s);
    }

    /**
     * built turns true on a move into state 1 from any other state. A move to state 2 is ignored
     * when flag 2 is set or purpose is 1, 2 or 3. Entering state 1 fires event 200 with the picked
     * slot's count and then event 201, unless event 200 already exists or pickSlot returns -1.
     */
    public final void setState(final int state) {
        if (this.state != 1 && state == 1) {
            this.built = true;
        }
        if (state == 2) {
            if (this.hasFlag(2) || this.purpose == 1 || this.purpose == 2 || this.purpose == 3) {
                return;
            }
        }
        else if (state == 1) {
            if (!Furniture.game.hasEvent(200)) {
                final int pickSlot = Furniture.game.pickSlot();
                if (pickSlot != -1) {
                    final int countFor = Furniture.game.countFor(pickSlot);
                    Furniture.game.fireEvent(200, String.valueOf(countFor), new int[] { pickSlot });
                    Furniture.game.fireEvent(201, null, null);
                }
            }
            this.state = state;
            return;
        }
        this.state = state;
    }

    /**
     * Same order as writeState: the state byte, then built.
     */
    public final void readState(final InputStream inputStream) {
        this.state = DataIo.readByte(inputStream);
        this.built = DataIo.readBoolean(inputStream);
    }

    public final void writeState(final OutputStream outputStream) throws IOException {
        DataIo.writeByte(outputStream, (byte)this.state);
        DataIo.writeBoolean(outputStream, this.built);
    }

    /**
     * Scans requirement rows in order and returns the unit type indexed by column 1 of the first
     * row whose code is 20, or null when no row matches.
     */
    public final Unit findSource() {
        for (int i = 0; i < this.requirementMatrix.length; ++i) {
            if (this.requirementMatrix[i][0] == 20) {
                return Furniture.game.unitTypes[this.requirementMatrix[i][1]];
            }
        }
        return null;
    }

    /**
     * Same lookup as findSource.
     */
    public final Unit resolveUnit() {
        return findSource();
    }

    /**
     * Unlike the constructor, built stays false here even when flag 1 puts the record back in
     * state 1.
     */
    public final void reset() {
        this.built = false;
        this.state = 0;
        if (this.hasFlag(1)) {
            this.state = 1;
        }
    }

}
