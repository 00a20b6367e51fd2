/*
 * Holds the tile grid of the game map and every operation that reads or changes it. It places and
 * removes multi-cell objects, floors, decor, overlays and walls, parses map text from archives
 * into the grid, saves and loads the board, and runs path and distance searches over the tiles.
 * Placement methods write into MapTile slots and register Unit markers in placedItems and
 * conveyors. Removals undo that and, outside bulk loads, recompute district bonuses. rebuildBoard
 * is the full pass after edits. The shared `loading` flag suppresses bonus, count and wall side
 * effects during bulk work, and load must be followed by finishLoad.
 */
package app.unit;

import app.core.Game;
import app.model.CardRecord;
import app.model.Follower;
import app.model.Skill;
import ralrarex.android.graphics.metrics.ScreenMetrics;
import ralrarex.android.data.ResourceLocator;
import ralrarex.android.ui.SpriteGroup;
import ralrarex.android.ui.UiManager;
import ralrarex.android.util.Archive;
import ralrarex.android.util.BitUtils;
import ralrarex.android.util.DataIo;
import ralrarex.android.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.util.Vector;

/**
 * Rows are the first index of tiles and columns the second, so a cell is tiles[row][col]. Methods
 * taking (i, j) or (j, k) treat the first as column and the second as row, which is why they index
 * tiles[j][i] or tiles[k][j].
 */
public final class GameBoard {
    /**
     * Starts as an empty outer array, so getWidth and getHeight return 0 until the constructor
     * with flag false allocates the grid. parseMap later replaces individual MapTile objects
     * inside it.
     */
    public MapTile tiles[][] = new MapTile[0][];
    public Vector placedItems;
    public Vector conveyors;
    public Vector connectors;
    /**
     * Refilled by rebuildBoard with cells holding gate piece 215, 9, 219 or 212 that have no
     * centre floor type. These cells become pathPoints, and refreshGates leaves category 13 pieces
     * in this vector without new walls.
     */
    public Vector emptySquares = new Vector();
    /**
     * refreshGates adds walls to a category 12 gate piece only when its cell is not in this
     * vector.
     */
    public Vector safeSquares = new Vector();
    /**
     * Column and row pairs copied from emptySquares at the end of rebuildBoard. computeDistances
     * widens its search bounds to cover each of them. The field is null until the first rebuild.
     */
    public int[][] pathPoints = null;
    /**
     * One slot per combo, set to 1 while some group earns that combo. Both bonus passes zero it
     * first and then set entries again.
     */
    public int[] usageCounts;
    private Game resources;
    private UiManager uiManager;
    /**
     * The four bounds are inclusive limits of the buildable area checked by inBounds. save writes
     * each as a single byte.
     */
    public int minX;
    public int minY;
    public int maxX;
    public int maxY;
    public static final int[][] SORT_KEY = {
        {0, 4, 4, 4}, {0, 9, 2, 5}, {0, 6, 8, 10}, {0, 1, 7, 3}
    };
    /**
     * Half of 500 units after ScreenMetrics scaling, truncated to int.
     */
    public static final int halfWidth = (int)(ScreenMetrics.scale(500.0F) / 2.0);
    public static final int[][] NEIGH_DIRS = {
        {1, 0}, {-1, 0}, {0, 1}
    };
    /**
     * Seven rows by six columns of tile offsets: entry [r][c] is {2 + 8c, 2 + 8r}. Every offset in
     * tilePositions lies on this lattice.
     */
    public static final int[][][] slotPositions = {
        {{2, 2}, {10, 2}, {18, 2}, {26, 2}, {34, 2}, {42, 2}},
        {{2, 10}, {10, 10}, {18, 10}, {26, 10}, {34, 10}, {42, 10}},
        {{2, 18}, {10, 18}, {18, 18}, {26, 18}, {34, 18}, {42, 18}},
        {{2, 26}, {10, 26}, {18, 26}, {26, 26}, {34, 26}, {42, 26}},
        {{2, 34}, {10, 34}, {18, 34}, {26, 34}, {34, 34}, {42, 34}},
        {{2, 42}, {10, 42}, {18, 42}, {26, 42}, {34, 42}, {42, 42}},
        {{2, 50}, {10, 50}, {18, 50}, {26, 50}, {34, 50}, {42, 50}}
    };
    // Per expansion stage: indices into the game's plans that are laid out before the chosen one
    public static final int[][] STAGE_BLOCKS = {
        new int[0], {3, 1, 1, 2}, new int[0], {2}, {1, 1, 1}, new int[0], new int[0], new int[0]
    };
    // Per expansion stage: plan grid cells (column, row); the last entry belongs to the chosen plan
    public static final int[][][] TYPE_INDEXES = {
        {{2, 1}},
        {{0, 3}, {0, 2}, {0, 1}, {1, 3}, {1, 2}},
        {{1, 1}},
        {{0, 3}, {0, 2}},
        {{2, 0}, {1, 0}, {0, 0}, {0, 1}},
        {{2, 0}},
        {{1, 0}},
        {{0, 0}}
    };
    // Per expansion stage: tile offsets of the blocks; the last entry belongs to the chosen plan
    public static final int[][][] tilePositions = {
        {{34, 18}},
        {{2, 50}, {2, 34}, {2, 18}, {18, 50}, {18, 34}},
        {{18, 18}},
        {{2, 50}, {2, 34}},
        {{34, 2}, {18, 2}, {2, 2}, {2, 18}},
        {{34, 2}},
        {{18, 2}},
        {{2, 2}}
    };
    /**
     * Screen-space rectangle around the buildable area, recomputed by rebuildBoard from the screen
     * positions of its corner tiles.
     */
    public int originX;
    public int originY;
    public int width;
    public int height;
    /**
     * Index into STAGE_BLOCKS, TYPE_INDEXES and tilePositions. expand adds one to it after laying
     * out a stage.
     */
    public int currentLevel;
    /**
     * True during bulk edits (first half of rebuildBoard, rebuildArea, parseMap, load). While set,
     * removals skip bonus updates, updateCounts returns at once, and setTopWall and setLeftWall
     * leave overlays alone when clearing walls. Each setter restores false in a finally block or
     * at the end of its pass.
     */
    public boolean loading = false;
    public boolean enabled = true;
    /**
     * Set through the count, marker and renderer updates at the end of rebuildBoard. While true,
     * the bonus passes record bonuses but add no entries to markedCells.
     */
    public boolean busy = false;
    /**
     * Picks the cost rules of findPathWithDirection: 0, 1, 3, or any other value. That method
     * resets this field, targetX, targetY and highlight in its finally block, so a caller must set
     * them again before each search.
     */
    public int toolMode;
    /**
     * In toolMode 3 a step onto this cell costs a flat 10 unless the link bit blocks it.
     * computeDistances also always treats this cell as open.
     */
    public int targetX;
    public int targetY;
    /**
     * Decides which tiles carry a 40-point surcharge in findPathWithDirection. When false it is
     * tiles whose type has flag 16384; when true it is tiles whose type lacks it.
     */
    public boolean highlight;
    // the nine cursors the settings screen resets (GameScreen.setValue)
    public int cursorA, cursorB, cursorC, cursorD, cursorE, cursorF, cursorG, cursorH, cursorI;
    /**
     * A rows by columns by 8 int array, allocated on the first search and reused by both searches.
     * The node layout is given inside findPathWithDirection.
     */
    private int[][][] distanceGrid;
    /**
     * Ring-buffer cursor into visitQueue: queueHead is the slot of the next node to take and
     * queueCount how many follow it. Positions wrap modulo the queue length.
     */
    private int queueHead;
    private int queueCount;
    /**
     * Count of placedItems per unit type id, rebuilt by updateCounts. It is null until the first
     * count.
     */
    public int typeCounts[];
    /**
     * Static. load fills it with connector markers, and finishLoad attaches them to tile slots,
     * then empties it and sets it to null. finishLoad must therefore run once after each load.
     */
    private static Vector pendingMarkers;
    /**
     * Holds (cell, side) wall entries that parseMap collects and rebuildArea applies and then
     * discards by setting this to null. parseMap recreates it when null.
     */
    private Vector pendingActions = new Vector();
    /**
     * A 256-slot ring buffer shared by both searches. Slots are addressed modulo its length.
     */
    private int visitQueue[][] = new int[256][];
    private int counts[] = new int[4];

    /**
     * With flag true only the field initialisers apply: tiles stays empty and resources, uiManager
     * and the vectors stay unset. Only flag false gives a working board.
     */
    public GameBoard(boolean flag) {
        if(!flag)
        {
            resources = Game.getInstance();
            uiManager = UiManager.getInstance();
            int ai[] = {
                60, 52
            };
            // Array.newInstance with {60, 52} makes 60 rows of 52 tiles, each MapTile built with
            // (column, row).
            tiles = (MapTile[][])Array.newInstance(MapTile.class, ai);
            for(int i = 0; i < tiles.length; i++)
                for(int j = 0; j < tiles[i].length; j++)
                    tiles[i][j] = new MapTile(j, i);

            // The buildable area starts as the whole grid: columns 0 to 51, rows 0 to 59.
            minX = 0;
            minY = 0;
            maxX = 51;
            maxY = 59;
            placedItems = new Vector();
            conveyors = new Vector();
            connectors = new Vector();
            // One usage slot per combo, matching the combo loops of the bonus passes.
            usageCounts = new int[resources.combos.length];
        }
    }

    /**
     * Walks columns i-1 to i+k+1 and rows j-1 to j+l+1, one cell wider than the area on every
     * side, and skips cells off the grid. Cells of type 217 or 210 are placed again with their
     * stored count. When flag is false, some gate pieces then receive walls: category 12 pieces
     * outside safeSquares and category 13 pieces outside emptySquares.
     */
    private void refreshGates(int i, int j, int k, int l, boolean flag) {
        for(int i1 = j - 1; i1 < j + l + 2; i1++) {
            for(int j1 = i - 1; j1 < i + k + 2; j1++) {
                if(!isValid(j1, i1))
                    continue;
                MapTile cell = tiles[i1][j1];
                app.model.Unit unit = cell.getType();
                if(unit == null)
                    continue;
                if(unit.id == 217) {
                    // Placing again runs placeObject over the piece's placement grid. The type is
                    // read again afterwards so the wall checks below see the cell as it stands
                    // after placement.
                    placeObject(unit.id, j1, i1, true, cell.centerSlot.count);
                    unit = cell.getType();
                } else
                if(unit.id == 210) {
                    placeObject(unit.id, j1, i1, true, cell.centerSlot.count);
                    unit = cell.getType();
                }
                if(unit == null)
                    continue;
                if(unit.category == 12 && !safeSquares.contains(cell) && !flag) {
                    if(unit.id == 8) {
                        // A top wall (side 0) always gets count 5 and a left wall (side 3) count
                        // 10, the same pairs rebuildArea uses for pending walls. The side's slot
                        // type is then set to the wall type's elementB.
                        setTopWall(231, cell.col, cell.row, 5);
                        tiles[cell.row][cell.col].setSlotType(0, resources.unitTypes[231].elementB);
                    }
                    if(unit.id == 214) {
                        setLeftWall(230, cell.col, cell.row, 10);
                        tiles[cell.row][cell.col].setSlotType(3, resources.unitTypes[230].elementB);
                    }
                }
                if(unit.category == 13 && !emptySquares.contains(cell) && !flag) {
                    if(unit.id == 212) {
                        setTopWall(231, cell.col, cell.row, 5);
                        tiles[cell.row][cell.col].setSlotType(0, resources.unitTypes[231].elementB);
                    }
                    if(unit.id == 219) {
                        setLeftWall(230, cell.col, cell.row, 10);
                        tiles[cell.row][cell.col].setSlotType(3, resources.unitTypes[230].elementB);
                    }
                }
            }

        }

    }

