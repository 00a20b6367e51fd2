package app.unit;

import app.game.Game;
import app.model.Block;
import app.model.Combo;
import app.model.Plan;
import app.model.UnitType;
import ralrarex.android.display.metrics.Scale;
import ralrarex.android.resource.ResourceLocator;
import ralrarex.android.ui.SpriteSet;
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

public final class GameBoard {
    /**
     * indexed [row][column]
     */
    public GameBoardPart cells[][] = new GameBoardPart[0][];
    public Vector placedItems;
    /**
     * subset of placedItems, saved as indices into it
     */
    public Vector conveyors;
    public Vector connectors;
    /**
     * cells holding a gate half with no floor, rebuilt on every rebuildBoard
     */
    public Vector emptySquares = new Vector();
    public Vector safeSquares = new Vector();
    /**
     * {column, row} of each emptySquares cell at the last rebuild
     */
    public int[][] pathPoints = null;
    public int[] usageCounts;
    private Game resources;
    private UiManager uiManager;
    public int minX;
    public int minY;
    public int maxX;
    public int maxY;
    public static final int[][] SORT_KEY = {
        {0, 4, 4, 4}, {0, 9, 2, 5}, {0, 6, 8, 10}, {0, 1, 7, 3}
    };
    /**
     * half of 500 scaled to pixels
     */
    public static final int halfWidth = (int)(Scale.toPixels(500.0F) / 2.0);
    public static final int[][] NEIGH_DIRS = {
        {1, 0}, {-1, 0}, {0, 1}
    };
    /**
     * 7 rows of 6 offsets spaced 8 apart from 2: row r, column c is (2 + 8c, 2 + 8r), the same
     * spacing as the plan blocks in expand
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
    public int originX;
    public int originY;
    public int width;
    public int height;
    public int currentLevel;
    /**
     * while set, removals skip the district panel refresh, clearing a wall keeps its overlays, and
     * updateCounts does nothing
     */
    public boolean loading = false;
    public boolean enabled = true;
    /**
     * while set, bonus passes add no markedCells entries
     */
    public boolean busy = false;
    public int toolMode;
    public int targetX;
    public int targetY;
    public boolean highlight;
    /**
     * rows x columns x 8 node array shared by both searches, allocated on first use
     */
    private int[][][] distanceGrid;
    private int queueHead;
    private int queueCount;
    public int typeCounts[];
    /**
     * static; holds connectors between load and finishLoad
     */
    private static Vector pendingMarkers;
    private Vector pendingActions = new Vector();
    /**
     * ring buffer of 256 shared by both searches
     */
    private int visitQueue[][] = new int[256][];
    private int counts[] = new int[4];

    /**
     * flag true leaves cells with no rows and skips all other setup
     */
    public GameBoard(boolean flag) {
        if(!flag)
        {
            resources = Game.getInstance();
            uiManager = UiManager.getInstance();
            int ai[] = {
                60, 52
            };
            // 60 rows of 52 columns, indexed [row][column]; each part is created with (column,
            // row)
            cells = (GameBoardPart[][])Array.newInstance(GameBoardPart.class, ai);
            for(int i = 0; i < cells.length; i++)
                for(int j = 0; j < cells[i].length; j++)
                    cells[i][j] = new GameBoardPart(j, i);

            // the playable rectangle starts as the whole grid; inBounds uses it, isValid the full
            // array
            minX = 0;
            minY = 0;
            maxX = 51;
            maxY = 59;
            placedItems = new Vector();
            conveyors = new Vector();
            connectors = new Vector();
            usageCounts = new int[resources.combos.length];
        }
    }

    /**
     * Re-places ids 217 and 210 in columns i-1..i+k+1 and rows j-1..j+l+1, clipped to the grid.
     * With flag false it also gives walls to category 12 objects outside safeSquares and category
     * 13 objects outside emptySquares.
     */
    private void refreshGates(int i, int j, int k, int l, boolean flag) {
        for(int i1 = j - 1; i1 < j + l + 2; i1++) {
            for(int j1 = i - 1; j1 < i + k + 2; j1++) {
                if(!isValid(j1, i1))
                    continue;
                GameBoardPart cell = cells[i1][j1];
                UnitType unit = cell.getObject();
                if(unit == null)
                    continue;
                if(unit.id == 217) {
                    placeObject(unit.id, j1, i1, true, cell.getObjectDirection());
                    // placement can replace the cell's object, so it is read again
                    unit = cell.getObject();
                } else
                if(unit.id == 210) {
                    placeObject(unit.id, j1, i1, true, cell.getObjectDirection());
                    unit = cell.getObject();
                }
                if(unit == null)
                    continue;
                if(unit.category == 12 && !safeSquares.contains(cell) && !flag) {
                    if(unit.id == 8) {
                        setTopWall(231, cell.col, cell.row, 5);
                        cells[cell.row][cell.col].setWallExtra(0, resources.unitTypes[231].wallExtra);
                    }
                    if(unit.id == 214) {
                        setLeftWall(230, cell.col, cell.row, 10);
                        cells[cell.row][cell.col].setWallExtra(3, resources.unitTypes[230].wallExtra);
                    }
                }
                if(unit.category == 13 && !emptySquares.contains(cell) && !flag) {
                    if(unit.id == 212) {
                        setLeftWall(231, cell.col, cell.row, 5);
                        cells[cell.row][cell.col].setWallExtra(0, resources.unitTypes[231].wallExtra);
                    }
                    if(unit.id == 219) {
                        setLeftWall(230, cell.col, cell.row, 10);
                        cells[cell.row][cell.col].setWallExtra(3, resources.unitTypes[230].wallExtra);
                    }
                }
            }

        }

    }

    private void resetWall(GameBoardPart cell, int side) {
        cells[cell.row][cell.col].clearWall(side);
        cell.refreshWallSprites();
    }

    /**
     * Full pass over the board. flag true, used after load, keeps every gate half, only collects
     * emptySquares and refreshes. flag false also removes halves standing on a floor or missing
     * their partner, putting walls back where a half goes.
     */
    private void rebuildBoard(boolean flag) {
        loading = true;
        // with the one-cell margin and isValid the scan covers columns 1..51 and rows 1..59; row 0
        // and column 0 are left out
        refreshGates(2, 2, getWidth() - 2, cells.length - 2, flag);
        emptySquares.removeAllElements();
        for(int i = 0; i < cells.length; i++) {
            for(int j = 0; j < cells[i].length; j++) {
                GameBoardPart cell = cells[i][j];
                UnitType floor = cell.getFloor();
                if(floor != null && (floor.id == 15 || floor.id == 16)) {
                    // 0x100 is the bit computeDistances tests as 256 on district cells
                    cell.flags |= 0x100;
                    cell.flags |= 0x400;
                }
                UnitType unit = cell.getObject();
                if(unit == null)
                    continue;
                // paired objects read a neighbour without bounds checks: 215 the cell to its
                // right, 214 and 219 to the left, 9 below, 8 and 212 above; none may sit on the
                // grid edge
                if(unit.id == 215)
                    if(floor != null) {
                        if(!flag) {
                            removeObject(cell);
                            GameBoardPart next = cells[i][j + 1];
                            if(next.getObjectId() != 214)
                                removeObject(next);
                        }
                    } else {
                        // a half with no floor goes into emptySquares, from which pathPoints is
                        // built below
                        emptySquares.addElement(cell);
                    }
                if(unit.id == 214 && !flag && cells[i][j - 1].getObjectId() != 215)
                    removeObject(cell);
                if(unit.id == 9)
                    if(floor != null) {
                        if(!flag) {
                            removeObject(cell);
                            GameBoardPart below = cells[i + 1][j];
                            if(below.getObjectId() != 8) {
                                removeObject(below);
                                setTopWall(52, j, i + 1, 1);
                            }
                        }
                    } else {
                        emptySquares.addElement(cell);
                    }
                if(unit.id == 8 && !flag && cells[i - 1][j].getObjectId() != 9) {
                    removeObject(cell);
                    setTopWall(52, j, i, 1);
                }
                if(unit.id == 219)
                    if(floor != null) {
                        if(!flag) {
                            GameBoardPart prev = cells[i][j - 1];
                            removeObject(cell);
                            if(prev.getObjectId() != 218)
                                removeObject(prev);
                        }
                    } else {
                        emptySquares.addElement(cell);
                    }
                if(unit.id == 212)
                    if(floor != null) {
                        if(!flag) {
                            removeObject(cell);
                            GameBoardPart above = cells[i - 1][j];
                            if(above.getObjectId() != 211)
                                removeObject(above);
                        }
                    } else {
                        emptySquares.addElement(cell);
                    }
            }
        }
        // districts update while loading is still set
        for(int k = 0; k < resources.districts.size(); k++)
            ((District)resources.districts.elementAt(k)).update();

        loading = false;
        for(int l = 0; l < cells.length; l++) {
            for(int j1 = 0; j1 < cells[l].length; j1++) {
                GameBoardPart cell = cells[l][j1];
                cell.refreshLinks();
                cell.refreshFlags();
            }

        }

        // busy stays set until the end, so any bonus pass run meanwhile adds nothing to
        // markedCells
        busy = true;
        updateCounts();
        int left = minX;
        int right = maxX;
        int top = minY;
        int bottom = maxY;
        // screen box: left edge from the bottom-left cell, right from the top-right cell plus 40,
        // top from the top-left, bottom from the bottom-right plus 19
        int x0 = cells[bottom][left].screenX;
        int x1 = cells[top][right].screenX + 40;
        int y0 = cells[top][left].screenY;
        int y1 = cells[bottom][right].screenY + 19;
        originX = x0;
        originY = y0 - 19;
        width = x1 - originX;
        // height works out to y1 - y0 + 23; with y0 100 and y1 500, originY is 81 and height 423
        height = y1 + 19 - originY - 15;
        // pathPoints holds {column, row} of every emptySquares cell; computeDistances widens its
        // bounds to cover them
        pathPoints = new int[emptySquares.size()][];
        for(int i4 = 0; i4 < pathPoints.length; i4++) {
            pathPoints[i4] = new int[2];
            int[] point = pathPoints[i4];
            GameBoardPart cell = (GameBoardPart)emptySquares.elementAt(i4);
            point[0] = cell.col;
            point[1] = cell.row;
        }

        updateMarkers(false);
        resources.renderer.refresh();
        busy = false;
    }

