package app.model;

import app.core.Game;
import ralrarex.android.util.StringUtil;

public final class Item extends BaseRecord {
    public static Game game;
    public String name;
    public String description;
    public int[] costs;
    public int[] bonusValues;
    public int[][] valueTable;
    public int rank;
    public int[][] bonusTable;
    public int[] extraValues;
    /** A layout's stand quarter (Game.cornerPoint) per side, and the {x, y} offset per side. */
    public int[] directions;
    public int[][] offsets;
    /** Per direction, the quarter of the tile a unit stands on (column 4). */
    public int[] levels;
    /** The stand offsets {dx, dy}, four per slot (column 5, = offsets). */
    public int[][] rewards;
    /** The action tasks (groups) a unit may start here (column 8). */
    public int[] stats;
    /** The building category an action on this layout needs; 0 needs none (column 6). */
    public int category;
    /** The effect sheet drawn on a unit using the item (Game.itemAnimations); -1 none. No column feeds it. */
    public int sprite = -1;

    public Item() {}

    public Item(String line) {
        // The shared Game is fetched on first construction and then reused by every Item.
        if (game == null) game = Game.getInstance();
        // Columns are read by fixed position 0 to 8. A shorter row throws
        // ArrayIndexOutOfBoundsException, and a non-numeric id or rank throws
        // NumberFormatException.
        String[] column = StringUtil.split(line, "\t", true);
        super.recordId = Integer.parseInt(column[0]);
        this.name = column[1];
        this.description = column[2];
        this.costs = Game.parseIntArray(column[3]);
        this.bonusValues = Game.parseIntArray(column[4]);
        this.valueTable = Game.parseIntTable(column[5]);
        this.rank = Integer.parseInt(column[6]);
        this.bonusTable = Game.parseIntTable(column[7]);
        this.extraValues = Game.parseIntArray(column[8]);
        this.directions = this.costs;
        this.offsets = this.valueTable;
        this.levels = this.bonusValues;
        this.rewards = this.valueTable;
        this.stats = this.extraValues;
        this.category = this.rank;
    }
}