    /**
     * Clears one wall side of the tile at this cell's own position and refreshes its links.
     * setTopWall uses side 0 and setLeftWall side 3, both before writing the new wall data.
     */
    private void resetWall(MapTile cell, int side) {
        tiles[cell.row][cell.col].clearSlot(side);
        cell.refreshLinks();
    }

    /**
     * Full pass after edits. It refreshes gates from column and row 1 to the far edges, prunes or
     * collects gate pieces, rebuilds district groups, refreshes links, recounts types, recomputes
     * the screen rectangle and pathPoints, and recomputes marker paths. Flag true, used by
     * finishLoad, keeps gate pieces that lack a partner; flag false removes them. loading is true
     * only for the first part.
     */
    private void rebuildBoard(boolean flag) {
        loading = true;
        refreshGates(2, 2, getWidth() - 2, tiles.length - 2, flag);
        emptySquares.removeAllElements();
        for(int i = 0; i < tiles.length; i++) {
            for(int j = 0; j < tiles[i].length; j++) {
                MapTile cell = tiles[i][j];
                app.model.Unit floor = cell.getCenterUnitType();
                // Floor types 15 and 16 set bits 0x100 and 0x400 in the cell's optionMask. 0x100
                // is the bit computeDistances tests.
                if(floor != null && (floor.id == 15 || floor.id == 16)) {
                    cell.optionMask |= 0x100;
                    cell.optionMask |= 0x400;
                }
                app.model.Unit unit = cell.getType();
                if(unit == null)
                    continue;
                // Gate pairs are 215 with 214 to its right, 9 with 8 below, 219 with 218 to its
                // left, and 212 with 211 above. When flag is false, a piece standing on a floor is
                // removed, and its neighbour is removed too when it is not the partner. A piece
                // with no floor is added to emptySquares.
                if(unit.id == 215)
                    if(floor != null) {
                        if(!flag) {
                            removeObject(cell);
                            MapTile next = tiles[i][j + 1];
                            if(next.getTypeId() != 214)
                                removeObject(next);
                        }
                    } else {
                        emptySquares.addElement(cell);
                    }
                // A 214 whose left cell is not a 215 is removed when flag is false. The same rule
                // applies below to an 8 without a 9 above it.
                if(unit.id == 214 && !flag && tiles[i][j - 1].getTypeId() != 215)
                    removeObject(cell);
                if(unit.id == 9)
                    if(floor != null) {
                        if(!flag) {
                            removeObject(cell);
                            MapTile below = tiles[i + 1][j];
                            if(below.getTypeId() != 8) {
                                removeObject(below);
                                // When the lower half goes, a top wall of type 52 with count 1 is
                                // left on its cell.
                                setTopWall(52, j, i + 1, 1);
                            }
                        }
                    } else {
                        emptySquares.addElement(cell);
                    }
                if(unit.id == 8 && !flag && tiles[i - 1][j].getTypeId() != 9) {
                    removeObject(cell);
                    setTopWall(52, j, i, 1);
                }
                if(unit.id == 219)
                    if(floor != null) {
                        if(!flag) {
                            MapTile prev = tiles[i][j - 1];
                            removeObject(cell);
                            if(prev.getTypeId() != 218)
                                removeObject(prev);
                        }
                    } else {
                        emptySquares.addElement(cell);
                    }
                if(unit.id == 212)
                    if(floor != null) {
                        if(!flag) {
                            removeObject(cell);
                            MapTile above = tiles[i - 1][j];
                            if(above.getTypeId() != 211)
                                removeObject(above);
                        }
                    } else {
                        emptySquares.addElement(cell);
                    }
            }
        }
        // District groups are rebuilt while loading is still true, before any cell refreshes links
        // or neighbours.
        for(int k = 0; k < resources.districts.size(); k++)
            ((District)resources.districts.elementAt(k)).rebuildGroups();

        loading = false;
        // After loading clears, every cell refreshes its links and neighbours, so later steps see
        // the final state.
        for(int l = 0; l < tiles.length; l++) {
            for(int j1 = 0; j1 < tiles[l].length; j1++) {
                MapTile cell = tiles[l][j1];
                cell.refreshLinks();
                cell.refreshNeighbors();
            }

        }

        busy = true;
        updateCounts();
        int left = minX;
        int right = maxX;
        int top = minY;
        int bottom = maxY;
        // The left edge comes from the bottom-left tile's x and the right edge from the top-right
        // tile's x plus 40. The top comes from the top-left tile's y and the bottom from the
        // bottom-right tile's y plus 19. With a top y of 100 and a bottom-right y of 700, originY
        // is 81 and height is 719 + 19 - 81 - 15 = 642.
        int x0 = tiles[bottom][left].screenX;
        int x1 = tiles[top][right].screenX + 40;
        int y0 = tiles[top][left].screenY;
        int y1 = tiles[bottom][right].screenY + 19;
        originX = x0;
        originY = y0 - 19;
        width = x1 - originX;
        height = y1 + 19 - originY - 15;
        // One {column, row} pair per emptySquares cell, in the same order.
        pathPoints = new int[emptySquares.size()][];
        for(int i4 = 0; i4 < pathPoints.length; i4++) {
            pathPoints[i4] = new int[2];
            int[] point = pathPoints[i4];
            MapTile cell = (MapTile)emptySquares.elementAt(i4);
            point[0] = cell.col;
            point[1] = cell.row;
        }

        // Passing false recomputes the paths of category 4 markers now instead of only marking
        // them stale.
        updateMarkers(false);
        resources.renderer.refresh();
        busy = false;
    }

    /**
     * Converts screen x and y to a tile through Game.toTile, whose result is read as column then
     * row. It returns null when the point falls off the grid.
     */
    public final MapTile findSquare(float x, float y) {
        int ai[] = resources.toTile((int)x, (int)y);
        if(!isValid(ai[0], ai[1]))
            return null;
        else
            return tiles[ai[1]][ai[0]];
    }

    /**
     * Wall type -1 with count 0 removes the left wall. Through setLeftWall this also removes
     * qualifying overlays when not loading.
     */
    public final MapTile clearLeftWall(int i, int j) {
        return setLeftWall(-1, i, j, 0);
    }

    /**
     * Places object type i at column j, row k as finished (flag true), with the type's reserve as
     * its count. Type -1 passes count 0 and only clears that cell's centre slot.
     */
    public final MapTile placeBlock(int i, int j, int k) {
        return placeObject(i, j, k, true, i != -1 ? resources.unitTypes[i].reserve : 0);
    }

    /**
     * Places unit type i with its anchor at column j, row k. The anchor is the bottom-right cell
     * of placementGrid: part (l, i1) lands at column j - (width-1) + i1 and row k - (height-1) +
     * l. A type 2 wide and 3 high anchored at column 10, row 20 covers columns 9 to 10 and rows 18
     * to 20. Grid entries of -1 are skipped. range is the count for parts of the type itself;
     * other parts take their count from effectGrid.
     */
    public final MapTile placeObject(int i, int j, int k, boolean flag, int range) {
        MapTile result;
        // Type -1 only drops the centre slot of this one cell.
        if(i == -1) {
            result = tiles[k][j];
            result.centerSlot = null;
        } else {
            app.model.Unit unit = resources.unitTypes[i];
            // Outside the buildable area the type is recorded on the anchor cell alone. Index and
            // turn -1 mark that cell as its own anchor, which removeObject relies on when
            // redirecting.
            if(!inBounds(j, k)) {
                result = tiles[k][j];
                result.setSlotStatus(i, range);
                result.centerSlot.index = -1;
                result.centerSlot.turn = -1;
            } else {
                // Parts are visited from the bottom-right of the grid backwards. The same
                // coordinate formula is used again below for the visitor pass.
                for(int l = unit.placementGrid.length - 1; l >= 0; l--) {
                    for(int i1 = unit.placementGrid[l].length - 1; i1 >= 0; i1--) {
                        int j1 = j - (unit.placementGrid[0].length - 1) + i1;
                        int k1 = k - (unit.placementGrid.length - 1) + l;
                        MapTile part = tiles[k1][j1];
                        if(unit.placementGrid[l][i1] != -1) {
                            app.model.Unit partType = resources.unitTypes[unit.placementGrid[l][i1]];
                            int l1;
                            if(partType != unit)
                                l1 = unit.effectGrid[l][i1];
                            else
                                l1 = range;
                            // A part with flag 1024 becomes a Unit marker. It is registered in
                            // placedItems, also in conveyors when its floor has category 8 or 9,
                            // and in the district of the part's cell. The marker then covers every
                            // cell of the part type's own grid, reaching up and to the left from
                            // the part.
                            if(partType.hasFlag(1024)) {
                                Unit marker = new Unit(j1, k1);
                                marker.setType(partType.id, l1);
                                marker.countdown = marker.cycle = partType.buildTime;
                                placedItems.addElement(marker);
                                app.model.Unit floor = part.getCenterUnitType();
                                if(floor != null && (floor.category == 8 || floor.category == 9))
                                    conveyors.addElement(marker);
                                if(part.overlay != null)
                                    part.overlay.addItem(marker);
                                tiles[k1][j1].setCenterOverlay(marker);
                                for(int i2 = partType.placementGrid.length - 1; i2 >= 0; i2--) {
                                    for(int j2 = partType.placementGrid[0].length - 1; j2 >= 0; j2--) {
                                        int k2 = j1 - j2;
                                        int l2 = k1 - i2;
                                        MapTile covered = tiles[l2][k2];
                                        if(covered.centerSlot == null)
                                            covered.centerSlot = new Slot();
                                        // The part's own cell gets index and turn -1 and keeps the
                                        // marker in `from`. Every other covered cell stores the
                                        // part's column in index and its row in turn, and
                                        // removeObject and objectMarkerAt follow these back to the
                                        // part.
                                        if(k2 == j1 && l2 == k1) {
                                            covered.centerSlot.index = -1;
                                            covered.centerSlot.turn = -1;
                                            covered.centerSlot.from = marker;
                                        } else {
                                            covered.centerSlot.index = part.col;
                                            covered.centerSlot.turn = part.row;
                                        }
                                        covered.setCenterOverlay(marker);
                                    }

                                }
                                // Flag true finishes the build at once, so the marker always
                                // releases its tiles here. With flag false only part types whose
                                // buildTime is 0 release immediately.
                                if(flag)
                                    marker.countdown = 0;
                                if(marker.countdown == 0)
                                    marker.releaseTiles();
                            } else {
                                // Parts without a marker just take the slot status and refresh
                                // their neighbours.
                                part.setSlotStatus(partType.id, l1);
                                part.refreshNeighbors();
                            }
                        }
                    }

                }
                // This pass runs only when the anchor cell has a district. Covered cells without a
                // district are skipped one by one, and only visitors with no target that stand on
                // that exact cell replan.
                if(tiles[k][j].overlay != null) {
                    for(int l = unit.placementGrid.length - 1; l >= 0; l--) {
                        for(int i1 = unit.placementGrid[l].length - 1; i1 >= 0; i1--) {
                            int j1 = j - (unit.placementGrid[0].length - 1) + i1;
                            int k1 = k - (unit.placementGrid.length - 1) + l;
                            if(tiles[k1][j1].overlay != null) {
                                Vector visitors = tiles[k1][j1].overlay.getActiveUnits();
                                for(int k2 = 0; k2 < visitors.size(); k2++) {
                                    Unit2 visitor = (Unit2)visitors.elementAt(k2);
                                    // visitors standing on the new object look for a new way
                                    if(visitor.target == null && findSquare(visitor.posX, visitor.posY) == tiles[k1][j1])
                                        visitor.planMove();
                                }
                            }
                        }

                    }

                }
                // The anchor cell is returned whatever the object's size.
                result = tiles[k][j];
            }
        }
        return result;
    }

    /**
     * Full rebuild that removes gate pieces lacking a partner.
     */
    public final void refresh() {
        rebuildBoard(false);
    }