    /**
     * screen position to the part under it, or null off the grid
     */
    public final GameBoardPart findSquare(float x, float y) {
        int ai[] = resources.toCell((int)x, (int)y);
        if(!isValid(ai[0], ai[1]))
            return null;
        else
            return cells[ai[1]][ai[0]];
    }

    public final GameBoardPart clearLeftWall(int i, int j) {
        return setLeftWall(-1, i, j, 0);
    }

    /**
     * places type i at column j, row k, finished at once and facing the type's default direction
     */
    public final GameBoardPart placeBlock(int i, int j, int k) {
        return placeObject(i, j, k, true, i != -1 ? resources.unitTypes[i].defaultDirection : 0);
    }

    /**
     * Places unit type i with its bottom-right cell at column j, row k. flag true finishes
     * build-timed parts at once. range is the direction given to parts of the unit's own type;
     * other parts use partDirections. An i of -1 only drops the cell's object link. Outside the
     * inBounds rectangle the type is set on that one cell without its footprint.
     */
    public final GameBoardPart placeObject(int i, int j, int k, boolean flag, int range) {
        GameBoardPart result;
        if(i == -1) {
            result = cells[k][j];
            result.objectLink = null;
        } else {
            UnitType unit = resources.unitTypes[i];
            if(!inBounds(j, k)) {
                result = cells[k][j];
                result.setObject(i, range);
                result.objectLink.anchorX = -1;
                result.objectLink.anchorY = -1;
            } else {
                // the footprint extends up and left of (j, k): 2 rows of 3 parts placed at column
                // 10, row 20 cover columns 8..10, rows 19..20, and must lie inside the grid;
                // entries of -1 leave their cell alone
                for(int l = unit.parts.length - 1; l >= 0; l--) {
                    for(int i1 = unit.parts[l].length - 1; i1 >= 0; i1--) {
                        int j1 = j - (unit.parts[0].length - 1) + i1;
                        int k1 = k - (unit.parts.length - 1) + l;
                        GameBoardPart part = cells[k1][j1];
                        if(unit.parts[l][i1] != -1) {
                            UnitType partType = resources.unitTypes[unit.parts[l][i1]];
                            int l1;
                            if(partType != unit)
                                l1 = unit.partDirections[l][i1];
                            else
                                l1 = range;
                            // parts with flag 1024 get a marker, tracked in placedItems, in
                            // conveyors when on a category 8 or 9 floor, and in the cell's
                            // district
                            if(partType.hasFlag(1024)) {
                                BoardMarker marker = new BoardMarker(j1, k1);
                                marker.setType(partType.id, l1);
                                marker.countdown = marker.cycle = partType.buildTime;
                                placedItems.addElement(marker);
                                UnitType floor = part.getFloor();
                                if(floor != null && (floor.category == 8 || floor.category == 9))
                                    conveyors.addElement(marker);
                                if(part.district != null)
                                    part.district.addMarker(marker);
                                cells[k1][j1].setObjectMarker(marker);
                                // every cell of the part's own footprint links to it: the marker
                                // cell keeps the marker with anchor -1, the others store the
                                // marker cell's column and row as anchor; removeObject and
                                // objectMarkerAt rely on this
                                for(int i2 = partType.parts.length - 1; i2 >= 0; i2--) {
                                    for(int j2 = partType.parts[0].length - 1; j2 >= 0; j2--) {
                                        int k2 = j1 - j2;
                                        int l2 = k1 - i2;
                                        GameBoardPart covered = cells[l2][k2];
                                        if(covered.objectLink == null)
                                            covered.objectLink = new Slot();
                                        if(k2 == j1 && l2 == k1) {
                                            covered.objectLink.anchorX = -1;
                                            covered.objectLink.anchorY = -1;
                                            covered.objectLink.marker = marker;
                                        } else {
                                            covered.objectLink.anchorX = part.col;
                                            covered.objectLink.anchorY = part.row;
                                        }
                                        covered.setObjectMarker(marker);
                                    }

                                }
                                if(flag)
                                    marker.countdown = 0;
                                // a buildTime of 0 completes the marker even without flag
                                if(marker.countdown == 0)
                                    marker.complete();
                            } else {
                                part.setObject(partType.id, l1);
                                part.onObjectPlaced();
                            }
                        }
                    }

                }
                // visitors are only checked when the bottom-right cell has a district
                if(cells[k][j].district != null) {
                    for(int l = unit.parts.length - 1; l >= 0; l--) {
                        for(int i1 = unit.parts[l].length - 1; i1 >= 0; i1--) {
                            int j1 = j - (unit.parts[0].length - 1) + i1;
                            int k1 = k - (unit.parts.length - 1) + l;
                            if(cells[k1][j1].district != null) {
                                Vector visitors = cells[k1][j1].district.getVisitors();
                                for(int k2 = 0; k2 < visitors.size(); k2++) {
                                    Visitor visitor = (Visitor)visitors.elementAt(k2);
                                    // visitors standing on the new object look for a new way
                                    if(visitor.target == null && findSquare(visitor.posX, visitor.posY) == cells[k1][j1])
                                        visitor.repath();
                                }
                            }
                        }

                    }

                }
                result = cells[k][j];
            }
        }
        return result;
    }

    public final void refresh() {
        rebuildBoard(false);
    }

