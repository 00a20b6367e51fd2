/*
 * Groups map cells that belong to one district and chooses one cell to stand for them.
 * computeOpenings and tileFrame read the board through the shared District.game. For a cell whose
 * topmost type has flag 2097152, they pick an animation frame from which neighbours share its tile
 * group. getCenterCell returns the cached center when it is set. Otherwise it takes the middle of
 * the tiles' bounding box. If that cell's marker is not this squad, it caches the member tile
 * nearest the board origin instead.
 */
package app.unit;

import app.core.Game;
import java.util.Vector;

import ralrarex.android.ui.SpriteGroup;
import app.model.Unit;

public final class Squad {
    final District owner;
    public MapTile center;
    public Vector tiles;
    public Vector bonuses;
    /**
     * The constructor does not set this, so it starts null.
     */
    public Vector previousBonuses;

    public Squad(District owner) {
        this.owner = owner;
        this.tiles = new Vector();
        this.bonuses = new Vector();
        this.center = null;
    }

    public static int computeOpenings(int col, int row) {
        int result = -1;
        // The result stays -1 when the cell has no topmost type or that type lacks flag 2097152.
        Unit type = District.game.board.tiles[row][col].getTopmostType(false);
        if (type != null && type.hasFlag(2097152)) {
            // one bit for every direction whose neighbour is not joined to this kind
            int mask = 0;
            for (int dir = 0; dir < Game.neighborOffsets.length; ++dir) {
                // Offsets are scaled by the type's size, so a 2x2 type looks two cells away in
                // each direction.
                int neighborCol = Game.neighborOffsets[dir][0] * type.getWidth() + col;
                int neighborRow = Game.neighborOffsets[dir][1] * type.getHeight() + row;
                int joined;
                if (District.game.board.inBounds(neighborCol, neighborRow)) {
                    Unit neighbor = District.game.board.tiles[neighborRow][neighborCol].getCenterUnitType();
                    // A neighbour counts as joined when its tileGroup, repairRate or sellBonus
                    // equals this type's tileGroup; an off-board neighbour never counts.
                    joined = neighbor != null && (neighbor.tileGroup == type.tileGroup || neighbor.repairRate == type.tileGroup || neighbor.sellBonus == type.tileGroup) ? 28 : -1;
                } else {
                    joined = -1;
                }

                if (28 != joined) {
                    mask |= 1 << dir;
                }
            }

            // With no open side the frame is the last one of unit type 28's sprite in this type's
            // sheet; otherwise it is mask - 1, so a cell open only in direction 0 gets mask 1 and
            // frame 0.
            if (mask == 0) {
                SpriteGroup sheet = District.game.getSpriteSet(type);
                int frame = District.game.unitTypes[28].sprite;
                result = sheet.frames[frame].frameCount() - 1;
            } else {
                result = mask - 1;
            }
        }

        return result;
    }

    /** The frame of a squad tile's opening animation: its open sides (computeOpenings). */
    public static int tileFrame(int col, int row) {
        return computeOpenings(col, row);
    }

    /**
     * Same cell as getCenterCell.
     */
    public final MapTile getTile() {
        return getCenterCell();
    }

    public final MapTile getCenterCell() {
        MapTile maxRow = null;
        MapTile result;
        if (this.center != null) {
            result = this.center;
        } else {
            MapTile maxCol = null;
            MapTile minRow = null;
            MapTile minCol = null;
            for (int i = 0; i < this.tiles.size(); ++i) {
                MapTile cell = (MapTile) this.tiles.elementAt(i);
                if (minCol == null) {
                    minCol = cell;
                } else if (cell.col < minCol.col) {
                    minCol = cell;
                }

                if (minRow == null) {
                    minRow = cell;
                } else if (cell.row < minRow.row) {
                    minRow = cell;
                }

                if (maxCol == null) {
                    maxCol = cell;
                } else if (cell.col > maxCol.col) {
                    maxCol = cell;
                }

                // This keeps the cell with the largest row: a later cell replaces it only when its
                // row is strictly greater, so ties keep the earlier one.
                if (maxRow != null && cell.row <= maxRow.row) {
                    cell = maxRow;
                }

                maxRow = cell;
            }

            // The tiles vector must hold at least one cell here. Example: columns 3..8 give midCol
            // 5, and rows 2..5 give midRow 3.
            int midCol = minCol.col + (maxCol.col - minCol.col) / 2;
            int midRow = (maxRow.row - minRow.row) / 2 + minRow.row;
            result = District.game.board.tiles[midRow][midCol];
            // the middle of the bounding box is not one of this squad's tiles: use the own cell nearest the origin
            if (result.marker != this) {
                for (int i = 0; i < this.tiles.size(); ++i) {
                    MapTile cell = (MapTile) this.tiles.elementAt(i);
                    if (this.center == null) {
                        this.center = cell;
                    } else if (cell.col * cell.col + cell.row * cell.row < this.center.col * this.center.col + this.center.row * this.center.row) {
                        this.center = cell;
                    }
                }

                if (this.center == null) {
                    this.center = (MapTile) this.tiles.firstElement();
                }

                result = this.center;
            }
        }

        // Only the fallback branch stores center, so a midpoint that belongs to the squad is
        // worked out again on every call.
        return result;
    }
}