    /**
     * Re-applies the area of k columns by l rows from column i, row j after new map text is parsed
     * into it. The order is fixed: corner blocks from floors 35 to 37, Game.resetArea, floors,
     * single-cell objects and overlays, multi-cell objects, pending walls, then gates. Multi-cell
     * objects come in their own later pass, after every single-cell object in the area is placed.
     * loading stays true throughout and is cleared in finally, even when a step throws.
     */
    public final void rebuildArea(int i, int j, int k, int l) {
        loading = true;
        try {
            for(int i1 = j; i1 < j + l; i1++) {
                for(int j1 = i; j1 < i + k; j1++) {
                    app.model.Unit floor = tiles[i1][j1].getTopmostType(false);
                    if(floor != null) {
                        // Floor 35 adds block 60 one column right and one row up. Floor 36 adds
                        // block 63 up and to the left, and floor 37 adds block 66 down and to the
                        // left.
                        if(floor.id == 35)
                            placeBlock(60, j1 + 1, i1 - 1);
                        else
                        if(floor.id == 36)
                            placeBlock(63, j1 - 1, i1 - 1);
                        else
                        if(floor.id == 37)
                            placeBlock(66, j1 - 1, i1 + 1);
                    }
                }

            }

            // After the area is reset in Game, each floor found by getTopmostType is written again
            // through placeFloor.
            resources.resetArea(i, j, k, l);
            for(int i1 = j; i1 < j + l; i1++) {
                for(int j1 = i; j1 < i + k; j1++) {
                    app.model.Unit floor = tiles[i1][j1].getTopmostType(false);
                    if(floor != null)
                        placeFloor(floor.id, j1, i1);
                }

            }

            for(int i1 = j; i1 < j + l; i1++) {
                for(int j1 = i; j1 < i + k; j1++) {
                    MapTile cell = tiles[i1][j1];
                    app.model.Unit unit = cell.getType(false);
                    // Single-cell objects and top overlays are re-placed as finished, each with
                    // the count stored in its slot.
                    if(unit != null && unit.getWidth() == 1 && unit.getHeight() == 1)
                        placeObject(unit.id, j1, i1, true, cell.centerSlot.count);
                    app.model.Unit overlay = cell.getTopType();
                    if(overlay != null)
                        placeOverlay(overlay.id, j1, i1, true, cell.topSlot.count);
                }

            }

            for(int i1 = j; i1 < j + l; i1++) {
                for(int j1 = i; j1 < i + k; j1++) {
                    MapTile cell = tiles[i1][j1];
                    app.model.Unit unit = cell.getType(false);
                    if(unit != null && (unit.getWidth() > 1 || unit.getHeight() > 1))
                        placeObject(unit.id, j1, i1, true, cell.centerSlot.count);
                }

            }

            // Each entry is {cell, side}: side 0 makes a top wall with count 5 and any other value
            // a left wall with count 10. The wall type is read from the parsed cell, and when it
            // is not -1 the type's wallExtra is copied onto that side.
            if(pendingActions != null) {
                for(int i1 = 0; i1 < pendingActions.size(); i1++) {
                    Object aobj[] = (Object[])pendingActions.elementAt(i1);
                    MapTile cell = (MapTile)aobj[0];
                    if(((Integer)aobj[1]).intValue() == 0) {
                        int wall = cell.getWallType(0);
                        MapTile target = setTopWall(wall, cell.col, cell.row, 5);
                        if(wall != -1)
                            target.setWallExtra(0, resources.unitTypes[wall].wallExtra);
                    } else {
                        int wall = cell.getWallType(3);
                        MapTile target = setLeftWall(wall, cell.col, cell.row, 10);
                        if(wall != -1)
                            target.setWallExtra(3, resources.unitTypes[wall].wallExtra);
                    }
                }

            }
            // The vector is dropped after use, so the next parseMap starts a fresh one.
            if(pendingActions != null) {
                pendingActions.removeAllElements();
                pendingActions = null;
            }
            // Gates are refreshed last, with flag false, after all objects and walls in the area
            // are in place.
            refreshGates(i, j, k, l, false);
        }
        finally {
            loading = false;
        }
    }

    /**
     * Lays out the current stage's fixed blocks and then the chosen plan, rebuilds both areas,
     * refreshes the board and advances currentLevel. Each block is 16 tiles square. At level 1,
     * four blocks sit at (2,50), (2,34), (2,18) and (18,50), and the plan sits at (18,34). The
     * blocks' box is left 2, top 18, right 34 and bottom 66; bottom is clamped to 58, giving
     * rebuildArea(2, 18, 32, 40). The plan gets rebuildArea(18, 34, 16, 16).
     */
    public final void expand(Skill plan) throws IOException {
        int i;
        for(i = 0; i < STAGE_BLOCKS[currentLevel].length; i++) {
            ResourceLocator locator = null;
            Archive archive = null;
            // For each stage block, the first card of the stage plan's first level names the file
            // that is parsed at that block's offset. The plan's record id is stored in planGrid at
            // its row and column.
            try {
                Skill stagePlan = resources.skills[STAGE_BLOCKS[currentLevel][i]];
                String fileName = resources.cards[stagePlan.levels[0][0]].fileName;
                locator = ResourceLocator.open(1);
                archive = new Archive(locator.read(9));
                int x = tilePositions[currentLevel][i][0];
                int y = tilePositions[currentLevel][i][1];
                parseMap(new String(archive.readBytes(fileName)), x, y);
                int gridX = TYPE_INDEXES[currentLevel][i][0];
                int gridY = TYPE_INDEXES[currentLevel][i][1];
                resources.planGrid[gridY][gridX] = stagePlan.recordId;
            }
            finally {
                if(archive != null)
                    archive.release();
                if(locator != null)
                    ResourceLocator.close();
            }
        }

        // Bounding box of the stage blocks only, leaving out the final entry, which belongs to the
        // chosen plan.
        int left = Integer.MAX_VALUE;
        int top = Integer.MAX_VALUE;
        int right = Integer.MIN_VALUE;
        int bottom = Integer.MIN_VALUE;
        for(int j = 0; j < tilePositions[currentLevel].length - 1; j++) {
            if(left > tilePositions[currentLevel][j][0])
                left = tilePositions[currentLevel][j][0];
            if(top > tilePositions[currentLevel][j][1])
                top = tilePositions[currentLevel][j][1];
            if(right < tilePositions[currentLevel][j][0] + 16)
                right = tilePositions[currentLevel][j][0] + 16;
            if(bottom < tilePositions[currentLevel][j][1] + 16)
                bottom = tilePositions[currentLevel][j][1] + 16;
        }

        // An edge that runs past the grid is pulled back to two cells inside it, as in the level 1
        // example where bottom goes from 66 to 58.
        if(right > getWidth())
            right = getWidth() - 2;
        if(bottom > tiles.length)
            bottom = tiles.length - 2;
        // After the block loop, i equals the number of stage blocks, so zero means the level has
        // none. Level 0 therefore skips this rebuild.
        if(i != 0)
            rebuildArea(left, top, right - left, bottom - top);
        Vector vector = new Vector();
        // Cards of the chosen plan sit in an 8-tile lattice starting at the plan's offset. A card
        // with an empty file name leaves its cell blank. Each parsed card records {record id,
        // centre column, centre row}, where the centre is the offset plus half the card's size: a
        // 16-wide card at x 18 has centre column 26.
        int y = tilePositions[currentLevel][i][1];
        for(int row = 0; row < plan.levels.length; row++) {
            int x = tilePositions[currentLevel][i][0];
            for(int col = 0; col < plan.levels[row].length; col++) {
                CardRecord block = resources.cards[plan.levels[row][col]];
                if(block.fileName.length() == 0) {
                    x += 8;
                    continue;
                }
                vector.addElement(new int[] {
                    block.recordId, block.width / 2 + x, block.height / 2 + y
                });
                ResourceLocator locator = null;
                Archive archive = null;
                try {
                    locator = ResourceLocator.open(1);
                    archive = new Archive(locator.read(9));
                    parseMap(new String(archive.readBytes(block.fileName)), x, y);
                }
                finally {
                    if(archive != null)
                        archive.release();
                    if(locator != null)
                        ResourceLocator.close();
                }
                x += 8;
            }

            y += 8;
        }

        // The chosen plan takes the last TYPE_INDEXES cell of the level.
        int gridX = TYPE_INDEXES[currentLevel][i][0];
        int gridY = TYPE_INDEXES[currentLevel][i][1];
        resources.planGrid[gridY][gridX] = plan.recordId;
        int planLeft = Integer.MAX_VALUE;
        int planTop = Integer.MAX_VALUE;
        int planRight = Integer.MIN_VALUE;
        int planBottom = Integer.MIN_VALUE;
        // The loop starts at the last index, so it covers only the chosen plan's entry.
        for(int j = tilePositions[currentLevel].length - 1; j < tilePositions[currentLevel].length; j++) {
            if(planLeft > tilePositions[currentLevel][j][0])
                planLeft = tilePositions[currentLevel][j][0];
            if(planTop > tilePositions[currentLevel][j][1])
                planTop = tilePositions[currentLevel][j][1];
            if(planRight < tilePositions[currentLevel][j][0] + 16)
                planRight = tilePositions[currentLevel][j][0] + 16;
            if(planBottom < tilePositions[currentLevel][j][1] + 16)
                planBottom = tilePositions[currentLevel][j][1] + 16;
        }

        rebuildArea(planLeft, planTop, (planRight > getWidth() ? getWidth() - 2 : planRight) - planLeft,
                (planBottom > tiles.length ? tiles.length - 2 : planBottom) - planTop);
        // After the plan area is rebuilt, the district at each card's centre cell receives that
        // card record through loadType.
        for(int j = 0; j < vector.size(); j++) {
            int entry[] = (int[])vector.elementAt(j);
            MapTile cell = tiles[entry[2]][entry[1]];
            CardRecord block = resources.cards[entry[0]];
            cell.overlay.loadType(block);
        }

        // At levels 2 and 5, reached after the increment, button 10 of the menu bar is set to
        // state 0 and menu 10 opens.
        refresh();
        currentLevel++;
        if(currentLevel == 2 || currentLevel == 5) {
            resources.menuBar.buttons[10].setState(0);
            resources.openMenu(10);
        }
    }

    /**
     * Removes the whole object covering the cell. A non-anchor cell is first redirected through
     * its centre slot's index (column) and turn (row) to the anchor. The type comes from the cell,
     * or from the object getOverlayAt returns when that is not null. Each cell of the type's grid
     * has its slot marker dropped from placedItems and conveyors. That cell's centre marker is
     * destroyed, or its centre is cleared when it has no marker.
     */
    public final void removeObject(MapTile cell) {
        if(cell.centerSlot != null && cell.centerSlot.index != -1)
            cell = tiles[cell.centerSlot.turn][cell.centerSlot.index];
        app.model.Unit unit = cell.getType();
        if(cell.getOverlayAt() != null)
            unit = cell.getOverlayAt().getTypeInfo();
        for(int i = 0; i < unit.placementGrid.length; i++) {
            for(int j = 0; j < unit.placementGrid[i].length; j++) {
                int k = cell.col - (unit.placementGrid[i].length - 1) + j;
                int i1 = cell.row - (unit.placementGrid.length - 1) + i;
                MapTile part = tiles[i1][k];
                if(part.centerSlot != null && part.centerSlot.from != null) {
                    placedItems.removeElement(part.centerSlot.from);
                    conveyors.removeElement(part.centerSlot.from);
                }
                Unit marker = part.getCenterOverlay();
                if(marker != null)
                    marker.destroy();
                else
                    part.removeCenter();
            }

        }

        // For category 19, only the first visitor that finds an idle item moves. It is placed at
        // that item's screen position and the loop stops. Visitors that find no idle item keep a
        // null target.
        if(unit.category == 19 && cell.overlay != null) {
            Vector visitors = cell.overlay.getActiveUnits();
            for(int i = 0; i < visitors.size(); i++) {
                Unit2 visitor = (Unit2)visitors.elementAt(i);
                // visitors bound to the removed object move to another free one
                if(visitor.target != null && visitor.target.column == cell.col && visitor.target.row == cell.row) {
                    visitor.target = null;
                    Unit marker = cell.overlay.findIdleItem();
                    if(marker != null) {
                        int position[] = resources.toScreen(marker.column, marker.row);
                        visitor.posX = position[0];
                        visitor.posY = position[1];
                        visitor.target = marker;
                        break;
                    }
                }
            }

        }
        // During bulk loads the bonus pass is skipped; rebuildBoard and the later passes cover it
        // instead.
        if(!loading)
            updateDistrictBonuses(cell.overlay);
    }