    /**
     * Rebuilds k columns by l rows from column i, row j. loading is held for the whole pass and
     * cleared even on an exception.
     */
    public final void rebuildArea(int i, int j, int k, int l) {
        loading = true;
        try {
            for(int i1 = j; i1 < j + l; i1++) {
                for(int j1 = i; j1 < i + k; j1++) {
                    UnitType floor = cells[i1][j1].findFloor(false);
                    if(floor != null) {
                        // floors 35, 36 and 37 place blocks 60, 63 and 66 one cell off diagonally:
                        // up-right, up-left and down-left of the floor cell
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

            resources.resetArea(i, j, k, l);
            // floors are placed again after resources.resetArea and before any object
            for(int i1 = j; i1 < j + l; i1++) {
                for(int j1 = i; j1 < i + k; j1++) {
                    UnitType floor = cells[i1][j1].findFloor(false);
                    if(floor != null)
                        placeFloor(floor.id, j1, i1);
                }

            }

            // 1x1 objects and overlays go first and multi-cell objects in the next pass, all with
            // flag true so their markers complete at once
            for(int i1 = j; i1 < j + l; i1++) {
                for(int j1 = i; j1 < i + k; j1++) {
                    GameBoardPart cell = cells[i1][j1];
                    UnitType unit = cell.findObject(false);
                    if(unit != null && unit.sizeX() == 1 && unit.sizeY() == 1)
                        placeObject(unit.id, j1, i1, true, cell.getObjectDirection());
                    UnitType overlay = cell.getOverlay();
                    if(overlay != null)
                        placeOverlay(overlay.id, j1, i1, true, cell.getOverlayDirection());
                }

            }

            for(int i1 = j; i1 < j + l; i1++) {
                for(int j1 = i; j1 < i + k; j1++) {
                    GameBoardPart cell = cells[i1][j1];
                    UnitType unit = cell.findObject(false);
                    if(unit != null && (unit.sizeX() > 1 || unit.sizeY() > 1))
                        placeObject(unit.id, j1, i1, true, cell.getObjectDirection());
                }

            }

            // entries queued by parseMap are [cell, side]: side 0 rebuilds the top wall, any other
            // the left wall, from the type the parsed cell holds; a type of -1 clears the wall
            if(pendingActions != null) {
                for(int i1 = 0; i1 < pendingActions.size(); i1++) {
                    Object aobj[] = (Object[])pendingActions.elementAt(i1);
                    GameBoardPart cell = (GameBoardPart)aobj[0];
                    if(((Integer)aobj[1]).intValue() == 0) {
                        int wall = cell.getWallType(0);
                        GameBoardPart target = setTopWall(wall, cell.col, cell.row, 5);
                        if(wall != -1)
                            target.setWallExtra(0, resources.unitTypes[wall].wallExtra);
                    } else {
                        int wall = cell.getWallType(3);
                        GameBoardPart target = setLeftWall(wall, cell.col, cell.row, 10);
                        if(wall != -1)
                            target.setWallExtra(3, resources.unitTypes[wall].wallExtra);
                    }
                }

            }
            if(pendingActions != null) {
                pendingActions.removeAllElements();
                pendingActions = null;
            }
            // gates are refreshed last, after walls and objects of the area are in place
            refreshGates(i, j, k, l, false);
        }
        finally {
            loading = false;
        }
    }

    /**
     * Adds the stage's fixed plans, then the chosen plan, to the board and advances currentLevel.
     * currentLevel must be 0..7, the rows of STAGE_BLOCKS, TYPE_INDEXES and tilePositions. Each
     * row of the last two has one more entry than STAGE_BLOCKS, which is the chosen plan's.
     */
    public final void expand(Plan plan) throws IOException {
        int i;
        // after this loop i equals the number of fixed plans, which is the index of the chosen
        // plan's entry in tilePositions and TYPE_INDEXES
        for(i = 0; i < STAGE_BLOCKS[currentLevel].length; i++) {
            ResourceLocator locator = null;
            Archive archive = null;
            try {
                Plan stagePlan = resources.plans[STAGE_BLOCKS[currentLevel][i]];
                // only the first block of each fixed plan is read; it is laid as one 16-cell tile
                // at its tilePositions offset
                String fileName = resources.blocks[stagePlan.blockIds[0][0]].fileName;
                locator = ResourceLocator.open(1);
                archive = new Archive(locator.get(9));
                int x = tilePositions[currentLevel][i][0];
                int y = tilePositions[currentLevel][i][1];
                parseMap(new String(archive.read(fileName)), x, y);
                int gridX = TYPE_INDEXES[currentLevel][i][0];
                int gridY = TYPE_INDEXES[currentLevel][i][1];
                // planGrid is indexed [row][column] while TYPE_INDEXES holds (column, row)
                resources.planGrid[gridY][gridX] = stagePlan.id;
            }
            finally {
                // the archive is closed before the locator is released, also when reading or
                // parsing throws
                if(archive != null)
                    archive.close();
                if(locator != null)
                    ResourceLocator.release();
            }
        }

        int left = Integer.MAX_VALUE;
        int top = Integer.MAX_VALUE;
        int right = Integer.MIN_VALUE;
        int bottom = Integer.MIN_VALUE;
        // bounding box of the fixed tiles, each 16 cells square; stage 1 gives left 2, top 18,
        // right 34, bottom 66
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

        // an edge past the grid is pulled back two cells inside it; stage 1's bottom of 66 becomes
        // 58 on the 60-row grid, giving rebuildArea(2, 18, 32, 40)
        if(right > getWidth())
            right = getWidth() - 2;
        if(bottom > cells.length)
            bottom = cells.length - 2;
        // stages without fixed plans skip this rebuild
        if(i != 0)
            rebuildArea(left, top, right - left, bottom - top);
        Vector vector = new Vector();
        int y = tilePositions[currentLevel][i][1];
        // the chosen plan is laid block by block, 8 cells apart in both directions from its tile
        // offset; a block with an empty file name leaves its cells untouched but still advances
        // the offset
        for(int row = 0; row < plan.blockIds.length; row++) {
            int x = tilePositions[currentLevel][i][0];
            for(int col = 0; col < plan.blockIds[row].length; col++) {
                Block block = resources.blocks[plan.blockIds[row][col]];
                if(block.fileName.length() == 0) {
                    x += 8;
                    continue;
                }
                // keeps the block id and its centre cell so the block can be given to that cell's
                // district after the rebuild
                vector.addElement(new int[] {
                    block.id, block.width / 2 + x, block.height / 2 + y
                });
                ResourceLocator locator = null;
                Archive archive = null;
                try {
                    locator = ResourceLocator.open(1);
                    archive = new Archive(locator.get(9));
                    parseMap(new String(archive.read(block.fileName)), x, y);
                }
                finally {
                    if(archive != null)
                        archive.close();
                    if(locator != null)
                        ResourceLocator.release();
                }
                x += 8;
            }

            y += 8;
        }

        int gridX = TYPE_INDEXES[currentLevel][i][0];
        int gridY = TYPE_INDEXES[currentLevel][i][1];
        resources.planGrid[gridY][gridX] = plan.id;
        int planLeft = Integer.MAX_VALUE;
        int planTop = Integer.MAX_VALUE;
        int planRight = Integer.MIN_VALUE;
        int planBottom = Integer.MIN_VALUE;
        // the loop covers only the last entry, the chosen plan's 16-cell tile; stage 0 at (34, 18)
        // rebuilds columns 34..49, rows 18..33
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
                (planBottom > cells.length ? cells.length - 2 : planBottom) - planTop);
        for(int j = 0; j < vector.size(); j++) {
            int entry[] = (int[])vector.elementAt(j);
            GameBoardPart cell = cells[entry[2]][entry[1]];
            Block block = resources.blocks[entry[0]];
            // the centre cell must belong to a district after the rebuild
            cell.district.addBlock(block);
        }

        refresh();
        currentLevel++;
        // reaching stage 2 or 5 resets button 10 and opens menu 10
        if(currentLevel == 2 || currentLevel == 5) {
            resources.menuBar.buttons[10].setState(0);
            resources.openMenu(10);
        }
    }

    /**
     * Removes the whole object covering the cell. A linked part is first redirected to its anchor.
     * The cell must hold an object; the footprint comes from the owning marker's building type
     * when there is one.
     */
    public final void removeObject(GameBoardPart cell) {
        if(cell.objectLink != null && cell.objectLink.anchorX != -1)
            cell = cells[cell.objectLink.anchorY][cell.objectLink.anchorX];
        UnitType unit = cell.getObject();
        if(cell.getObjectOwner() != null)
            unit = cell.getObjectOwner().getBuildingType();
        for(int i = 0; i < unit.parts.length; i++) {
            for(int j = 0; j < unit.parts[i].length; j++) {
                int k = cell.col - (unit.parts[i].length - 1) + j;
                int i1 = cell.row - (unit.parts.length - 1) + i;
                GameBoardPart part = cells[i1][k];
                if(part.objectLink != null && part.objectLink.marker != null) {
                    placedItems.removeElement(part.objectLink.marker);
                    conveyors.removeElement(part.objectLink.marker);
                }
                BoardMarker marker = part.getObjectMarker();
                if(marker != null)
                    marker.detachObject();
                else
                    part.clearObject();
            }

        }

        // for category 19 objects, visitors targeting the anchor lose that target; the first of
        // them for which the district has a free marker is moved onto it, and the scan stops there
        if(unit.category == 19 && cell.district != null) {
            Vector visitors = cell.district.getVisitors();
            for(int i = 0; i < visitors.size(); i++) {
                Visitor visitor = (Visitor)visitors.elementAt(i);
                // visitors bound to the removed object move to another free one
                if(visitor.target != null && visitor.target.col == cell.col && visitor.target.row == cell.row) {
                    visitor.target = null;
                    BoardMarker marker = cell.district.findFreeMarker();
                    if(marker != null) {
                        int position[] = resources.cellToPosition(marker.col, marker.row);
                        visitor.posX = position[0];
                        visitor.posY = position[1];
                        visitor.target = marker;
                        break;
                    }
                }
            }

        }
        if(!loading)
            resources.districtPanel.refresh(cell.district);
    }

    /**
     * Same pass as updateBonuses, restricted to one district's markers and groups. usageCounts is
     * then rebuilt from the bonuses of every group in every district, indexed by combo.index. A
     * null district changes nothing.
     */
    public final void updateDistrictBonuses(District district) {
        if(district == null)
            return;
        for(int i = 0; i < usageCounts.length; i++)
            usageCounts[i] = 0;

        for(int i = 0; i < district.groups.size(); i++) {
            CellGroup group = (CellGroup)district.groups.elementAt(i);
            group.previousBonuses = group.bonuses;
            group.bonuses = new Vector();
        }

        for(int i = 0; i < district.markers.size(); i++) {
            BoardMarker marker = (BoardMarker)district.markers.elementAt(i);
            for(int j = 0; j < marker.bonusFlags.length; j++)
                marker.bonusFlags[j] = 0;

        }

        for(int i = 0; i < resources.combos.length; i++) {
            Combo combo = resources.combos[i];
            for(int j = 0; j < district.markers.size(); j++) {
                BoardMarker marker = (BoardMarker)district.markers.elementAt(j);
                if(marker.isDisabled())
                    continue;
                UnitType type = marker.getType();
                if(type == null)
                    continue;
                int baseId = Game.getBaseType(type.id);
                if(baseId == -1)
                    baseId = type.id;
                UnitType base = resources.unitTypes[baseId];
                if(base.category == 3 || base.category == 4 || base.category == 12 || base.category == 13)
                    continue;
                int index = combo.indexOf(base);
                if(index == -1)
                    continue;
                GameBoardPart cell = cells[marker.row][marker.col];
                if(combo.floorId != -1) {
                    UnitType floor = cell.getFloor();
                    if(floor == null || floor.id != combo.floorId && floor.baseId != combo.floorId)
                        continue;
                }
                if(combo.members.length > 1) {
                    for(int k = 0; k < district.markers.size(); k++) {
                        BoardMarker other = (BoardMarker)district.markers.elementAt(k);
                        GameBoardPart otherCell = cells[other.row][other.col];
                        if(cell.group != otherCell.group)
                            continue;
                        UnitType otherType = other.getType();
                        if(otherType == null)
                            continue;
                        int otherBaseId = Game.getBaseType(otherType.id);
                        if(otherBaseId == -1)
                            otherBaseId = otherType.id;
                        UnitType otherBase = resources.unitTypes[otherBaseId];
                        if(base == otherBase || otherBase.category == 3 || otherBase.category == 4 || otherBase.category == 12
                                || otherBase.category == 13)
                            continue;
                        int otherIndex = combo.indexOf(otherBase);
                        if(otherIndex == -1 || otherIndex == index)
                            continue;
                        if(combo.floorId != -1) {
                            UnitType floor = otherCell.getFloor();
                            if(floor == null || floor.id != combo.floorId && floor.baseId != combo.floorId)
                                continue;
                        }
                        CellGroup group = cell.group;
                        if(!group.bonuses.contains(combo))
                            group.bonuses.addElement(combo);
                        marker.bonusFlags[i] = 1;
                        other.bonusFlags[i] = 1;
                        cell.district.markBonusChanged();
                        if(combo.state == 0)
                            combo.setState(1);
                        if(!busy && !group.previousBonuses.contains(combo)) {
                            // mark the group only once
                            boolean marked = false;
                            for(int m = 0; m < resources.markedCells.size(); m++) {
                                int position[] = (int[])resources.markedCells.elementAt(m);
                                GameBoardPart markedCell = cells[position[1]][position[0]];
                                if(cell.group == markedCell.group) {
                                    marked = true;
                                    break;
                                }
                            }

                            if(!marked) {
                                GameBoardPart anchor = cell.group.getAnchor();
                                resources.markedCells.addElement(new int[] {
                                    anchor.col, anchor.row, 0, 0
                                });
                            }
                        }
                    }

                } else {
                    marker.bonusFlags[i] = 1;
                    if(combo.state == 0)
                        combo.setState(1);
                    CellGroup group = cell.group;
                    if(!group.bonuses.contains(combo))
                        group.bonuses.addElement(combo);
                    if(!busy && !group.previousBonuses.contains(combo)) {
                        GameBoardPart anchor = cell.group.getAnchor();
                        resources.markedCells.addElement(new int[] {
                            anchor.col, anchor.row, 0, 0
                        });
                    }
                }
            }

        }

        for(int i = 0; i < district.groups.size(); i++) {
            CellGroup group = (CellGroup)district.groups.elementAt(i);
            group.previousBonuses.removeAllElements();
            group.previousBonuses = null;
        }

        for(int i = 0; i < resources.districts.size(); i++) {
            District other = (District)resources.districts.elementAt(i);
            for(int j = 0; j < other.groups.size(); j++) {
                CellGroup group = (CellGroup)other.groups.elementAt(j);
                for(int k = 0; k < group.bonuses.size(); k++) {
                    Combo combo = (Combo)group.bonuses.elementAt(k);
                    usageCounts[combo.index] = 1;
                }

            }

        }

    }

    /**
     * Reads the layout written by save, in the same order. Connectors are held in pendingMarkers
     * until finishLoad matches them to cells, so finishLoad must follow.
     */
    public final void load(InputStream stream) throws IOException {
        try {
            loading = true;
            minX = DataIo.readByte(stream);
            minY = DataIo.readByte(stream);
            maxX = DataIo.readByte(stream);
            maxY = DataIo.readByte(stream);
            for(int i = 0; i < cells.length; i++) {
                for(int j = 0; j < cells[i].length; j++)
                    cells[i][j].read(stream);

            }

            placedItems = new Vector();
            short markerCount = DataIo.readShort(stream);
            for(int i = 0; i < markerCount; i++) {
                BoardMarker marker = new BoardMarker();
                marker.read(stream);
                placedItems.addElement(marker);
            }

            conveyors = new Vector();
            short conveyorCount = DataIo.readShort(stream);
            for(int i = 0; i < conveyorCount; i++) {
                // conveyors are stored as indices into placedItems; a negative index, written for
                // a conveyor missing from placedItems, is skipped
                short index = DataIo.readShort(stream);
                if(index >= 0) {
                    BoardMarker marker = (BoardMarker)placedItems.elementAt(index);
                    conveyors.addElement(marker);
                }
            }

            connectors = new Vector();
            pendingMarkers = new Vector();
            short connectorCount = DataIo.readShort(stream);
            for(int i = 0; i < connectorCount; i++) {
                BoardMarker marker = new BoardMarker();
                marker.read(stream);
                pendingMarkers.addElement(marker);
            }

            // skip everything up to the last byte, which holds the stage
            int available = stream.available();
            // relies on available() reporting every remaining byte; with one byte or fewer left
            // nothing is skipped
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
     * Field order must match load. Bounds and the stage are written as single bytes, counts and
     * conveyor indices as shorts, so values above 127 or 32767 wrap.
     */
    public final void save(OutputStream stream) throws IOException {
        DataIo.writeByte(stream, (byte)minX);
        DataIo.writeByte(stream, (byte)minY);
        DataIo.writeByte(stream, (byte)maxX);
        DataIo.writeByte(stream, (byte)maxY);
        for(int i = 0; i < cells.length; i++) {
            for(int j = 0; j < cells[i].length; j++)
                cells[i][j].write(stream);

        }

        DataIo.writeShort(stream, (short)placedItems.size());
        for(int i = 0; i < placedItems.size(); i++)
            ((BoardMarker)placedItems.elementAt(i)).write(stream);

        DataIo.writeShort(stream, (short)conveyors.size());
        for(int i = 0; i < conveyors.size(); i++) {
            BoardMarker marker = (BoardMarker)conveyors.elementAt(i);
            // indexOf gives -1 for a conveyor not in placedItems; load skips it
            DataIo.writeShort(stream, (short)placedItems.indexOf(marker));
        }

        DataIo.writeShort(stream, (short)connectors.size());
        for(int i = 0; i < connectors.size(); i++)
            ((BoardMarker)connectors.elementAt(i)).write(stream);

        // last byte of the record; load takes the stage from the stream's final byte
        DataIo.writeByte(stream, (byte)currentLevel);
    }

    /**
     * For category 4 markers, flag true only sets deferred for applyPendingMarkers and false
     * activates them now; every marker in placedItems must have a type.
     */
    public final void updateMarkers(boolean flag) {
        for(int i = 0; i < placedItems.size(); i++) {
            BoardMarker marker = (BoardMarker)placedItems.elementAt(i);
            if(marker.getType().category != 4)
                continue;
            if(flag)
                marker.deferred = true;
            else
                marker.activate();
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
                    // each cell of the object layer is replaced by a new part, dropping whatever
                    // the grid held there; the map must fit inside the grid from (i, j)
                    GameBoardPart cell = new GameBoardPart(i1 + i, k + j);
                    String as3[] = StringUtil.split(as2[i1], "&");
                    short word0 = Short.parseShort(as3[0]);
                    short word1 = Short.parseShort(as3[1]);
                    UnitType unit = null;
                    if(word0 >= 0) {
                        unit = resources.unitTypes[word0];
                        // category 11 entries are only collected here and placed after the floors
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
                            if(cell.getOverlayMarker() != null)
                                removeOverlay(cell);
                            cell.setOverlay(word0, word1);
                        } else {
                            cell.setObject(word0, word1);
                        }
                    cells[k + j][i1 + i] = cell;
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
                        UnitType unit2 = null;
                        if(word3 >= 0)
                            unit2 = resources.unitTypes[word3];
                        if(unit2 != null)
                            cells[j1 + j][i2 + i].setFloor(word3, word5);
                    }

                }

            }

            // gate parts are placed after the rest of the map is known
            for(int k1 = 0; k1 < vector.size(); k1++) {
                Object aobj[] = (Object[])vector.elementAt(k1);
                GameBoardPart cell = (GameBoardPart)aobj[0];
                int j2 = ((Integer)aobj[1]).intValue();
                int k2 = ((Integer)aobj[2]).intValue();
                // gate handling reaches one cell to each side, so gate cells must not lie on the
                // grid border; markers on the gate cell and those neighbours are removed first
                if(cell.getObjectMarker() != null)
                    removeObject(cell);
                if(j2 == 216) {
                    GameBoardPart right = cells[cell.row][cell.col + 1];
                    if(right.getObjectMarker() != null)
                        removeObject(right);
                    GameBoardPart left = cells[cell.row][cell.col - 1];
                    if(left.getObjectMarker() != null)
                        removeObject(left);
                    // the second half is only added where the neighbour's getBaseId is -1 after
                    // the removals
                    if(right.getBaseId() == -1)
                        cells[cell.row][cell.col + 1].setObject(217, k2);
                } else
                if(j2 == 209) {
                    GameBoardPart above = cells[cell.row - 1][cell.col];
                    if(above.getObjectMarker() != null)
                        removeObject(above);
                    GameBoardPart below = cells[cell.row + 1][cell.col];
                    if(below.getObjectMarker() != null)
                        removeObject(below);
                    if(below.getBaseId() == -1)
                        cells[cell.row + 1][cell.col].setObject(210, k2);
                } else
                if(j2 == 213) {
                    GameBoardPart left = cells[cell.row][cell.col - 1];
                    if(left.getObjectMarker() != null)
                        removeObject(left);
                    GameBoardPart right = cells[cell.row][cell.col + 1];
                    if(right.getObjectMarker() != null)
                        removeObject(right);
                    if(left.getBaseId() == -1)
                        cells[cell.row][cell.col].setObject(213, k2);
                } else
                if(j2 == 7) {
                    GameBoardPart above = cells[cell.row - 1][cell.col];
                    if(above.getObjectMarker() != null)
                        removeObject(above);
                    GameBoardPart below = cells[cell.row + 1][cell.col];
                    if(below.getObjectMarker() != null)
                        removeObject(below);
                    if(above.getBaseId() == -1)
                        cells[cell.row][cell.col].setObject(7, k2);
                } else
                {
                    cell.setObject(j2, k2);
                }
            }

            ai[0] = StringUtil.split(as1[0], ",").length;
            ai[1] = as1.length;
        }
        finally {
            // loading is cleared even when a field fails to parse and Short.parseShort throws
            // NumberFormatException
            loading = false;
        }
        return ai;
    }

    public final int[][][] findPath(int startX, int startY, int goalX, int goalY, int left, int top, int right, int bottom) {
        return findPathWithDirection(startX, startY, goalX, goalY, left, top, right, bottom, -1);
    }

    /**
     * A* search over distanceGrid from (startX, startY) toward (goalX, goalY). A goalX of -1 drops
     * the estimate, so the search spreads over the whole bounds by cost alone. A left of -1
     * searches the whole grid; otherwise only columns left..right and rows top..bottom, inclusive.
     * The result is the shared grid: walk node[4], node[5] back from the goal to read the path.
     * The next search or computeDistances overwrites it. A direction other than -1 adds 1 to every
     * first step that leaves the start another way, so equal routes keep that direction.
     */
    public final int[][][] findPathWithDirection(int startX, int startY, int goalX, int goalY, int left, int top, int right,
            int bottom, int direction) {
        try {
            int cols = getWidth();
            int rows = cells.length;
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
                // only the box plus a two-cell margin is reset; neighbours are only taken inside
                // the bounds, which this margin covers, and the start must lie inside them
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
                    for(int x = x0; x < xEnd; x++) {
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
            distanceGrid[startY][startX][0] = 0;
            distanceGrid[startY][startX][1] = 0;
            queueHead = 0;
            visitQueue[queueHead] = distanceGrid[startY][startX];
            queueCount = 1;
            GameBoardPart start = cells[startY][startX];
            int bounds[];
            if(left == -1)
                bounds = new int[] {
                    0, 0, cells[0].length - 1, cells.length - 1
                };
            else
                bounds = new int[] {
                    left, top, right, bottom
                };
            // when start and goal belong to the same building, the search is held to that
            // building's footprint, with the marker cell as its bottom-right corner; a 3x2
            // building whose marker sits at (10, 6) limits it to columns 8..10, rows 5..6
            if(goalX != -1) {
                BoardMarker startMarker = cells[startY][startX].getLinkedObjectMarker();
                BoardMarker goalMarker = cells[goalY][goalX].getLinkedObjectMarker();
                if(startMarker != null && startMarker == goalMarker) {
                    UnitType unit = startMarker.getBuildingType();
                    if(unit == null)
                        unit = cells[startY][startX].getFloor();
                    if(unit != null) {
                        bounds[0] = startMarker.col - (unit.sizeX() - 1);
                        bounds[1] = startMarker.row - (unit.sizeY() - 1);
                        bounds[2] = startMarker.col;
                        bounds[3] = startMarker.row;
                    }
                }
            }
            while(true) {
                if(queueCount > 0) {
                    int node[] = visitQueue[queueHead];
                    // visitQueue is a ring of 256 slots; more than 256 nodes queued at once would
                    // overwrite live entries, so the bounds must keep the frontier under that
                    queueHead = (queueHead + 1) % visitQueue.length;
                    queueCount--;
                    node[7] = 0;
                    node[6] = 1;
                    if(node[0] != Integer.MAX_VALUE) {
                        if(goalX == node[2] && goalY == node[3])
                            break;
                        BoardMarker startObject;
                        if(startX != -1)
                            startObject = cells[startY][startX].getObjectMarker();
                        else
                            startObject = null;
                        BoardMarker goalObject;
                        if(goalX != -1)
                            goalObject = cells[goalY][goalX].getObjectMarker();
                        else
                            goalObject = null;
                        GameBoardPart current = cells[node[3]][node[2]];
                        for(int d = 0; d < Game.PATH_OFFSETS.length; d++) {
                            int nx = node[2] + Game.PATH_OFFSETS[d][0];
                            int ny = node[3] + Game.PATH_OFFSETS[d][1];
                            if(nx >= bounds[0] && bounds[2] >= nx && ny >= bounds[1] && bounds[3] >= ny) {
                                BoardMarker neighbourObject = cells[ny][nx].getObjectMarker();
                                int cost;
                                // a step inside the start's or goal's own object costs a flat 10;
                                // with a wall bit on that side it goes through the normal rules
                                // instead
                                if((startObject != null && startObject == neighbourObject || goalObject != null && goalObject == neighbourObject)
                                        && !BitUtils.isSet(current.wallBits, 1 << Game.PATH_DIRECTIONS[d])) {
                                    cost = node[0] + 10;
                                } else {
                                    int step;
                                    // the normal rules apply unless toolMode is 3 and the
                                    // neighbour is the target cell with no wall between; that step
                                    // costs 10
                                    if(toolMode != 3 && (nx != targetX || ny != targetY)
                                            || BitUtils.isSet(current.wallBits, 1 << Game.PATH_DIRECTIONS[d])) {
                                        GameBoardPart next = cells[ny][nx];
                                        UnitType unit = next.getObject();
                                        if(unit == null)
                                            unit = next.getFloor();
                                        // a cell with neither object nor floor is never entered
                                        if(unit == null)
                                            continue;
                                        step = 10;
                                        boolean passable;
                                        // toolMode 0 honours walls, turns and connectors; toolMode
                                        // 1 ignores walls and pays moveCost * 10 + 10; any other
                                        // mode keeps step 10 and always passes
                                        switch(toolMode) {
                                        case 0:
                                            if(BitUtils.isSet(current.wallBits, 1 << Game.PATH_DIRECTIONS[d])) {
                                                step = 10;
                                                passable = false;
                                                break;
                                            }
                                            // turning costs a little more than going straight
                                            if(node[4] != -1 && node[5] != -1 && (nx - node[2] != node[2] - node[4]
                                                    || ny - node[3] != node[3] - node[5]))
                                                step = 11;
                                            // a non-anchor part of a multi-cell object weighs ten
                                            // times more, which steers paths around buildings;
                                            // moveCost 2 adds 200 there and 20 on an anchor or
                                            // single cell
                                            if(next.objectLink != null && next.objectLink.anchorX != -1)
                                                step += unit.moveCost * 10 * 10;
                                            else
                                                step += unit.moveCost * 10;
                                            // d indexes Game.PATH_OFFSETS; a connector on the cell
                                            // being entered or left (secondary for d 0 and 1,
                                            // primary for d 2 and 3) adds another moveCost * 10
                                            // and ends the case early
                                            if(d == 0 && next.secondaryConnector != null) {
                                                step += unit.moveCost * 10;
                                                passable = true;
                                                break;
                                            }
                                            if(d == 1 && current.secondaryConnector != null) {
                                                step += unit.moveCost * 10;
                                                passable = true;
                                                break;
                                            }
                                            if(d == 2 && next.primaryConnector != null) {
                                                step += unit.moveCost * 10;
                                                passable = true;
                                                break;
                                            }
                                            if(d == 3 && current.primaryConnector != null) {
                                                step += unit.moveCost * 10;
                                                passable = true;
                                                break;
                                            }
                                        // case 0 without a matching connector falls through to
                                        // here and stays passable
                                        default:
                                            passable = true;
                                            break;
                                        case 1:
                                            step = unit.moveCost * 10 + 10;
                                            passable = true;
                                            break;
                                        }
                                        if(passable) {
                                            // cells with flag 16384 normally cost 40 more; with
                                            // highlight set the extra moves to every other cell,
                                            // so the search is drawn onto flagged cells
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
                                    // when the neighbour shares the start's anchor, both being
                                    // parts of one object, the step is divided by 5; 110 becomes
                                    // 22
                                    if(start.objectLink != null && cells[ny][nx].objectLink != null && start.objectLink.anchorX != -1
                                            && start.objectLink.anchorX == cells[ny][nx].objectLink.anchorX
                                            && start.objectLink.anchorY == cells[ny][nx].objectLink.anchorY)
                                        step /= 5;
                                    cost = step + node[0];
                                }
                                if(direction != -1 && node[4] == -1 && Game.PATH_DIRECTIONS[d] != direction)
                                    cost++;
                                int estimate = 0;
                                if(goalX != -1) {
                                    int dx = nx - goalX;
                                    int absDx = dx < 0 ? -dx : dx;
                                    int dy = ny - goalY;
                                    if(dy < 0)
                                        dy = -dy;
                                    // Manhattan distance times the base step of 10; from (5, 5) to
                                    // (8, 9) it is (3 + 4) * 10 = 70
                                    estimate = (dy + absDx) * 10;
                                }
                                int target[] = distanceGrid[ny][nx];
                                // only a strictly lower total replaces the parent and costs
                                if(cost + estimate < target[1]) {
                                    target[4] = node[2];
                                    target[5] = node[3];
                                    target[0] = cost;
                                    target[1] = estimate + cost;
                                    if(target[7] == 0) {
                                        // keep the queue sorted by estimated total cost
                                        int q;
                                        // insertion from the tail keeps the ring ordered by
                                        // node[1], lowest first; equal totals go behind existing
                                        // entries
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
                // reached only when the queue empties without popping the goal; in toolMode 0 a
                // start cell not passable for 4 is then marked unreachable
                if(toolMode == 0 && !cells[startY][startX].isPassable(4))
                    distanceGrid[startY][startX][0] = Integer.MAX_VALUE;
                break;
            }
            return distanceGrid;
        }
        finally {
            // toolMode, targetX, targetY and highlight are per-call settings to set just before a
            // search; they are reset here even when the search throws
            toolMode = 0;
            targetX = -1;
            targetY = -1;
            highlight = false;
        }
    }

    public final GameBoardPart clearTopWall(int i, int j) {
        return setTopWall(-1, i, j, 0);
    }

    /**
     * Sets floor type i with its default direction at column j, row k. Unlike placeObject, -1 and
     * cells outside inBounds leave the cell unchanged.
     */
    public final GameBoardPart placeFloor(int i, int j, int k) {
        int l = 0;
        if(i != -1)
            l = resources.unitTypes[i].defaultDirection;
        GameBoardPart result;
        if(i == -1) {
            result = cells[k][j];
        } else
        if(!inBounds(j, k)) {
            result = cells[k][j];
        } else {
            cells[k][j].setFloor(i, l);
            cells[k][j].onFloorPlaced();
            result = cells[k][j];
        }
        return result;
    }

    /**
     * Like placeObject for the decor layer, with l as the direction but no instant flag: a marker
     * completes at once only when buildTime is 0.
     */
    public final GameBoardPart placeDecor(int i, int j, int k, int l) {
        GameBoardPart result;
        if(i == -1) {
            result = cells[k][j];
            result.setDecor(-1, 0);
        } else {
            UnitType unit = resources.unitTypes[i];
            if(!inBounds(j, k)) {
                result = cells[k][j];
                result.setDecor(i, l);
            } else {
                for(int i1 = unit.parts.length - 1; i1 >= 0; i1--) {
                    for(int j1 = unit.parts[i1].length - 1; j1 >= 0; j1--) {
                        int k1 = j - (unit.parts[0].length - 1) + j1;
                        int l1 = k - (unit.parts.length - 1) + i1;
                        GameBoardPart part = cells[l1][k1];
                        if(unit.parts[i1][j1] != -1) {
                            UnitType partType = resources.unitTypes[unit.parts[i1][j1]];
                            int i2;
                            if(partType != unit)
                                i2 = unit.partDirections[i1][j1];
                            else
                                i2 = l;
                            if(partType.hasFlag(1024)) {
                                BoardMarker marker = new BoardMarker(k1, l1);
                                marker.setType(partType.id, i2);
                                marker.countdown = marker.cycle = partType.buildTime;
                                placedItems.addElement(marker);
                                UnitType floor = part.getFloor();
                                if(floor != null && (floor.category == 8 || floor.category == 9))
                                    conveyors.addElement(marker);
                                if(part.district != null)
                                    part.district.addMarker(marker);
                                cells[l1][k1].setDecorMarker(marker);
                                for(int j2 = partType.parts.length - 1; j2 >= 0; j2--) {
                                    for(int k2 = partType.parts[0].length - 1; k2 >= 0; k2--) {
                                        int l2 = k1 - k2;
                                        int i3 = l1 - j2;
                                        GameBoardPart covered = cells[i3][l2];
                                        if(covered.decorLink == null)
                                            covered.decorLink = new Slot();
                                        if(l2 == k1 && i3 == l1) {
                                            covered.decorLink.anchorX = -1;
                                            covered.decorLink.anchorY = -1;
                                            covered.decorLink.marker = marker;
                                        } else {
                                            covered.decorLink.anchorX = part.col;
                                            covered.decorLink.anchorY = part.row;
                                        }
                                        covered.setDecorMarker(marker);
                                    }

                                }
                                if(marker.countdown == 0)
                                    marker.complete();
                            } else {
                                part.setDecor(partType.id, i2);
                                GameBoardPart.onDecorPlaced();
                            }
                        }
                    }

                }
                result = cells[k][j];
            }
        }
        return result;
    }

    /**
     * Like placeObject for the overlay layer; flag true completes build-timed parts at once.
     */
    public final GameBoardPart placeOverlay(int i, int j, int k, boolean flag, int l) {
        GameBoardPart result;
        if(i == -1) {
            result = cells[k][j];
            result.setOverlay(-1, 0);
        } else {
            UnitType unit = resources.unitTypes[i];
            if(!inBounds(j, k)) {
                result = cells[k][j];
                result.setOverlay(i, l);
            } else {
                for(int i1 = unit.parts.length - 1; i1 >= 0; i1--) {
                    for(int j1 = unit.parts[i1].length - 1; j1 >= 0; j1--) {
                        int k1 = j - (unit.parts[0].length - 1) + j1;
                        int l1 = k - (unit.parts.length - 1) + i1;
                        GameBoardPart part = cells[l1][k1];
                        if(unit.parts[i1][j1] != -1) {
                            UnitType partType = resources.unitTypes[unit.parts[i1][j1]];
                            int i2;
                            if(partType != unit)
                                i2 = unit.partDirections[i1][j1];
                            else
                                i2 = l;
                            if(partType.hasFlag(1024)) {
                                BoardMarker marker = new BoardMarker(k1, l1);
                                marker.setType(partType.id, i2);
                                marker.countdown = marker.cycle = partType.buildTime;
                                placedItems.addElement(marker);
                                UnitType floor = part.getFloor();
                                if(floor != null && (floor.category == 8 || floor.category == 9))
                                    conveyors.addElement(marker);
                                if(part.district != null)
                                    part.district.addMarker(marker);
                                cells[l1][k1].setOverlayMarker(marker);
                                for(int j2 = partType.parts.length - 1; j2 >= 0; j2--) {
                                    for(int k2 = partType.parts[0].length - 1; k2 >= 0; k2--) {
                                        int l2 = k1 - k2;
                                        int i3 = l1 - j2;
                                        GameBoardPart covered = cells[i3][l2];
                                        if(covered.overlayLink == null)
                                            covered.overlayLink = new Slot();
                                        if(l2 == k1 && i3 == l1) {
                                            covered.overlayLink.anchorX = -1;
                                            covered.overlayLink.anchorY = -1;
                                            covered.overlayLink.marker = marker;
                                        } else {
                                            covered.overlayLink.anchorX = part.col;
                                            covered.overlayLink.anchorY = part.row;
                                        }
                                        covered.setOverlayMarker(marker);
                                    }

                                }
                                if(flag)
                                    marker.countdown = 0;
                                if(marker.countdown == 0)
                                    marker.complete();
                            } else {
                                part.setOverlay(partType.id, i2);
                                GameBoardPart.onOverlayPlaced();
                            }
                        }
                    }

                }
                result = cells[k][j];
            }
        }
        return result;
    }

    /**
     * Recomputes combos for every placed marker. Each group's old bonuses stay in previousBonuses
     * so only newly gained combos are announced through markedCells, and only while busy is false;
     * previousBonuses is nulled afterwards. usageCounts[i] is 1 for each combo i found.
     */
    public final void updateBonuses() {
        for(int i = 0; i < usageCounts.length; i++)
            usageCounts[i] = 0;

        for(int i = 0; i < resources.districts.size(); i++) {
            District district = (District)resources.districts.elementAt(i);
            for(int j = 0; j < district.groups.size(); j++) {
                CellGroup group = (CellGroup)district.groups.elementAt(j);
                group.previousBonuses = group.bonuses;
                group.bonuses = new Vector();
            }

        }

        for(int i = 0; i < placedItems.size(); i++) {
            BoardMarker marker = (BoardMarker)placedItems.elementAt(i);
            for(int j = 0; j < marker.bonusFlags.length; j++)
                marker.bonusFlags[j] = 0;

        }

        for(int i = 0; i < resources.combos.length; i++) {
            Combo combo = resources.combos[i];
            for(int j = 0; j < placedItems.size(); j++) {
                BoardMarker marker = (BoardMarker)placedItems.elementAt(j);
                if(marker.isDisabled())
                    continue;
                UnitType type = marker.getType();
                if(type == null)
                    continue;
                int baseId = Game.getBaseType(type.id);
                if(baseId == -1)
                    baseId = type.id;
                UnitType base = resources.unitTypes[baseId];
                // markers whose base type has category 3, 4, 12 or 13 never count toward a combo
                if(base.category == 3 || base.category == 4 || base.category == 12 || base.category == 13)
                    continue;
                int index = combo.indexOf(base);
                if(index == -1)
                    continue;
                GameBoardPart cell = cells[marker.row][marker.col];
                // a floorId of -1 accepts any cell; otherwise the floor's id or baseId must equal
                // it
                if(combo.floorId != -1) {
                    UnitType floor = cell.getFloor();
                    if(floor == null || floor.id != combo.floorId && floor.baseId != combo.floorId)
                        continue;
                }
                District district = cell.district;
                // a multi-member combo needs one other marker in the same group with a different
                // base type filling a different member slot; the cell must have a district
                if(combo.members.length > 1) {
                    for(int k = 0; k < district.markers.size(); k++) {
                        BoardMarker other = (BoardMarker)district.markers.elementAt(k);
                        GameBoardPart otherCell = cells[other.row][other.col];
                        if(cell.group != otherCell.group)
                            continue;
                        UnitType otherType = other.getType();
                        if(otherType == null)
                            continue;
                        int otherBaseId = Game.getBaseType(otherType.id);
                        if(otherBaseId == -1)
                            otherBaseId = otherType.id;
                        UnitType otherBase = resources.unitTypes[otherBaseId];
                        if(base == otherBase || otherBase.category == 3 || otherBase.category == 4 || otherBase.category == 12
                                || otherBase.category == 13)
                            continue;
                        int otherIndex = combo.indexOf(otherBase);
                        if(otherIndex == -1 || otherIndex == index)
                            continue;
                        if(combo.floorId != -1) {
                            UnitType floor = otherCell.getFloor();
                            if(floor == null || floor.id != combo.floorId && floor.baseId != combo.floorId)
                                continue;
                        }
                        usageCounts[i] = 1;
                        CellGroup group = cell.group;
                        if(!group.bonuses.contains(combo))
                            group.bonuses.addElement(combo);
                        marker.bonusFlags[i] = 1;
                        other.bonusFlags[i] = 1;
                        cell.district.markBonusChanged();
                        if(combo.state == 0)
                            combo.setState(1);
                        if(!busy && !group.previousBonuses.contains(combo)) {
                            // mark the group only once
                            boolean marked = false;
                            for(int m = 0; m < resources.markedCells.size(); m++) {
                                int position[] = (int[])resources.markedCells.elementAt(m);
                                GameBoardPart markedCell = cells[position[1]][position[0]];
                                if(cell.group == markedCell.group) {
                                    marked = true;
                                    break;
                                }
                            }

                            if(!marked) {
                                GameBoardPart anchor = cell.group.getAnchor();
                                resources.markedCells.addElement(new int[] {
                                    anchor.col, anchor.row, 0, 0
                                });
                            }
                        }
                    }

                } else {
                    usageCounts[i] = 1;
                    marker.bonusFlags[i] = 1;
                    if(combo.state == 0)
                        combo.setState(1);
                    CellGroup group = cell.group;
                    if(!group.bonuses.contains(combo))
                        group.bonuses.addElement(combo);
                    // single-member combos mark the group without looking for an earlier
                    // markedCells entry
                    if(!busy && !group.previousBonuses.contains(combo)) {
                        GameBoardPart anchor = cell.group.getAnchor();
                        resources.markedCells.addElement(new int[] {
                            anchor.col, anchor.row, 0, 0
                        });
                    }
                }
            }

        }

        for(int i = 0; i < resources.districts.size(); i++) {
            District district = (District)resources.districts.elementAt(i);
            for(int j = 0; j < district.groups.size(); j++) {
                CellGroup group = (CellGroup)district.groups.elementAt(j);
                group.previousBonuses.removeAllElements();
                group.previousBonuses = null;
            }

        }

    }

    /**
     * Removes the whole overlay covering the cell, going to its anchor first; the cell must hold
     * one.
     */
    public final void removeOverlay(GameBoardPart cell) {
        if(cell.overlayLink != null && cell.overlayLink.anchorX != -1)
            cell = cells[cell.overlayLink.anchorY][cell.overlayLink.anchorX];
        UnitType unit = cell.getOverlay();
        if(cell.getOverlayOwner() != null)
            unit = cell.getOverlayOwner().getBuildingType();
        for(int i = 0; i < unit.parts.length; i++) {
            for(int j = 0; j < unit.parts[i].length; j++) {
                int k = cell.col - (unit.parts[i].length - 1) + j;
                int i1 = cell.row - (unit.parts.length - 1) + i;
                GameBoardPart part = cells[i1][k];
                if(cell.overlayLink != null && cell.overlayLink.marker != null) {
                    placedItems.removeElement(cell.overlayLink.marker);
                    conveyors.removeElement(part.overlayLink.marker);
                }
                BoardMarker marker = part.getOverlayMarker();
                if(marker != null)
                    marker.detachOverlay();
                else
                    part.clearOverlay();
            }

        }

        if(!loading)
            resources.districtPanel.refresh(cell.district);
    }

    public final int[][][] findPathCopy(int startX, int startY, int endX, int endY, int minX, int minY, int maxX, int maxY) {
        return findPathWithDirection(startX, startY, endX, endY, minX, minY, maxX, maxY, -1);
    }

    /**
     * Frame index for a tiled object at column i, row j; the cell must hold an object. -1 when the
     * type has no tile group.
     */
    public final int getObjectTileIndex(int i, int j) {
        UnitType unit = cells[j][i].getObject();
        int index;
        if(unit.tileGroup == -1) {
            index = -1;
        } else {
            int k = 0;
            // bit set for every neighbour of another tile group
            for(int l = 0; l < Game.NEIGHBOUR_OFFSETS.length; l++) {
                int j1 = Game.NEIGHBOUR_OFFSETS[l][0] + i;
                int k1 = Game.NEIGHBOUR_OFFSETS[l][1] + j;
                if(unit.tileGroup != (isValid(j1, k1) && cells[k1][j1].getObject() != null ? cells[k1][j1].getObject().tileGroup : -1))
                    k |= 1 << l;
            }

            // no differing neighbour gives the sheet's last frame, otherwise mask - 1; bits 0 and
            // 2 (mask 5) select frame 4
            if(k == 0) {
                SpriteSet sprites = resources.getSpriteSet(unit);
                int frame = resources.unitTypes[unit.tileGroup].frame;
                index = sprites.sheets[frame].frameCount() - 1;
            } else {
                index = k - 1;
            }
        }
        return index;
    }

    /**
     * Sets the left wall (side 3) of column j, row k to type i with value l; an i of -1 clears it.
     * Clearing outside loading also removes overlays with direction 3 on this cell and on the cell
     * to its left, counting a harvest for building types with flag 64.
     */
    public final GameBoardPart setLeftWall(int i, int j, int k, int l) {
        GameBoardPart cell = cells[k][j];
        resetWall(cell, 3);
        cell.setWall(3, i, l);
        cell.refreshWalls();
        if(i == -1 && !loading) {
            if(cell.getOverlay() != null && cell.getOverlayDirection() == 3) {
                BoardMarker marker = cell.getOverlayOwner();
                if(marker == null)
                    marker = cell.getOverlayMarker();
                if(marker != null && marker.getBuildingType() != null) {
                    UnitType unit = marker.getBuildingType();
                    if(unit.hasFlag(64))
                        resources.harvestCounts[unit.id]++;
                }
                removeOverlay(cell);
            }
            if(isValid(j - 1, k)) {
                GameBoardPart left = cells[k][j - 1];
                if(left.getOverlay() != null && left.getOverlayDirection() == 3 && left.getOverlayDirection() % 2 == 1) {
                    BoardMarker marker = left.getOverlayOwner();
                    if(marker == null)
                        marker = left.getOverlayMarker();
                    if(marker != null && marker.getBuildingType() != null) {
                        UnitType unit = marker.getBuildingType();
                        if(unit.hasFlag(64))
                            resources.harvestCounts[unit.id]++;
                    }
                    removeOverlay(left);
                }
            }
        }
        return cells[k][j];
    }

    /**
     * Activates the category 4 markers that updateMarkers(true) deferred.
     */
    public final void applyPendingMarkers() {
        for(int i = 0; i < placedItems.size(); i++) {
            BoardMarker marker = (BoardMarker)placedItems.elementAt(i);
            if(marker.getType().category == 4 && marker.deferred)
                marker.activate();
        }

    }

    /**
     * Removes the whole decor covering the cell, going to its anchor first; the cell must hold
     * one.
     */
    public final void removeDecor(GameBoardPart cell) {
        if(cell.decorLink != null && cell.decorLink.anchorX != -1)
            cell = cells[cell.decorLink.anchorY][cell.decorLink.anchorX];
        UnitType unit = cell.getDecor();
        if(cell.getDecorOwner() != null)
            unit = cell.getDecorOwner().getBuildingType();
        for(int i = 0; i < unit.parts.length; i++) {
            for(int j = 0; j < unit.parts[i].length; j++) {
                int k = cell.col - (unit.parts[i].length - 1) + j;
                int i1 = cell.row - (unit.parts.length - 1) + i;
                GameBoardPart part = cells[i1][k];
                if(cell.decorLink != null && cell.decorLink.marker != null) {
                    placedItems.removeElement(part.decorLink.marker);
                    conveyors.removeElement(part.decorLink.marker);
                }
                BoardMarker marker = part.getDecorMarker();
                if(marker != null)
                    marker.detachDecor();
                else
                    part.clearDecor();
            }

        }

        if(!loading)
            resources.districtPanel.refresh(cell.district);
    }

    /**
     * 0 for a board built with no rows
     */
    public final int getWidth() {
        return cells.length > 0 ? cells[0].length : 0;
    }

    /**
     * Frame index for the floor at column i, row j: -1 without a floor, without flag 0x200000 or
     * without a tile group.
     */
    public final int getFloorTileIndex(int i, int j) {
        UnitType unit = cells[j][i].findFloor(false);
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
            // tile group 27 alternates in 2x2 blocks; column 3, row 4 gives (1 + 2) % 2 = 1
            index = (i / 2 + j / 2) % 2;
        } else {
            int k = 0;
            // bit set for every neighbour of another tile group
            for(int l = 0; l < Game.NEIGHBOUR_OFFSETS.length; l++) {
                // neighbours are taken one floor size away, so a 2x2 floor compares with the cells
                // 2 away
                int j1 = Game.NEIGHBOUR_OFFSETS[l][0] * unit.sizeX() + i;
                int k1 = Game.NEIGHBOUR_OFFSETS[l][1] * unit.sizeY() + j;
                if(unit.tileGroup != (isValid(j1, k1) && cells[k1][j1].getFloor() != null ? cells[k1][j1].getFloor().tileGroup : -1))
                    k |= 1 << l;
            }

            if(k == 0) {
                SpriteSet sprites = resources.getSpriteSet(unit);
                int frame = resources.unitTypes[unit.tileGroup].frame;
                index = sprites.sheets[frame].frameCount() - 1;
            } else {
                index = k - 1;
            }
        }
        return index;
    }

    /**
     * Sets the top wall (side 0) of column j, row k like setLeftWall; clearing removes overlays
     * with direction 0 on this cell and on the one above.
     */
    public final GameBoardPart setTopWall(int i, int j, int k, int l) {
        GameBoardPart cell = cells[k][j];
        resetWall(cell, 0);
        cell.setWall(0, i, l);
        cell.refreshWalls();
        if(i == -1 && !loading) {
            if(cell.getOverlay() != null && cell.getOverlayDirection() == 0) {
                BoardMarker marker = cell.getOverlayOwner();
                if(marker == null)
                    marker = cell.getOverlayMarker();
                if(marker != null && marker.getBuildingType() != null) {
                    UnitType unit = marker.getBuildingType();
                    if(unit.hasFlag(64))
                        resources.harvestCounts[unit.id]++;
                }
                removeOverlay(cell);
            }
            if(isValid(j, k - 1)) {
                GameBoardPart above = cells[k - 1][j];
                if(above.getOverlay() != null && above.getOverlayDirection() == 0 && above.getOverlayDirection() % 2 == 0) {
                    BoardMarker marker = above.getOverlayOwner();
                    if(marker == null)
                        marker = above.getOverlayMarker();
                    if(marker != null && marker.getBuildingType() != null) {
                        UnitType unit = marker.getBuildingType();
                        if(unit.hasFlag(64))
                            resources.harvestCounts[unit.id]++;
                    }
                    removeOverlay(above);
                }
            }
        }
        return cells[k][j];
    }

    public final int getHeight() {
        return cells.length;
    }

    /**
     * first connector at column i, row j with type k and direction l, or null
     */
    public final BoardMarker findConnector(int i, int j, int k, int l) {
        for(int i1 = 0; i1 < connectors.size(); i1++) {
            BoardMarker marker = (BoardMarker)connectors.elementAt(i1);
            if(marker.col == i && marker.row == j && marker.getTypeId() == k && marker.getDirection() == l)
                return marker;
        }

        return null;
    }

    /**
     * Breadth-first distances from (startX, startY): each ring adds 10, so a cell three steps away
     * gets 30. Only node[0] and node[2..6] are reset; node[1] and node[7] keep earlier values. It
     * uses the grid and ring queue of findPathWithDirection. pathPoints must exist, so
     * rebuildBoard has to have run.
     */
    public final int[][][] computeDistances(int startX, int startY) {
        int cols = getWidth();
        int rows = cells.length;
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
        grid[startY][startX][6] = 1;
        queueHead = 0;
        visitQueue[queueHead] = grid[startY][startX];
        queueCount = 1;
        // bounds start at the playable rectangle and grow to include every pathPoints cell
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
            int count = queueCount;
            for(int i = 0; i < count; i++) {
                int node[] = visitQueue[queueHead];
                queueHead = (queueHead + 1) % visitQueue.length;
                queueCount--;
                BoardMarker marker = cells[node[3]][node[2]].getLinkedObjectMarker();
                for(int d = 0; d < Game.NEIGHBOUR_OFFSETS.length; d++) {
                    int nx = Game.NEIGHBOUR_OFFSETS[d][0] + node[2];
                    int ny = Game.NEIGHBOUR_OFFSETS[d][1] + node[3];
                    if(nx >= bounds[0] && bounds[2] >= nx && ny >= bounds[1] && bounds[3] >= ny) {
                        int next[] = grid[ny][nx];
                        // cells are marked visited when first seen, open or not, so none is queued
                        // twice; the widest ring must still fit the 256-slot queue
                        if(next[6] != 1) {
                            GameBoardPart cell = cells[ny][nx];
                            UnitType unit = cell.getObject();
                            if(unit == null)
                                unit = cell.getFloor();
                            boolean open;
                            // the target cell and unoccupied cells are open, as is any cell of the
                            // same building as the cell being expanded; targetX and targetY are
                            // not reset by this method
                            if(targetX == nx && targetY == ny || !cell.isOccupied())
                                open = true;
                            else
                                open = false;
                            if(!open && marker != null && cell.getLinkedObjectMarker() == marker)
                                open = true;
                            if(!open && unit != null && !unit.hasFlag(4) || unit == null)
                                open = false;
                            if(!open && cell.district != null && !BitUtils.isSet(cell.flags, 256))
                                open = false;
                            // cells of categories 2, 3, 4, 11, 12 and 13 get a distance and are
                            // expanded even when occupied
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
        if(!cells[startY][startX].isPassable(4))
            distanceGrid[startY][startX][0] = Integer.MAX_VALUE;
        return grid;
    }

    /**
     * Completes load. Parts, then markers and conveyors, are relinked before rebuildBoard(true) so
     * the rebuild sees linked markers. A connector is kept only where its cell has a primary or
     * secondary connector of the same type and direction; the rest are dropped. pendingMarkers is
     * nulled, so this runs once per load.
     */
    public final void finishLoad() {
        for(int i = 0; i < cells.length; i++) {
            for(int j = 0; j < cells[i].length; j++)
                cells[i][j].afterLoad();

        }

        for(int k = 0; k < placedItems.size(); k++)
            ((BoardMarker)placedItems.elementAt(k)).relink();

        for(int l = 0; l < conveyors.size(); l++)
            ((BoardMarker)conveyors.elementAt(l)).relink();

        rebuildBoard(true);
        for(int i1 = 0; i1 < pendingMarkers.size(); i1++) {
            BoardMarker marker = (BoardMarker)pendingMarkers.elementAt(i1);
            marker.relink();
            int col = marker.col;
            int row = marker.row;
            int type = marker.getTypeId();
            int dir = marker.getDirection();
            GameBoardPart cell = cells[row][col];
            if(cell.primaryConnector != null && cell.getPrimaryConnectorType() == type && cell.primaryConnector.direction == dir) {
                cell.primaryConnector.marker = marker;
                connectors.addElement(marker);
            } else
            if(cell.secondaryConnector != null && cell.getSecondaryConnectorType() == type && cell.secondaryConnector.direction == dir) {
                cell.secondaryConnector.marker = marker;
                connectors.addElement(marker);
            }
        }

        pendingMarkers.removeAllElements();
        pendingMarkers = null;
    }

    /**
     * playable rectangle, minX..maxX and minY..maxY inclusive, for column i and row j
     */
    public final boolean inBounds(int i, int j) {
        return minY <= j && j <= maxY && minX <= i && i <= maxX;
    }

    /**
     * Counts placed markers per type id. Skipped while loading, so rebuildBoard calls it after
     * loading is cleared. typeCounts is sized to unitTypes on first use.
     */
    public final void updateCounts() {
        if(loading)
            return;
        if(typeCounts == null)
            typeCounts = new int[resources.unitTypes.length];
        for(int i = 0; i < typeCounts.length; i++)
            typeCounts[i] = 0;

        for(int j = 0; j < placedItems.size(); j++) {
            int k = ((BoardMarker)placedItems.elementAt(j)).getTypeId();
            if(k != -1)
                typeCounts[k]++;
        }

    }

    /**
     * any cell of the array, column i and row j
     */
    public final boolean isValid(int i, int j) {
        return j >= 0 && j < cells.length && i >= 0 && i < cells[j].length;
    }

    /**
     * Marker owning the object part at column i, row j, reached through the part's anchor; the
     * anchor cell itself and unlinked cells give null.
     */
    public final BoardMarker objectMarkerAt(int i, int j) {
        BoardMarker marker = null;
        GameBoardPart cell = cells[j][i];
        if(cell.objectLink != null && cell.objectLink.anchorX != -1) {
            GameBoardPart anchor = cells[cell.objectLink.anchorY][cell.objectLink.anchorX];
            if(anchor.objectLink != null)
                marker = anchor.objectLink.marker;
        }
        return marker;
    }

    /**
     * Marker owning the overlay part at column i, row j; the anchor cell itself and unlinked cells
     * give null.
     */
    public final BoardMarker overlayMarkerAt(int i, int j) {
        BoardMarker marker = null;
        GameBoardPart cell = cells[j][i];
        if(cell.overlayLink != null && cell.overlayLink.anchorX != -1) {
            GameBoardPart anchor = cells[cell.overlayLink.anchorY][cell.overlayLink.anchorX];
            if(anchor.overlayLink != null)
                marker = anchor.overlayLink.marker;
        }
        return marker;
    }
}
