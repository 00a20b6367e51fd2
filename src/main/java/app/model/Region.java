/*
 * Builds a region from a tab-separated row whose three grid columns go through parseGrid, which
 * other row types reuse. eventId holds the same value as id.
 */
package app.model;

import ralrarex.android.util.StringUtil;

public final class Region extends BaseRecord {
    public static String[] names;
    public String name;
    public int id;
    public int[][] ranges;
    public int[][] bounds;
    /** The event the map fires for the region (its id column), once its condition rows hold (Game.checkCondition). */
    public int eventId;
    public int[][] condition;

    public Region() {
    }

    public Region(String line) {
        String[] columns = StringUtil.split(line, "\t", true);
        super.recordId = Integer.parseInt(columns[0]);
        this.name = columns[1];
        this.id = Integer.parseInt(columns[2]);
        this.eventId = this.id;
        this.ranges = parseGrid(columns[3]);
        this.bounds = parseGrid(columns[4]);
        this.condition = parseGrid(columns[5]);
    }

    /**
     * Splits on '&' into rows and each row on ',' into ints, so rows may differ in length.
     * Example: "1,2&3" gives {{1, 2}, {3}}. Null or empty input gives an empty grid, not null.
     */
    public static int[][] parseGrid(String raw) {
        if (raw != null && raw.length() != 0) {
            String[] rows = StringUtil.split(raw, "&", true);
            int[][] grid = new int[rows.length][];
            for (int i = 0; i < rows.length; i++) {
                String[] cols = StringUtil.split(rows[i], ",", true);
                grid[i] = new int[cols.length];
                for (int j = 0; j < cols.length; j++) {
                    // A cell that is not a number throws NumberFormatException, which aborts the
                    // whole row.
                    grid[i][j] = Integer.parseInt(cols[j]);
                }
            }
            return grid;
        }
        return new int[0][];
    }
}