    /**
     * Recomputes combo bonuses for one district. Each group's bonuses move to previousBonuses and
     * restart empty, and every item's equipped flags reset. Each combo is then matched against the
     * district's items that are not moving. A combo whose table has one entry applies to any item
     * whose base type it contains. A longer table also needs a second item in the same group with
     * a different base type at a different combo index. Afterwards usageCounts is rebuilt from the
     * groups of every district, not only this one.
     */
    public final void updateDistrictBonuses(District district) {
        if(district == null)
            return;
        for(int i = 0; i < usageCounts.length; i++)
            usageCounts[i] = 0;

        for(int i = 0; i < district.groups.size(); i++) {
            Squad group = (Squad)district.groups.elementAt(i);
            group.previousBonuses = group.bonuses;
            group.bonuses = new Vector();
        }

        for(int i = 0; i < district.items.size(); i++) {
            Unit marker = (Unit)district.items.elementAt(i);
            for(int j = 0; j < marker.equipped.length; j++)
                marker.equipped[j] = 0;

        }

        for(int i = 0; i < resources.combos.length; i++) {
            Follower combo = resources.followers[i];
            for(int j = 0; j < district.items.size(); j++) {
                Unit marker = (Unit)district.items.elementAt(j);
                if(marker.isMoving())
                    continue;
                app.model.Unit type = marker.getType();
                if(type == null)
                    continue;
                // A base type of -1 means the type is its own base. Base categories 3, 4, 12 and
                // 13 never take part in combos.
                int baseId = Game.getBaseType(type.id);
                if(baseId == -1)
                    baseId = type.id;
                app.model.Unit base = resources.unitTypes[baseId];
                if(base.category == 3 || base.category == 4 || base.category == 12 || base.category == 13)
                    continue;
                int index = combo.indexOf(base);
                if(index == -1)
                    continue;
                MapTile cell = tiles[marker.row][marker.column];
                // When the combo names a floor, the item's cell floor must match it either by id
                // or by repairRate.
                if(combo.floorId != -1) {
                    app.model.Unit floor = cell.getCenterUnitType();
                    if(floor == null || floor.id != combo.floorId && floor.repairRate != combo.floorId)
                        continue;
                }
                // Pair rule: for a combo listing base types A and B, an A item and a B item in the
                // same group both get equipped[i] set. The group gains the combo, and the district
                // cache is cleared. Two items of the same base type never pair with each other.
                if(combo.table.length > 1) {
                    for(int k = 0; k < district.items.size(); k++) {
                        Unit other = (Unit)district.items.elementAt(k);
                        MapTile otherCell = tiles[other.row][other.column];
                        if(cell.marker != otherCell.marker)
                            continue;
                        app.model.Unit otherType = other.getType();
                        if(otherType == null)
                            continue;
                        int otherBaseId = Game.getBaseType(otherType.id);
                        if(otherBaseId == -1)
                            otherBaseId = otherType.id;
                        app.model.Unit otherBase = resources.unitTypes[otherBaseId];
                        if(base == otherBase || otherBase.category == 3 || otherBase.category == 4 || otherBase.category == 12
                                || otherBase.category == 13)
                            continue;
                        int otherIndex = combo.indexOf(otherBase);
                        if(otherIndex == -1 || otherIndex == index)
                            continue;
                        if(combo.floorId != -1) {
                            app.model.Unit floor = otherCell.getCenterUnitType();
                            if(floor == null || floor.id != combo.floorId && floor.repairRate != combo.floorId)
                                continue;
                        }
                        Squad group = cell.marker;
                        if(!group.bonuses.contains(combo))
                            group.bonuses.addElement(combo);
                        marker.equipped[i] = 1;
                        other.equipped[i] = 1;
                        cell.overlay.clearCache();
                        if(combo.state == 0)
                            combo.setState(1);
                        // New bonuses are announced only outside rebuilds and only when the group
                        // lacked the combo before this pass. The group's centre cell is appended
                        // as {column, row, 0, 0}, unless an existing entry already points into the
                        // same group.
                        if(!busy && !group.previousBonuses.contains(combo)) {
                            // mark the group only once
                            boolean marked = false;
                            for(int m = 0; m < resources.markedCells.size(); m++) {
                                int position[] = (int[])resources.markedCells.elementAt(m);
                                MapTile markedCell = tiles[position[1]][position[0]];
                                if(cell.marker == markedCell.marker) {
                                    marked = true;
                                    break;
                                }
                            }

                            if(!marked) {
                                MapTile anchor = cell.marker.getCenterCell();
                                resources.markedCells.addElement(new int[] {
                                    anchor.col, anchor.row, 0, 0
                                });
                            }
                        }
                    }

                } else {
                    // The single-entry branch appends a marked cell without searching for an
                    // existing entry, so a group can get one entry per newly gained combo.
                    marker.equipped[i] = 1;
                    if(combo.state == 0)
                        combo.setState(1);
                    Squad group = cell.marker;
                    if(!group.bonuses.contains(combo))
                        group.bonuses.addElement(combo);
                    if(!busy && !group.previousBonuses.contains(combo)) {
                        MapTile anchor = cell.marker.getCenterCell();
                        resources.markedCells.addElement(new int[] {
                            anchor.col, anchor.row, 0, 0
                        });
                    }
                }
            }

        }

        // previousBonuses exists only for the length of a pass. Each group's copy is emptied and
        // set to null here.
        for(int i = 0; i < district.groups.size(); i++) {
            Squad group = (Squad)district.groups.elementAt(i);
            group.previousBonuses.removeAllElements();
            group.previousBonuses = null;
        }

        // usageCounts is indexed by each combo's id and marks every combo held by any group in any
        // district.
        for(int i = 0; i < resources.districts.size(); i++) {
            District other = (District)resources.districts.elementAt(i);
            for(int j = 0; j < other.groups.size(); j++) {
                Squad group = (Squad)other.groups.elementAt(j);
                for(int k = 0; k < group.bonuses.size(); k++) {
                    Follower combo = (Follower)group.bonuses.elementAt(k);
                    usageCounts[combo.id] = 1;
                }

            }

        }

    }

    /**
     * Reads what save writes, in the same order: four bound bytes, each tile's data, the placed
     * markers, conveyor indices into placedItems, the connector markers and the stage byte.
     * Connector markers go into pendingMarkers and connectors stays empty; finishLoad matches them
     * to slots. The grid must already have the size it had when saved, because no dimensions are
     * stored.
     */
    public final void load(InputStream stream) throws IOException {
        try {
            loading = true;
            minX = DataIo.readByte(stream);
            minY = DataIo.readByte(stream);
            maxX = DataIo.readByte(stream);
            maxY = DataIo.readByte(stream);
            for(int i = 0; i < tiles.length; i++) {
                for(int j = 0; j < tiles[i].length; j++)
                    tiles[i][j].load(stream);

            }

            placedItems = new Vector();
            short markerCount = DataIo.readShort(stream);
            for(int i = 0; i < markerCount; i++) {
                Unit marker = new Unit();
                marker.load(stream);
                placedItems.addElement(marker);
            }

            conveyors = new Vector();
            short conveyorCount = DataIo.readShort(stream);
            for(int i = 0; i < conveyorCount; i++) {
                short index = DataIo.readShort(stream);
                // save writes indexOf here, so an index of -1 marks a conveyor that was not in
                // placedItems. Negative indices are skipped.
                if(index >= 0) {
                    Unit marker = (Unit)placedItems.elementAt(index);
                    conveyors.addElement(marker);
                }
            }

            connectors = new Vector();
            pendingMarkers = new Vector();
            short connectorCount = DataIo.readShort(stream);
            for(int i = 0; i < connectorCount; i++) {
                Unit marker = new Unit();
                marker.load(stream);
                pendingMarkers.addElement(marker);
            }

            // skip everything up to the last byte, which holds the stage
            int available = stream.available();
            if(available > 1) {
                available--;
                stream.read(new byte[available]);
            }
            currentLevel = DataIo.readByte(stream);
        }
        finally {
            loading = false;
        }
    }

    /**
     * Tile dimensions are not written, so load needs a grid of the same size. Marker counts and
     * conveyor indices are written as shorts.
     */
    public final void save(OutputStream stream) throws IOException {
        DataIo.writeByte(stream, (byte)minX);
        DataIo.writeByte(stream, (byte)minY);
        DataIo.writeByte(stream, (byte)maxX);
        DataIo.writeByte(stream, (byte)maxY);
        for(int i = 0; i < tiles.length; i++) {
            for(int j = 0; j < tiles[i].length; j++)
                tiles[i][j].save(stream);

        }

        DataIo.writeShort(stream, (short)placedItems.size());
        for(int i = 0; i < placedItems.size(); i++)
            ((Unit)placedItems.elementAt(i)).save(stream);

        DataIo.writeShort(stream, (short)conveyors.size());
        for(int i = 0; i < conveyors.size(); i++) {
            Unit marker = (Unit)conveyors.elementAt(i);
            // Conveyors are stored as positions in placedItems rather than as full markers, so
            // load can link them to the markers it has already read.
            DataIo.writeShort(stream, (short)placedItems.indexOf(marker));
        }

        DataIo.writeShort(stream, (short)connectors.size());
        for(int i = 0; i < connectors.size(); i++)
            ((Unit)connectors.elementAt(i)).save(stream);

        DataIo.writeByte(stream, (byte)currentLevel);
    }

    /**
     * Touches only category 4 markers. flag true just sets pathStale, leaving applyPendingMarkers
     * to recompute later; flag false recomputes the path now.
     */
    public final void updateMarkers(boolean flag) {
        for(int i = 0; i < placedItems.size(); i++) {
            Unit marker = (Unit)placedItems.elementAt(i);
            if(marker.getType().category != 4)
                continue;
            if(flag)
                marker.pathStale = true;
            else
                marker.computePath();
        }

    }

    public final int[] parseMap(String s, int i, int j) {
        int ai[] = new int[2];
        loading = true;
        if(pendingActions == null)
            pendingActions = new Vector();
        try {
            String as[] = StringUtil.split(s, "\n");
            Game.loadHeader(as[0]);
            String as1[] = StringUtil.split(as[1], "\t");
            Vector vector = new Vector();
            for(int k = 0; k < as1.length; k++) {
                String as2[] = StringUtil.split(as1[k], ",");
                for(int i1 = 0; i1 < as2.length; i1++) {
                    // Each base-layer cell is a new MapTile that replaces the old one in tiles, so
                    // nothing on the earlier tile at that position carries over.
                    MapTile cell = new MapTile(i1 + i, k + j);
                    String as3[] = StringUtil.split(as2[i1], "&");
                    short word0 = Short.parseShort(as3[0]);
                    short word1 = Short.parseShort(as3[1]);
                    app.model.Unit unit = null;
                    // Category 11 types are deferred until all layers are read. Types with flag
                    // 0x1000000 are queued as pending walls, with the count as the side. Types
                    // with flag 0x80000000 go into the top slot, after any existing top overlay is
                    // removed. Every other type sets the centre slot.
                    if(word0 >= 0) {
                        unit = resources.unitTypes[word0];
                        if(unit.category == 11)
                            vector.addElement(new Object[] {
                                cell, new Integer(word0), new Integer(word1)
                            });
                    }
                    if(unit != null && unit.category != 11)
                        if(unit.hasFlag(0x1000000))
                            pendingActions.addElement(new Object[] {
                                cell, new Integer(word1)
                            });
                        else
                        if(unit.hasFlag(0x80000000)) {
                            if(cell.getTopOverlay() != null)
                                removeOverlay(cell);
                            cell.setTopSlot(word0, word1);
                        } else {
                            cell.setSlotStatus(word0, word1);
                        }
                    tiles[k + j][i1 + i] = cell;
                }

            }

            for(int l = as.length - 1; l >= 2; l--) {
                as1 = StringUtil.split(as[l], "\t");
                for(int j1 = 0; j1 < as1.length; j1++) {
                    String as4[] = StringUtil.split(as1[j1], ",");
                    for(int i2 = 0; i2 < as4.length; i2++) {
                        String as6[] = StringUtil.split(as4[i2], "&");
                        short word3 = Short.parseShort(as6[0]);
                        short word5 = Short.parseShort(as6[1]);
                        app.model.Unit unit2 = null;
                        if(word3 >= 0)
                            unit2 = resources.unitTypes[word3];
                        if(unit2 != null)
                            tiles[j1 + j][i2 + i].setSlotDirect(word3, word5);
                    }

                }

            }

            // gate parts are placed after the rest of the map is known
            for(int k1 = 0; k1 < vector.size(); k1++) {
                Object aobj[] = (Object[])vector.elementAt(k1);
                MapTile cell = (MapTile)aobj[0];
                int j2 = ((Integer)aobj[1]).intValue();
                int k2 = ((Integer)aobj[2]).intValue();
                // An object already on the cell is removed first. For 216, objects on the left and
                // right cells are cleared and 217 goes on the right cell if it is empty; 216
                // itself is not written. For 209, objects above and below are cleared and 210 goes
                // below if that cell is empty. For 213 and 7, the neighbours are cleared and the
                // cell takes the type only if its left cell (213) or the cell above (7) is empty.
                // Any other category 11 type is set directly.
                if(cell.getCenterOverlay() != null)
                    removeObject(cell);
                if(j2 == 216) {
                    MapTile right = tiles[cell.row][cell.col + 1];
                    if(right.getCenterOverlay() != null)
                        removeObject(right);
                    MapTile left = tiles[cell.row][cell.col - 1];
                    if(left.getCenterOverlay() != null)
                        removeObject(left);
                    if(right.getTypeId() == -1)
                        tiles[cell.row][cell.col + 1].setSlotStatus(217, k2);
                } else
                if(j2 == 209) {
                    MapTile above = tiles[cell.row - 1][cell.col];
                    if(above.getCenterOverlay() != null)
                        removeObject(above);
                    MapTile below = tiles[cell.row + 1][cell.col];
                    if(below.getCenterOverlay() != null)
                        removeObject(below);
                    if(below.getTypeId() == -1)
                        tiles[cell.row + 1][cell.col].setSlotStatus(210, k2);
                } else
                if(j2 == 213) {
                    MapTile left = tiles[cell.row][cell.col - 1];
                    if(left.getCenterOverlay() != null)
                        removeObject(left);
                    MapTile right = tiles[cell.row][cell.col + 1];
                    if(right.getCenterOverlay() != null)
                        removeObject(right);
                    if(left.getTypeId() == -1)
                        tiles[cell.row][cell.col].setSlotStatus(213, k2);
                } else
                if(j2 == 7) {
                    MapTile above = tiles[cell.row - 1][cell.col];
                    if(above.getCenterOverlay() != null)
                        removeObject(above);
                    MapTile below = tiles[cell.row + 1][cell.col];
                    if(below.getCenterOverlay() != null)
                        removeObject(below);
                    if(above.getTypeId() == -1)
                        tiles[cell.row][cell.col].setSlotStatus(7, k2);
                } else
                {
                    cell.setSlotStatus(j2, k2);
                }
            }

            ai[0] = StringUtil.split(as1[0], ",").length;
            ai[1] = as1.length;
        }
        finally {
            loading = false;
        }
        return ai;
    }

    /**
     * Search with no preferred first direction.
     */
    public final int[][][] findPath(int startX, int startY, int goalX, int goalY, int left, int top, int right, int bottom) {
        return findPathWithDirection(startX, startY, goalX, goalY, left, top, right, bottom, -1);
    }

    /**
     * A* search over distanceGrid from (startX, startY) toward (goalX, goalY). With goalX -1 the
     * estimate is 0 and the search floods by cost until the queue empties. left -1 resets and
     * searches the whole grid; otherwise only left to right and top to bottom is searched. It
     * returns the shared grid, which the next search overwrites: node[0] is each cell's cost and
     * node[4] and node[5] its previous cell, so a path is read back from the goal. direction adds
     * 1 to first steps that leave in any other direction.
     */
    public final int[][][] findPathWithDirection(int startX, int startY, int goalX, int goalY, int left, int top, int right,
            int bottom, int direction) {
        try {
            int cols = getWidth();
            int rows = tiles.length;
            if(distanceGrid == null) {
                int dims[] = {
                    rows, cols, 8
                };
                distanceGrid = (int[][][])Array.newInstance(int.class, dims);
            }
            // node layout: cost, cost + estimate, x, y, previous x, previous y, visited, queued
            if(left == -1) {
                for(int i = 0; i < rows; i++) {
                    for(int j = 0; j < cols; j++) {
                        int node[] = distanceGrid[i][j];
                        node[0] = Integer.MAX_VALUE;
                        node[1] = Integer.MAX_VALUE;
                        node[2] = j;
                        node[3] = i;
                        node[4] = -1;
                        node[5] = -1;
                        node[6] = 0;
                        node[7] = 0;
                    }

                }

            } else {
                // Nodes up to two cells beyond the search rectangle are reset as well, clamped to
                // the grid. An area of columns 10 to 20 and rows 5 to 8 resets columns 8 to 22 and
                // rows 3 to 10.
                int x0 = left - 2;
                int y0 = top - 2;
                int x1 = right + 2;
                int y1 = bottom + 2;
                if(x0 < 0)
                    x0 = 0;
                if(y0 < 0)
                    y0 = 0;
                int xEnd = x1 >= distanceGrid[0].length ? distanceGrid[0].length - 1 : x1;
                if(y1 >= distanceGrid.length)
                    y1 = distanceGrid.length - 1;
                for(; y0 <= y1; y0++) {
                    for(int x = x0; x <= xEnd; x++) {
                        int node[] = distanceGrid[y0][x];
                        node[0] = Integer.MAX_VALUE;
                        node[1] = Integer.MAX_VALUE;
                        node[2] = x;
                        node[3] = y0;
                        node[4] = -1;
                        node[5] = -1;
                        node[6] = 0;
                        node[7] = 0;
                    }

                }

            }
            // The start gets cost 0 and becomes the only queued node. Its queued flag is not set.
            distanceGrid[startY][startX][0] = 0;
            distanceGrid[startY][startX][1] = 0;
            queueHead = 0;
            visitQueue[queueHead] = distanceGrid[startY][startX];
            queueCount = 1;
            MapTile start = tiles[startY][startX];
            int bounds[];
            if(left == -1)
                bounds = new int[] {
                    0, 0, tiles[0].length - 1, tiles.length - 1
                };
            else
                bounds = new int[] {
                    left, top, right, bottom
                };
            // When start and goal lie under the same marker, the search is confined to that
            // marker's footprint. The marker sits on its bottom-right cell, so a type 3 wide and 2
            // high at column 12, row 7 limits the search to columns 10 to 12 and rows 6 to 7.
            if(goalX != -1) {
                Unit startMarker = tiles[startY][startX].findCenterOverlay();
                Unit goalMarker = tiles[goalY][goalX].findCenterOverlay();
                if(startMarker != null && startMarker == goalMarker) {
                    app.model.Unit unit = startMarker.getTypeInfo();
                    if(unit == null)
                        unit = tiles[startY][startX].getCenterUnitType();
                    if(unit != null) {
                        bounds[0] = startMarker.column - (unit.getWidth() - 1);
                        bounds[1] = startMarker.row - (unit.getHeight() - 1);
                        bounds[2] = startMarker.column;
                        bounds[3] = startMarker.row;
                    }
                }
            }
            while(true) {
                // Takes the front node, which has the lowest estimated total, and marks it visited
                // and no longer queued. The loop ends when the goal is taken, when the queue is
                // empty, or when the taken node has no cost.
                if(queueCount > 0) {
                    int node[] = visitQueue[queueHead];
                    queueHead = (queueHead + 1) % visitQueue.length;
                    queueCount--;
                    node[7] = 0;
                    node[6] = 1;
                    if(node[0] != Integer.MAX_VALUE) {
                        if(goalX == node[2] && goalY == node[3])
                            break;
                        Unit startObject;
                        if(startX != -1)
                            startObject = tiles[startY][startX].getCenterOverlay();
                        else
                            startObject = null;
                        Unit goalObject;
                        if(goalX != -1)
                            goalObject = tiles[goalY][goalX].getCenterOverlay();
                        else
                            goalObject = null;
                        MapTile current = tiles[node[3]][node[2]];
                        // Each of the Game.PATH_OFFSETS directions is tried. PATH_DIRECTIONS gives
                        // the bit tested in the current cell's linkMask for that direction.
                        for(int d = 0; d < Game.PATH_OFFSETS.length; d++) {
                            int nx = node[2] + Game.PATH_OFFSETS[d][0];
                            int ny = node[3] + Game.PATH_OFFSETS[d][1];
                            if(nx >= bounds[0] && bounds[2] >= nx && ny >= bounds[1] && bounds[3] >= ny) {
                                Unit neighbourObject = tiles[ny][nx].getCenterOverlay();
                                int cost;
                                // Moving within the start's or goal's own object costs a flat 10,
                                // unless the current cell's link bit is set for this direction.
                                if((startObject != null && startObject == neighbourObject || goalObject != null && goalObject == neighbourObject)
                                        && !BitUtils.testBits(current.linkMask, 1 << Game.PATH_DIRECTIONS[d])) {
                                    cost = node[0] + 10;
                                } else {
                                    int step;
                                    if(toolMode != 3 || (nx != targetX || ny != targetY)
                                            || BitUtils.testBits(current.linkMask, 1 << Game.PATH_DIRECTIONS[d])) {
                                        MapTile next = tiles[ny][nx];
                                        // The cost comes from the neighbour's object type, or its
                                        // floor type when it has no object. A neighbour with
                                        // neither is never entered.
                                        app.model.Unit unit = next.getType();
                                        if(unit == null)
                                            unit = next.getCenterUnitType();
                                        if(unit == null)
                                            continue;
                                        step = 10;
                                        boolean passable;
                                        // toolMode 0: a set link bit makes the step impassable.
                                        // Otherwise the base is 10, or 11 when turning. Entering a
                                        // non-anchor object part adds moveCost*100, any other cell
                                        // moveCost*10. Directions 0 to 3 add a further moveCost*10
                                        // for the matching left or right slots. With moveCost 2
                                        // and no slots, a straight step costs 30, a turn 31, and a
                                        // step into an object part 210. toolMode 1 costs
                                        // moveCost*10 + 10, and other modes cost 10.
                                        switch(toolMode) {
                                        case 0:
                                            if(BitUtils.testBits(current.linkMask, 1 << Game.PATH_DIRECTIONS[d])) {
                                                step = 10;
                                                passable = false;
                                                break;
                                            }
                                            // turning costs a little more than going straight
                                            if(node[4] != -1 && node[5] != -1 && (nx - node[2] != node[2] - node[4]
                                                    || ny - node[3] != node[3] - node[5]))
                                                step = 11;
                                            if(next.centerSlot != null && next.centerSlot.index != -1)
                                                step += unit.moveCost * 10 * 10;
                                            else
                                                step += unit.moveCost * 10;
                                            if(d == 0 && next.leftSlot != null) {
                                                step += unit.moveCost * 10;
                                                passable = true;
                                                break;
                                            }
                                            if(d == 1 && current.leftSlot != null) {
                                                step += unit.moveCost * 10;
                                                passable = true;
                                                break;
                                            }
                                            if(d == 2 && next.rightSlot != null) {
                                                step += unit.moveCost * 10;
                                                passable = true;
                                                break;
                                            }
                                            if(d == 3 && current.rightSlot != null) {
                                                step += unit.moveCost * 10;
                                                passable = true;
                                                break;
                                            }
                                        default:
                                            passable = true;
                                            break;
                                        case 1:
                                            step = unit.moveCost * 10 + 10;
                                            passable = true;
                                            break;
                                        }
                                        // With highlight false, tiles whose type has flag 16384
                                        // cost 40 more; with highlight true, tiles without it do.
                                        if(passable) {
                                            if(unit.hasFlag(16384)) {
                                                if(!highlight)
                                                    step += 40;
                                            } else
                                            if(highlight)
                                                step += 40;
                                        } else {
                                            step = Integer.MAX_VALUE;
                                        }
                                    } else {
                                        step = 10;
                                    }
                                    if(step == Integer.MAX_VALUE)
                                        continue;
                                    // Moving between cells of the same object that the start is
                                    // part of (not its anchor) costs a fifth: 30 becomes 6.
                                    if(start.centerSlot != null && tiles[ny][nx].centerSlot != null && start.centerSlot.index != -1
                                            && start.centerSlot.index == tiles[ny][nx].centerSlot.index
                                            && start.centerSlot.turn == tiles[ny][nx].centerSlot.turn)
                                        step /= 5;
                                    cost = step + node[0];
                                }
                                // node[4] of -1 means the current node has no predecessor, which
                                // makes it the start, so this penalty applies only to first steps.
                                if(direction != -1 && node[4] == -1 && Game.PATH_DIRECTIONS[d] != direction)
                                    cost++;
                                // Estimate is the Manhattan distance times 10. A neighbour at
                                // (5,3) with the goal at (9,1) gets (4 + 2) * 10 = 60.
                                int estimate = 0;
                                if(goalX != -1) {
                                    int dx = nx - goalX;
                                    int absDx = dx < 0 ? -dx : dx;
                                    int dy = ny - goalY;
                                    if(dy < 0)
                                        dy = -dy;
                                    estimate = (dy + absDx) * 10;
                                }
                                int target[] = distanceGrid[ny][nx];
                                // A neighbour is updated only when its estimated total improves,
                                // which can reopen nodes already visited. node[7] keeps a node
                                // from being queued twice at once.
                                if(cost + estimate < target[1]) {
                                    target[4] = node[2];
                                    target[5] = node[3];
                                    target[0] = cost;
                                    target[1] = estimate + cost;
                                    // The scan starts at the back of the ring and shifts entries
                                    // with a larger total one slot back. The new node lands after
                                    // any entries with an equal total. With totals 40, 60, 80
                                    // queued, a new 60 goes between 60 and 80.
                                    if(target[7] == 0) {
                                        // keep the queue sorted by estimated total cost
                                        int q;
                                        for(q = queueCount - 1; q >= 0; q--) {
                                            int queued[] = visitQueue[(queueHead + q) % visitQueue.length];
                                            if(target[1] >= queued[1])
                                                break;
                                            visitQueue[(queueHead + q + 1) % visitQueue.length] = queued;
                                        }

                                        visitQueue[(q + queueHead + 1) % visitQueue.length] = target;
                                        queueCount++;
                                        target[7] = 1;
                                    }
                                }
                            }
                        }

                        continue;
                    }
                }
                // In toolMode 0, a start cell that fails isPassable(4) gets an infinite cost. The
                // check runs before finally resets toolMode.
                if(toolMode == 0 && !tiles[startY][startX].isPassable(4))
                    distanceGrid[startY][startX][0] = Integer.MAX_VALUE;
                break;
            }
            return distanceGrid;
        }
        finally {
            toolMode = 0;
            targetX = -1;
            targetY = -1;
            highlight = false;
        }
    }

    public final MapTile clearTopWall(int i, int j) {
        return setTopWall(-1, i, j, 0);
    }

    /**
     * Writes floor type i directly into the cell with the type's reserve as its count, then
     * rebuilds edges. With i -1 or a cell outside the buildable area, nothing changes and only the
     * cell is returned.
     */
    public final MapTile placeFloor(int i, int j, int k) {
        int l = 0;
        if(i != -1)
            l = resources.unitTypes[i].reserve;
        MapTile result;
        if(i == -1) {
            result = tiles[k][j];
        } else
        if(!inBounds(j, k)) {
            result = tiles[k][j];
        } else {
            tiles[k][j].setSlotDirect(i, l);
            tiles[k][j].rebuildEdges();
            result = tiles[k][j];
        }
        return result;
    }

    /**
     * Places decor into bottom slots and bottom overlays, using the same anchor and marker layout
     * as placeObject. There is no finish-now flag, so only part types with buildTime 0 release
     * their tiles at once. Parts without a marker refresh their links. There is no visitor
     * replanning. Outside the buildable area only the anchor's bottom slot is set, and type -1
     * clears it.
     */
    public final MapTile placeDecor(int i, int j, int k, int l) {
        MapTile result;
        if(i == -1) {
            result = tiles[k][j];
            result.setBottomSlot(-1, 0);
        } else {
            app.model.Unit unit = resources.unitTypes[i];
            if(!inBounds(j, k)) {
                result = tiles[k][j];
                result.setBottomSlot(i, l);
            } else {
                for(int i1 = unit.placementGrid.length - 1; i1 >= 0; i1--) {
                    for(int j1 = unit.placementGrid[i1].length - 1; j1 >= 0; j1--) {
                        int k1 = j - (unit.placementGrid[0].length - 1) + j1;
                        int l1 = k - (unit.placementGrid.length - 1) + i1;
                        MapTile part = tiles[l1][k1];
                        if(unit.placementGrid[i1][j1] != -1) {
                            app.model.Unit partType = resources.unitTypes[unit.placementGrid[i1][j1]];
                            int i2;
                            if(partType != unit)
                                i2 = unit.effectGrid[i1][j1];
                            else
                                i2 = l;
                            if(partType.hasFlag(1024)) {
                                Unit marker = new Unit(k1, l1);
                                marker.setType(partType.id, i2);
                                marker.countdown = marker.cycle = partType.buildTime;
                                placedItems.addElement(marker);
                                app.model.Unit floor = part.getCenterUnitType();
                                if(floor != null && (floor.category == 8 || floor.category == 9))
                                    conveyors.addElement(marker);
                                if(part.overlay != null)
                                    part.overlay.addItem(marker);
                                tiles[l1][k1].setBottomOverlay(marker);
                                for(int j2 = partType.placementGrid.length - 1; j2 >= 0; j2--) {
                                    for(int k2 = partType.placementGrid[0].length - 1; k2 >= 0; k2--) {
                                        int l2 = k1 - k2;
                                        int i3 = l1 - j2;
                                        MapTile covered = tiles[i3][l2];
                                        if(covered.bottomSlot == null)
                                            covered.bottomSlot = new Slot();
                                        if(l2 == k1 && i3 == l1) {
                                            covered.bottomSlot.index = -1;
                                            covered.bottomSlot.turn = -1;
                                            covered.bottomSlot.from = marker;
                                        } else {
                                            covered.bottomSlot.index = part.col;
                                            covered.bottomSlot.turn = part.row;
                                        }
                                        covered.setBottomOverlay(marker);
                                    }

                                }
                                if(marker.countdown == 0)
                                    marker.releaseTiles();
                            } else {
                                part.setBottomSlot(partType.id, i2);
                                part.refreshLinks();
                            }
                        }
                    }

                }
                result = tiles[k][j];
            }
        }
        return result;
    }

    /**
     * Top-slot counterpart of placeObject: flag true finishes markers at once, and parts without a
     * marker refresh their links. Unlike placeObject, it does no visitor replanning. Outside the
     * buildable area only the anchor's top slot is set, and type -1 clears the top slot of that
     * cell.
     */
    public final MapTile placeOverlay(int i, int j, int k, boolean flag, int l) {
        MapTile result;
        if(i == -1) {
            result = tiles[k][j];
            result.setTopSlot(-1, 0);
        } else {
            app.model.Unit unit = resources.unitTypes[i];
            if(!inBounds(j, k)) {
                result = tiles[k][j];
                result.setTopSlot(i, l);
            } else {
                for(int i1 = unit.placementGrid.length - 1; i1 >= 0; i1--) {
                    for(int j1 = unit.placementGrid[i1].length - 1; j1 >= 0; j1--) {
                        int k1 = j - (unit.placementGrid[0].length - 1) + j1;
                        int l1 = k - (unit.placementGrid.length - 1) + i1;
                        MapTile part = tiles[l1][k1];
                        if(unit.placementGrid[i1][j1] != -1) {
                            app.model.Unit partType = resources.unitTypes[unit.placementGrid[i1][j1]];
                            int i2;
                            if(partType != unit)
                                i2 = unit.effectGrid[i1][j1];
                            else
                                i2 = l;
                            if(partType.hasFlag(1024)) {
                                Unit marker = new Unit(k1, l1);
                                marker.setType(partType.id, i2);
                                marker.countdown = marker.cycle = partType.buildTime;
                                placedItems.addElement(marker);
                                app.model.Unit floor = part.getCenterUnitType();
                                if(floor != null && (floor.category == 8 || floor.category == 9))
                                    conveyors.addElement(marker);
                                if(part.overlay != null)
                                    part.overlay.addItem(marker);
                                tiles[l1][k1].setTopOverlay(marker);
                                for(int j2 = partType.placementGrid.length - 1; j2 >= 0; j2--) {
                                    for(int k2 = partType.placementGrid[0].length - 1; k2 >= 0; k2--) {
                                        int l2 = k1 - k2;
                                        int i3 = l1 - j2;
                                        MapTile covered = tiles[i3][l2];
                                        if(covered.topSlot == null)
                                            covered.topSlot = new Slot();
                                        if(l2 == k1 && i3 == l1) {
                                            covered.topSlot.index = -1;
                                            covered.topSlot.turn = -1;
                                            covered.topSlot.from = marker;
                                        } else {
                                            covered.topSlot.index = part.col;
                                            covered.topSlot.turn = part.row;
                                        }
                                        covered.setTopOverlay(marker);
                                    }

                                }
                                if(flag)
                                    marker.countdown = 0;
                                if(marker.countdown == 0)
                                    marker.releaseTiles();
                            } else {
                                part.setTopSlot(partType.id, i2);
                                part.refreshLinks();
                            }
                        }
                    }

                }
                result = tiles[k][j];
            }
        }
        return result;
    }

    /**
     * Whole-board version of updateDistrictBonuses. It resets the groups of every district, walks
     * every placed marker instead of one district's items, and sets usageCounts by combo index
     * during matching rather than from group bonuses afterwards. Pairing, floor checks and
     * announcements follow the same rules.
     */
    public final void updateBonuses() {
        for(int i = 0; i < usageCounts.length; i++)
            usageCounts[i] = 0;

        for(int i = 0; i < resources.districts.size(); i++) {
            District district = (District)resources.districts.elementAt(i);
            for(int j = 0; j < district.groups.size(); j++) {
                Squad group = (Squad)district.groups.elementAt(j);
                group.previousBonuses = group.bonuses;
                group.bonuses = new Vector();
            }

        }

        for(int i = 0; i < placedItems.size(); i++) {
            Unit marker = (Unit)placedItems.elementAt(i);
            for(int j = 0; j < marker.equipped.length; j++)
                marker.equipped[j] = 0;

        }

        for(int i = 0; i < resources.combos.length; i++) {
            Follower combo = resources.followers[i];
            for(int j = 0; j < placedItems.size(); j++) {
                Unit marker = (Unit)placedItems.elementAt(j);
                if(marker.isMoving())
                    continue;
                app.model.Unit type = marker.getType();
                if(type == null)
                    continue;
                int baseId = Game.getBaseType(type.id);
                if(baseId == -1)
                    baseId = type.id;
                app.model.Unit base = resources.unitTypes[baseId];
                if(base.category == 3 || base.category == 4 || base.category == 12 || base.category == 13)
                    continue;
                int index = combo.indexOf(base);
                if(index == -1)
                    continue;
                MapTile cell = tiles[marker.row][marker.column];
                if(combo.floorId != -1) {
                    app.model.Unit floor = cell.getCenterUnitType();
                    if(floor == null || floor.id != combo.floorId && floor.repairRate != combo.floorId)
                        continue;
                }
                // Pair partners are still searched only among the items of the marker's own
                // district, and must be in the same group.
                District district = cell.overlay;
                if(combo.table.length > 1) {
                    for(int k = 0; k < district.items.size(); k++) {
                        Unit other = (Unit)district.items.elementAt(k);
                        MapTile otherCell = tiles[other.row][other.column];
                        if(cell.marker != otherCell.marker)
                            continue;
                        app.model.Unit otherType = other.getType();
                        if(otherType == null)
                            continue;
                        int otherBaseId = Game.getBaseType(otherType.id);
                        if(otherBaseId == -1)
                            otherBaseId = otherType.id;
                        app.model.Unit otherBase = resources.unitTypes[otherBaseId];
                        if(base == otherBase || otherBase.category == 3 || otherBase.category == 4 || otherBase.category == 12
                                || otherBase.category == 13)
                            continue;
                        int otherIndex = combo.indexOf(otherBase);
                        if(otherIndex == -1 || otherIndex == index)
                            continue;
                        if(combo.floorId != -1) {
                            app.model.Unit floor = otherCell.getCenterUnitType();
                            if(floor == null || floor.id != combo.floorId && floor.repairRate != combo.floorId)
                                continue;
                        }
                        usageCounts[i] = 1;
                        Squad group = cell.marker;
                        if(!group.bonuses.contains(combo))
                            group.bonuses.addElement(combo);
                        marker.equipped[i] = 1;
                        other.equipped[i] = 1;
                        cell.overlay.clearCache();
                        if(combo.state == 0)
                            combo.setState(1);
                        if(!busy && !group.previousBonuses.contains(combo)) {
                            // mark the group only once
                            boolean marked = false;
                            for(int m = 0; m < resources.markedCells.size(); m++) {
                                int position[] = (int[])resources.markedCells.elementAt(m);
                                MapTile markedCell = tiles[position[1]][position[0]];
                                if(cell.marker == markedCell.marker) {
                                    marked = true;
                                    break;
                                }
                            }

                            if(!marked) {
                                MapTile anchor = cell.marker.getCenterCell();
                                resources.markedCells.addElement(new int[] {
                                    anchor.col, anchor.row, 0, 0
                                });
                            }
                        }
                    }

                } else {
                    usageCounts[i] = 1;
                    marker.equipped[i] = 1;
                    if(combo.state == 0)
                        combo.setState(1);
                    Squad group = cell.marker;
                    if(!group.bonuses.contains(combo))
                        group.bonuses.addElement(combo);
                    if(!busy && !group.previousBonuses.contains(combo)) {
                        MapTile anchor = cell.marker.getCenterCell();
                        resources.markedCells.addElement(new int[] {
                            anchor.col, anchor.row, 0, 0
                        });
                    }
                }
            }

        }

        // Every group in every district drops its previousBonuses once matching is done.
        for(int i = 0; i < resources.districts.size(); i++) {
            District district = (District)resources.districts.elementAt(i);
            for(int j = 0; j < district.groups.size(); j++) {
                Squad group = (Squad)district.groups.elementAt(j);
                group.previousBonuses.removeAllElements();
                group.previousBonuses = null;
            }

        }

    }

    /**
     * Top-slot counterpart of removeObject. It follows the top slot's index and turn to the
     * anchor, takes the type from getTopType or from the object getOverlayHere returns, and then
     * for each covered cell removes its top marker or clears its top slot. District bonuses are
     * updated unless loading.
     */
    public final void removeOverlay(MapTile cell) {
        if(cell.topSlot != null && cell.topSlot.index != -1)
            cell = tiles[cell.topSlot.turn][cell.topSlot.index];
        app.model.Unit unit = cell.getTopType();
        if(cell.getOverlayHere() != null)
            unit = cell.getOverlayHere().getTypeInfo();
        for(int i = 0; i < unit.placementGrid.length; i++) {
            for(int j = 0; j < unit.placementGrid[i].length; j++) {
                int k = cell.col - (unit.placementGrid[i].length - 1) + j;
                int i1 = cell.row - (unit.placementGrid.length - 1) + i;
                MapTile part = tiles[i1][k];
                if(cell.topSlot != null && cell.topSlot.from != null) {
                    placedItems.removeElement(cell.topSlot.from);
                    conveyors.removeElement(part.topSlot.from);
                }
                Unit marker = part.getTopOverlay();
                if(marker != null)
                    marker.removeFromTop();
                else
                    part.removeTop();
            }

        }

        if(!loading)
            updateDistrictBonuses(cell.overlay);
    }

    /**
     * Runs the same search as findPath, with no preferred first direction.
     */
    public final int[][][] findPathCopy(int startX, int startY, int endX, int endY, int minX, int minY, int maxX, int maxY) {
        return findPathWithDirection(startX, startY, endX, endY, minX, minY, maxX, maxY, -1);
    }

    /**
     * Picks a sprite frame for the object at column i, row j from which neighbours fall outside
     * its tile group. Bit l is set when NEIGHBOUR_OFFSETS[l] leads off the grid, to a cell with no
     * object, or to another group. Mask 0 picks the last frame of the group's sheet; any other
     * mask m picks frame m-1, so differing neighbours 0 and 2 give mask 5 and frame 4. Types
     * without a group return -1. The cell must hold an object type.
     */
    public final int getObjectTileIndex(int i, int j) {
        app.model.Unit unit = tiles[j][i].getType();
        int index;
        if(unit.tileGroup == -1) {
            index = -1;
        } else {
            int k = 0;
            // bit set for every neighbour of another tile group
            for(int l = 0; l < Game.NEIGHBOUR_OFFSETS.length; l++) {
                int j1 = Game.NEIGHBOUR_OFFSETS[l][0] + i;
                int k1 = Game.NEIGHBOUR_OFFSETS[l][1] + j;
                if(unit.tileGroup != (isValid(j1, k1) && tiles[k1][j1].getType() != null ? tiles[k1][j1].getType().tileGroup : -1))
                    k |= 1 << l;
            }

            if(k == 0) {
                SpriteGroup sprites = resources.getSpriteSet(unit);
                int frame = resources.unitTypes[unit.tileGroup].sprite;
                index = sprites.sheets[frame].frameCount() - 1;
            } else {
                index = k - 1;
            }
        }
        return index;
    }

    /**
     * Replaces the cell's left wall (side 3) with type i and count l; i -1 removes it. When a wall
     * is removed outside bulk loads, a top overlay is removed too if its top-slot count is 3 and
     * it is on this cell or the cell to its left. If the removed overlay's type has flag 64, that
     * type's harvest count goes up by one. Returns the wall's cell.
     */
    public final MapTile setLeftWall(int i, int j, int k, int l) {
        MapTile cell = tiles[k][j];
        resetWall(cell, 3);
        cell.setSlotData(3, i, l);
        cell.refreshLinks();
        if(i == -1 && !loading) {
            if(cell.getTopType() != null && cell.topSlot.count == 3) {
                Unit marker = cell.getOverlayHere();
                if(marker == null)
                    marker = cell.getTopOverlay();
                if(marker != null && marker.getTypeInfo() != null) {
                    app.model.Unit unit = marker.getTypeInfo();
                    if(unit.hasFlag(64))
                        resources.harvestCounts[unit.id]++;
                }
                removeOverlay(cell);
            }
            if(isValid(j - 1, k)) {
                MapTile left = tiles[k][j - 1];
                if(left.getTopType() != null && left.topSlot.count == 3 && left.topSlot.count % 2 == 1) {
                    Unit marker = left.getOverlayHere();
                    if(marker == null)
                        marker = left.getTopOverlay();
                    if(marker != null && marker.getTypeInfo() != null) {
                        app.model.Unit unit = marker.getTypeInfo();
                        if(unit.hasFlag(64))
                            resources.harvestCounts[unit.id]++;
                    }
                    removeOverlay(left);
                }
            }
        }
        return tiles[k][j];
    }

    /**
     * Recomputes the paths of category 4 markers that updateMarkers(true) marked stale.
     */
    public final void applyPendingMarkers() {
        for(int i = 0; i < placedItems.size(); i++) {
            Unit marker = (Unit)placedItems.elementAt(i);
            if(marker.getType().category == 4 && marker.pathStale)
                marker.computePath();
        }

    }

    /**
     * Bottom-slot counterpart of removeObject. It follows the bottom slot to the anchor, takes the
     * type from the bottom marker when there is one, removes each covered cell's bottom marker or
     * clears its bottom slot, and updates district bonuses unless loading.
     */
    public final void removeDecor(MapTile cell) {
        if(cell.bottomSlot != null && cell.bottomSlot.index != -1)
            cell = tiles[cell.bottomSlot.turn][cell.bottomSlot.index];
        app.model.Unit unit = cell.getBottomType();
        if(cell.getBottomOverlay() != null)
            unit = cell.getBottomOverlay().getType();
        for(int i = 0; i < unit.placementGrid.length; i++) {
            for(int j = 0; j < unit.placementGrid[i].length; j++) {
                int k = cell.col - (unit.placementGrid[i].length - 1) + j;
                int i1 = cell.row - (unit.placementGrid.length - 1) + i;
                MapTile part = tiles[i1][k];
                if(cell.bottomSlot != null && cell.bottomSlot.from != null) {
                    placedItems.removeElement(part.bottomSlot.from);
                    conveyors.removeElement(part.bottomSlot.from);
                }
                Unit marker = part.getBottomOverlay();
                if(marker != null)
                    marker.removeFromBottom();
                else
                    part.removeBottom();
            }

        }

        if(!loading)
            updateDistrictBonuses(cell.overlay);
    }

    /**
     * Column count of row 0. It is 0 for the empty grid left by the constructor with flag true.
     */
    public final int getWidth() {
        return tiles.length > 0 ? tiles[0].length : 0;
    }

    /**
     * Frame for the floor at column i, row j. Only types with flag 0x200000 and a tile group take
     * part; others give -1. Group 27 alternates in 2x2 blocks: (i/2 + j/2) % 2, so column 5, row 2
     * gives (2 + 1) % 2 = 1. Other groups use the same mask-to-frame rule as getObjectTileIndex,
     * but compare against neighbours' floor types.
     */
    public final int getFloorTileIndex(int i, int j) {
        app.model.Unit unit = tiles[j][i].getTopmostType(false);
        int index;
        if(unit == null) {
            index = -1;
        } else
        if(!unit.hasFlag(0x200000)) {
            index = -1;
        } else
        if(unit.tileGroup == -1) {
            index = -1;
        } else
        if(unit.tileGroup == 27) {
            index = (i / 2 + j / 2) % 2;
        } else {
            int k = 0;
            // bit set for every neighbour of another tile group
            for(int l = 0; l < Game.NEIGHBOUR_OFFSETS.length; l++) {
                // Neighbour offsets are scaled by the type's size, so a 2 by 2 floor probes cells
                // two columns or rows away.
                int j1 = Game.NEIGHBOUR_OFFSETS[l][0] * unit.getWidth() + i;
                int k1 = Game.NEIGHBOUR_OFFSETS[l][1] * unit.getHeight() + j;
                if(unit.tileGroup != (isValid(j1, k1) && tiles[k1][j1].getCenterUnitType() != null ? tiles[k1][j1].getCenterUnitType().tileGroup : -1))
                    k |= 1 << l;
            }

            if(k == 0) {
                SpriteGroup sprites = resources.getSpriteSet(unit);
                int frame = resources.unitTypes[unit.tileGroup].sprite;
                index = sprites.sheets[frame].frameCount() - 1;
            } else {
                index = k - 1;
            }
        }
        return index;
    }

    /**
     * Replaces the cell's top wall (side 0) with type i and count l; i -1 removes it. When a wall
     * is removed outside bulk loads, a top overlay is removed too if its top-slot count is 0 and
     * it is on this cell or the cell above. If the removed overlay's type has flag 64, that type's
     * harvest count goes up by one.
     */
    public final MapTile setTopWall(int i, int j, int k, int l) {
        MapTile cell = tiles[k][j];
        resetWall(cell, 0);
        cell.setSlotData(0, i, l);
        cell.refreshLinks();
        if(i == -1 && !loading) {
            if(cell.getTopType() != null && cell.topSlot.count == 0) {
                Unit marker = cell.getOverlayHere();
                if(marker == null)
                    marker = cell.getTopOverlay();
                if(marker != null && marker.getTypeInfo() != null) {
                    app.model.Unit unit = marker.getTypeInfo();
                    if(unit.hasFlag(64))
                        resources.harvestCounts[unit.id]++;
                }
                removeOverlay(cell);
            }
            if(isValid(j, k - 1)) {
                MapTile above = tiles[k - 1][j];
                if(above.getTopType() != null && above.topSlot.count == 0 && above.topSlot.count % 2 == 0) {
                    Unit marker = above.getOverlayHere();
                    if(marker == null)
                        marker = above.getTopOverlay();
                    if(marker != null && marker.getTypeInfo() != null) {
                        app.model.Unit unit = marker.getTypeInfo();
                        if(unit.hasFlag(64))
                            resources.harvestCounts[unit.id]++;
                    }
                    removeOverlay(above);
                }
            }
        }
        return tiles[k][j];
    }

    public final int getHeight() {
        return tiles.length;
    }

    /**
     * Linear search of connectors for the first marker at column i, row j with type k and status
     * l. Returns null when none matches.
     */
    public final Unit findMarker(int i, int j, int k, int l) {
        for(int i1 = 0; i1 < connectors.size(); i1++) {
            Unit marker = (Unit)connectors.elementAt(i1);
            if(marker.column == i && marker.row == j && marker.getTypeId() == k && marker.getStatus() == l)
                return marker;
        }

        return null;
    }

    /**
     * Breadth-first search from (startX, startY) in which each ring adds 10, so a cell three steps
     * out gets 30. Bounds start at the buildable area and widen to cover every pathPoint. A probed
     * cell is marked visited whether or not it is queued, so each cell is probed at most once. The
     * method shares distanceGrid and visitQueue with findPathWithDirection, but leaves node[1] and
     * node[7] as they were.
     */
    public final int[][][] computeDistances(int startX, int startY) {
        int cols = getWidth();
        int rows = tiles.length;
        if(distanceGrid == null)
        {
            int[] dims = {
                rows, cols, 8
            };
            distanceGrid = (int[][][])Array.newInstance(int.class, dims);
        }
        int grid[][][] = distanceGrid;
        for(int i = 0; i < rows; i++) {
            for(int j = 0; j < cols; j++) {
                int node[] = grid[i][j];
                node[0] = Integer.MAX_VALUE;
                node[2] = j;
                node[3] = i;
                node[4] = -1;
                node[5] = -1;
                node[6] = 0;
            }

        }

        grid[startY][startX][0] = 0;
        // The start is marked visited at once so no neighbour queues it again.
        grid[startY][startX][6] = 1;
        queueHead = 0;
        visitQueue[queueHead] = grid[startY][startX];
        queueCount = 1;
        int bounds[] = {
            minX, minY, maxX, maxY
        };
        for(int i = 0; i < pathPoints.length; i++) {
            int point[] = pathPoints[i];
            if(point[0] < bounds[0])
                bounds[0] = point[0];
            if(point[0] > bounds[2])
                bounds[2] = point[0];
            if(point[1] < bounds[1])
                bounds[1] = point[1];
            if(point[1] > bounds[3])
                bounds[3] = point[1];
        }

        int step = 1;
        // breadth-first search, one ring per step
        while(queueCount > 0) {
            // Only the nodes queued before this ring starts are taken in it, which keeps each
            // ring's cost equal to step*10.
            int count = queueCount;
            for(int i = 0; i < count; i++) {
                int node[] = visitQueue[queueHead];
                queueHead = (queueHead + 1) % visitQueue.length;
                queueCount--;
                Unit marker = tiles[node[3]][node[2]].findCenterOverlay();
                for(int d = 0; d < Game.NEIGHBOUR_OFFSETS.length; d++) {
                    int nx = Game.NEIGHBOUR_OFFSETS[d][0] + node[2];
                    int ny = Game.NEIGHBOUR_OFFSETS[d][1] + node[3];
                    if(nx >= bounds[0] && bounds[2] >= nx && ny >= bounds[1] && bounds[3] >= ny) {
                        int next[] = grid[ny][nx];
                        if(next[6] != 1) {
                            MapTile cell = tiles[ny][nx];
                            app.model.Unit unit = cell.getType();
                            if(unit == null)
                                unit = cell.getCenterUnitType();
                            boolean open;
                            // A cell is open when it is targetX, targetY or is not occupied, or
                            // when it lies under the same marker as the current node. A cell with
                            // neither object nor floor type is never queued. targetX and targetY
                            // hold whatever a caller last set; findPathWithDirection resets them
                            // to -1.
                            if(targetX == nx && targetY == ny || !cell.isOccupied())
                                open = true;
                            else
                                open = false;
                            if(!open && marker != null && cell.findCenterOverlay() == marker)
                                open = true;
                            if(!open && unit != null && !unit.hasFlag(4) || unit == null)
                                open = false;
                            if(!open && cell.overlay != null && !BitUtils.testBits(cell.optionMask, 256))
                                open = false;
                            // Object or floor categories 2, 3, 4, 11, 12 and 13 are queued even
                            // when the cell is not open.
                            if(unit != null && (unit.category == 2 || unit.category == 3 || unit.category == 4 || unit.category == 11
                                    || unit.category == 12 || unit.category == 13) || open) {
                                next[4] = node[2];
                                next[5] = node[3];
                                next[0] = step * 10;
                                next[6] = 1;
                                visitQueue[(queueHead + queueCount) % visitQueue.length] = next;
                                queueCount++;
                            } else {
                                next[6] = 1;
                            }
                        }
                    }
                }

            }

            step++;
            if(step >= Integer.MAX_VALUE)
                break;
        }
        // A start cell that fails isPassable(4) ends with an infinite cost, as in
        // findPathWithDirection's toolMode 0.
        if(!tiles[startY][startX].isPassable(4))
            distanceGrid[startY][startX][0] = Integer.MAX_VALUE;
        return grid;
    }

    /**
     * Second half of loading, run once after load. It applies tile fixups, relinks markers and
     * conveyors, and rebuilds with gate pieces kept (flag true). Each pending connector is then
     * attached to the tile's right slot, or else its left slot, whose item id and count match the
     * marker's type and status. Only matched markers enter connectors. pendingMarkers is cleared
     * and set to null, so this runs once per load.
     */
    public final void finishLoad() {
        for(int i = 0; i < tiles.length; i++) {
            for(int j = 0; j < tiles[i].length; j++)
                tiles[i][j].applyFixups();

        }

        for(int k = 0; k < placedItems.size(); k++)
            ((Unit)placedItems.elementAt(k)).relinkTargets();

        for(int l = 0; l < conveyors.size(); l++)
            ((Unit)conveyors.elementAt(l)).relinkTargets();

        rebuildBoard(true);
        for(int i1 = 0; i1 < pendingMarkers.size(); i1++) {
            Unit marker = (Unit)pendingMarkers.elementAt(i1);
            marker.relinkTargets();
            int col = marker.column;
            int row = marker.row;
            int type = marker.getTypeId();
            int dir = marker.getStatus();
            MapTile cell = tiles[row][col];
            if(cell.rightSlot != null && cell.rightSlot.item.id == type && cell.rightSlot.count == dir) {
                cell.rightSlot.from = marker;
                connectors.addElement(marker);
            } else
            if(cell.leftSlot != null && cell.leftSlot.item.id == type && cell.leftSlot.count == dir) {
                cell.leftSlot.from = marker;
                connectors.addElement(marker);
            }
        }

        pendingMarkers.removeAllElements();
        pendingMarkers = null;
    }

    /**
     * Inclusive check against the buildable area, with i as column and j as row.
     */
    public final boolean inBounds(int i, int j) {
        return minY <= j && j <= maxY && minX <= i && i <= maxX;
    }

    /**
     * Skipped while loading. It allocates typeCounts on first use and counts placed markers per
     * type id, ignoring -1.
     */
    public final void updateCounts() {
        if(loading)
            return;
        if(typeCounts == null)
            typeCounts = new int[resources.unitTypes.length];
        for(int i = 0; i < typeCounts.length; i++)
            typeCounts[i] = 0;

        for(int j = 0; j < placedItems.size(); j++) {
            int k = ((Unit)placedItems.elementAt(j)).getTypeId();
            if(k != -1)
                typeCounts[k]++;
        }

    }

    /**
     * True when row j exists and column i lies within that row.
     */
    public final boolean isValid(int i, int j) {
        return j >= 0 && j < tiles.length && i >= 0 && i < tiles[j].length;
    }

    /** Whether column i, row j holds a structure, the object its edge pieces are built around. */
    public final boolean hasEdgeAt(int i, int j) {
        return tiles[j][i].getTopmostType(false) != null;
    }

    /**
     * Only non-anchor cells (index not -1) resolve: they follow index and turn to the anchor and
     * return the marker kept in its centre slot. An anchor cell or an empty one returns null.
     */
    public final Unit objectMarkerAt(int i, int j) {
        Unit marker = null;
        MapTile cell = tiles[j][i];
        if(cell.centerSlot != null && cell.centerSlot.index != -1) {
            MapTile anchor = tiles[cell.centerSlot.turn][cell.centerSlot.index];
            if(anchor.centerSlot != null)
                marker = anchor.centerSlot.from;
        }
        return marker;
    }

    /**
     * Top-slot version of objectMarkerAt; anchor cells return null.
     */
    public final Unit overlayMarkerAt(int i, int j) {
        Unit marker = null;
        MapTile cell = tiles[j][i];
        if(cell.topSlot != null && cell.topSlot.index != -1) {
            MapTile anchor = tiles[cell.topSlot.turn][cell.topSlot.index];
            if(anchor.topSlot != null)
                marker = anchor.topSlot.from;
        }
        return marker;
    }

    // ---- members used by MapScreen (C2)

    public final boolean hasTile(int i, int j) {
        // Takes column then row, as isValid does.
        return isValid(i, j);
    }

    /** The full pass after an edit; flag true keeps every gate half (rebuildBoard). */
    public final void rebuild(boolean flag) {
        rebuildBoard(flag);
    }

    // ---- members used by MapScreen (WORLD)

    /** Column i, row j lies in the buildable area (inBounds), where the cursor may place. */
    public final boolean isPlaceable(int i, int j) {
        return inBounds(i, j);
    }

    /** Column i, row j is on the board and inside a room. */
    public final boolean hasRoom(int i, int j) {
        return isValid(i, j) && tiles[j][i].overlay != null;
    }
}
