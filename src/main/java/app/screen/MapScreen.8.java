package app.screen;
import java.util.Vector;
import app.game.Game;
import app.model.Unit;
import app.unit.GameBoard;
import app.unit.MapTile;
import app.unit.Unit2;

public final class MapScreen extends GameScreen {
    public boolean dirty;
    public int rotation;
    public int count;
    public Unit2 followUnit;
    public int busyTimer = -1;
    public int hoverTimer = -1;
    public long elapsedMillis;
    public MapTile focusCell;
    private int offsetX, offsetY;
    /**
     * Indexed [y][x] and sized from game.board on each rebuild. It is null until computeReachable
     * or loadReachable runs.
     */
    private boolean[][] reachable;
    private Vector candidateTiles;
    private int selectedIndex;
    public int baseX;
    /**
     * Taken once, when the screen is constructed.
     */
    private Game game = Game.getInstance();


    private boolean canPlace(int centerX, int centerY) {
        int extendX = -1;
        boolean isExtended = false;
        GameBoard board = game.board;
        MapTile tile = board.grid[centerY][centerX];
        // reachable is read only for crossing tiles, so computeReachable or loadReachable must
        // have built it before a crossing is checked; otherwise the null array fails here.
        if (tile.isCrossing() && reachable[centerY][centerX]) {
            // Rotation parity picks the side on a crossing. Even rotations extend forward when
            // secondLink exists, odd rotations extend backward when firstLink exists, and each
            // falls back to the other side.
            if (rotation % 2 == 0) {
                extendX = tile.secondLink != null? 1: 0;
            }
            else if (rotation % 2 == 1) {
                extendX = tile.firstLink != null? 0: 1;
            }
        }
        else if (tile.getConnection(0) != -1) {
            extendX = 1;
        }
        else if (tile.getConnection(3) != -1) {
            extendX = 0;
        }

        if (extendX == 0) {
            tile = board.joinBackward(tile.getConnection(3), centerX, centerY, 2);
            isExtended = true;
        }
        else if (extendX == 1) {
            tile = board.joinForward(tile.getConnection(0), centerX, centerY, 1);
            isExtended = true;
        }
        // tile now holds the joined tile, so apply() runs on that tile's building, not the
        // starting one.
        if (isExtended && tile.building != null) {
            tile.building.apply();
        }

        // True whenever a join was made, whether or not a building was applied.
        return isExtended;
    }

    /**
     * Rebuilds reachable for the vehicle at playerIndex, sized rows by columns and indexed [y][x].
     * Only anchor cells are tested; every other cell gets its value only through the shape spread.
     */
    private void computeReachable(int playerIndex) {
        Unit vehicle = game.units[playerIndex];
        reachable = new boolean[game.board.getRowCount()][game.board.getColumnCount()];
        for (int y = 0; y < reachable.length; ++y) {
            for (int x = 0; x < reachable[y].length; ++x) {
                MapTile tile = game.board.grid[y][x];
                int originX = tile.building != null? tile.building.originX: 0;
                int originY = tile.building != null? tile.building.originY: 0;
                // Only the last cell of each footprint-sized block is evaluated
                int anchorX = vehicle.getWidth() + x - 1 - (x - originX) % vehicle.getWidth();
                // Same rule down the rows, measured from originY with the vehicle height.
                int anchorY = vehicle.getHeight() + y - 1 - (y - originY) % vehicle.getHeight();
                if (anchorX == x && anchorY == y) {
                    if (vehicle.hasFlag(33554432)) {
                        // The reachability test takes selectedIndex; playerIndex only chooses the
                        // vehicle whose size, flag and shape are used.
                        reachable[y][x] = game.isReachableByAir(selectedIndex, x, y);
                    }
                    else {
                        reachable[y][x] = game.isReachable(selectedIndex, x, y);
                    }
                    for (int m = vehicle.shape.length - 1; m >= 0; --m) {
                        for (int n = vehicle.shape[m].length - 1; n >= 0; --n) {
                            int startingX = x - n, startingY = y - m;
                            // Spreads the anchor's result up and left over the shape, only turning
                            // false into true, so a cell under several footprints stays true if
                            // any of them was. contains() guards x - n and y - m going below zero.
                            // Spreading reaches only cells already scanned, so an earlier direct
                            // value can be raised to true here but never lowered.
                            if (game.board.contains(startingX, startingY) && !reachable[startingY][startingX]) {
                                reachable[startingY][startingX] = reachable[y][x];
                            }
                        }
                    }
                }
            }
        }
    }

    private void moveCamera(int tileX, int tileY) {
        GameBoard board = game.board;
        int scrollMaxX = board.left + board.width;
        int scrollMaxY = board.top + board.height;

        // With left 0, width 20 and a sprite width of 8, offsetX stays within 0..12, so tileX 15
        // becomes 12.
        offsetX = Game.clamp(tileX, board.left, scrollMaxX - getSpriteWidth());
        // The upper bound is applied last, so on a board shorter than the sprite, offsetY ends at
        // scrollMaxY minus the sprite height, above board.top.
        offsetY = Game.atLeast(tileY, board.top);
        offsetY = Game.atMost(offsetY, scrollMaxY - getSpriteHeight());

        // Slots 4 and 5 get the centre of the visible span. offsetX 12 with sprite width 8 gives
        // 16; an odd width rounds the half down.
        game.camera.values[4] = offsetX + getSpriteWidth() / 2;
        game.camera.values[5] = offsetY + getSpriteHeight() / 2;
    }

    /**
     * Marks only the tiles from collectTiles(rank); every other cell stays false. Each tile's x
     * and y must lie inside the board, or the indexing fails.
     */
    private void loadReachable(int rank) {
        reachable = new boolean[game.board.getRowCount()][game.board.getColumnCount()];
        for (int i = 0; i < reachable.length; ++i) {
            for (int j = 0; j < reachable[i].length; ++j) {
                reachable[i][j] = false;
            }
        }
        Vector tiles = game.collectTiles(rank);
        for (int i = tiles.size() - 1; i >= 0; --i) {
            MapTile tile = (MapTile) tiles.elementAt(i);
            int x = tile.x;
            int y = tile.y;
            reachable[y][x] = true;
        }
        // The same Vector is kept as candidateTiles; it is not copied here.
        candidateTiles = tiles;
    }

    /**
     * Returns 0 unless the vehicle has flag 2097152 or no highlighted entry qualifies. Each
     * qualifying cell adds sellPrice once, so three cells at sellPrice 50 give 150.
     */
    private int sumBonus(int player) {
        Unit vehicle = game.units[player];
        int amount = 0;
        if (vehicle.hasFlag(2097152)) {
            Vector productiveTiles = findHighlightedTiles();
            for (int i = 0; i < productiveTiles.size(); ++i) {
                // Entries are int[] pairs of {x, y}, matching the grid[y][x] lookup below.
                int[] productiveTile = (int[]) productiveTiles.elementAt(i);
                // Only cells with both coordinates odd are counted.
                if (productiveTile[1] % 2 == 1 && productiveTile[0] % 2 == 1) {
                    MapTile tile = game.board.grid[productiveTile[1]][productiveTile[0]];
                    // A counted cell belongs to neither vehicle.owner nor vehicle.sellBonus and
                    // must be reachable for vehicle.owner.
                    if (vehicle.owner != tile.getOwner() && vehicle.sellBonus != tile.getOwner() && game.isReachable(game.units[player].owner, tile.x, tile.y)) {
                        amount += game.units[player].sellPrice;
                    }
                }
            }
        }
        return amount;
    }

    /**
     * Returns 0 unless the unit has flag 2097152. Empty cells add nothing.
     */
    private int sumValue(int rank) {
        Unit unit = game.units[rank];
        int amount = 0;
        if (unit.hasFlag(2097152)) {
            Vector allFoundTiles = findHighlightedTiles();
            for (int i = 0; i < allFoundTiles.size(); ++i) {
                MapTile tile = game.board.grid[((int[]) allFoundTiles.elementAt(i))[1]][((int[]) allFoundTiles.elementAt(i))[0]];
                if (unit.hasFlag(2097152)) {
                    Unit tenant = tile.getUnit();
                    // A cell counts when its unit's repairRate equals rank, or its owner does when
                    // repairRate is -1. A tenant with repairRate -1 and owner 2 counts for rank 2.
                    if (tenant != null && rank == (tenant.repairRate != -1 ? tenant.repairRate : tenant.owner)) {
                        amount += tile.getValue();
                    }
                }
                else if (tile.getTeam() == rank) {
                    amount += tile.getValue();
                }
            }
        }
        return amount;
    }

    /**
     * A rotation-dependent pair maps the low code to its high partner only on even rotations and
     * back only on odd ones. Any other rotation, including values outside 0..3, gives -1.
     */
    private int mirrorCode(int code) {
        // Maps a code to its counterpart for the current rotation, or -1 if there is none
        int spriteIndex = -1;

        if (code == 0x78) {
            if (rotation == 0) spriteIndex = 0x141;
            else if (rotation == 2) spriteIndex = 0x141;
        }
        else if (code == 0x141) {
            if (rotation == 1) spriteIndex = 0x78;
            else if (rotation == 3) spriteIndex = 0x78;
        }

        else if (code == 0x88) {
            if (rotation == 0) spriteIndex = 0x142;
            else if (rotation == 2) spriteIndex = 0x142;
        }
        else if (code == 0x142) {
            if (rotation == 1) spriteIndex = 0x88;
            else if (rotation == 3) spriteIndex = 0x88;
        }

        else if (code == 0x7a) {
            if (rotation == 0) spriteIndex = 0x143;
            else if (rotation == 2) spriteIndex = 0x143;
        }
        else if (code == 0x143) {
            if (rotation == 1) spriteIndex = 0x7a;
            else if (rotation == 3) spriteIndex = 0x7a;
        }

        else if (code == 0x79) {
            if (rotation == 0) spriteIndex = 0x144;
            else if (rotation == 2) spriteIndex = 0x144;
        }
        else if (code == 0x144) {
            if (rotation == 1) spriteIndex = 0x79;
            else if (rotation == 3) spriteIndex = 0x79;
        }

        else if (code == 0x7c) {
            if (rotation == 0) spriteIndex = 0x145;
            else if (rotation == 2) spriteIndex = 0x145;
        }
        else if (code == 0x145) {
            if (rotation == 1) spriteIndex = 0x7c;
            else if (rotation == 3) spriteIndex = 0x7c;
        }

        else if (code == 0x7d) {
            if (rotation == 0) spriteIndex = 0x146;
            else if (rotation == 2) spriteIndex = 0x146;
        }
        else if (code == 0x146) {
            if (rotation == 1) spriteIndex = 0x7d;
            else if (rotation == 3) spriteIndex = 0x7d;
        }

        else if (code == 0x84) {
            if (rotation == 0) spriteIndex = 0x147;
            else if (rotation == 2) spriteIndex = 0x147;
        }
        else if (code == 0x147) {
            if (rotation == 1) spriteIndex = 0x84;
            else if (rotation == 3) spriteIndex = 0x84;
        }

        else if (code == 0x7f) {
            if (rotation == 0) spriteIndex = 0x148;
            else if (rotation == 2) spriteIndex = 0x148;
        }
        else if (code == 0x148) {
            if (rotation == 1) spriteIndex = 0x7f;
            else if (rotation == 3) spriteIndex = 0x7f;
        }

        else if (code == 0x80) {
            if (rotation == 0) spriteIndex = 0x149;
            else if (rotation == 2) spriteIndex = 0x149;
        }
        else if (code == 0x149) {
            if (rotation == 1) spriteIndex = 0x80;
            else if (rotation == 3) spriteIndex = 0x80;
        }

        else if (code == 0x81) {
            if (rotation == 0) spriteIndex = 0x14a;
            else if (rotation == 2) spriteIndex = 0x14a;
        }
        else if (code == 0x14a) {
            if (rotation == 1) spriteIndex = 0x81;
            else if (rotation == 3) spriteIndex = 0x81;
        }

        else if (code == 0x7b) {
            if (rotation == 0) spriteIndex = 0x14b;
            else if (rotation == 2) spriteIndex = 0x14b;
        }
        else if (code == 0x14b) {
            if (rotation == 1) spriteIndex = 0x7b;
            else if (rotation == 3) spriteIndex = 0x7b;
        }

        else if (code == 0x87) {
            if (rotation == 0) spriteIndex = 0x14c;
            else if (rotation == 2) spriteIndex = 0x14c;
        }
        else if (code == 0x14c) {
            if (rotation == 1) spriteIndex = 0x87;
            else if (rotation == 3) spriteIndex = 0x87;
        }

        else if (code == 0x82) {
            if (rotation == 0) spriteIndex = 0x14d;
            else if (rotation == 2) spriteIndex = 0x14d;
        }
        else if (code == 0x14d) {
            if (rotation == 1) spriteIndex = 0x82;
            else if (rotation == 3) spriteIndex = 0x82;
        }

        else if (code == 0x85) {
            if (rotation == 0) spriteIndex = 0x14e;
            else if (rotation == 2) spriteIndex = 0x14e;
        }
        else if (code == 0x14e) {
            if (rotation == 1) spriteIndex = 0x85;
            else if (rotation == 3) spriteIndex = 0x85;
        }

        else if (code == 0x86) {
            if (rotation == 0) spriteIndex = 0x14f;
            else if (rotation == 2) spriteIndex = 0x14f;
        }
        else if (code == 0x14f) {
            if (rotation == 1) spriteIndex = 0x86;
            else if (rotation == 3) spriteIndex = 0x86;
        }

        else if (code == 0x7e) {
            if (rotation == 0) spriteIndex = 0x150;
            else if (rotation == 2) spriteIndex = 0x150;
        }
        else if (code == 0x150) {
            if (rotation == 1) spriteIndex = 0x7e;
            else if (rotation == 3) spriteIndex = 0x7e;
        }

        else if (code == 0x83) {
            if (rotation == 0) spriteIndex = 0x163;
            else if (rotation == 2) spriteIndex = 0x163;
        }
        else if (code == 0x163) {
            if (rotation == 1) spriteIndex = 0x83;
            else if (rotation == 3) spriteIndex = 0x83;
        }

        else if (code == 0xc9) {
            // These three pairs swap whatever the rotation, so applying the map twice returns the
            // code.
            spriteIndex = 0x160;
        }
        else if (code == 0x160) {
            spriteIndex = 0xc9;
        }

        else if (code == 0xca) {
            spriteIndex = 0x161;
        }
        else if (code == 0x161) {
            spriteIndex = 0xca;
        }

        else if (code == 0xcd) {
            spriteIndex = 0x162;
        }
        else if (code == 0x162) {
            spriteIndex = 0xcd;
        }

        else if (code == 0x102) {
            // Groups of four cycle one way: 0x102 to 0x151 to 0x152 to 0x153 and back to 0x102.
            // Four applications return the starting code, and no single step goes backwards.
            spriteIndex = 0x151;
        }
        else if (code == 0x151) {
            spriteIndex = 0x152;
        }
        else if (code == 0x152) {
            spriteIndex = 0x153;
        }
        else if (code == 0x153) {
            spriteIndex = 0x102;
        }

        else if (code == 0x103) {
            spriteIndex = 0x154;
        }
        else if (code == 0x154) {
            spriteIndex = 0x155;
        }
        else if (code == 0x155) {
            spriteIndex = 0x156;
        }
        else if (code == 0x156) {
            spriteIndex = 0x103;
        }

        else if (code == 0x104) {
            spriteIndex = 0x157;
        }
        else if (code == 0x157) {
            spriteIndex = 0x158;
        }
        else if (code == 0x158) {
            spriteIndex = 0x159;
        }
        else if (code == 0x159) {
            spriteIndex = 0x104;
        }

        else if (code == 0x105) {
            spriteIndex = 0x15a;
        }
        else if (code == 0x15a) {
            spriteIndex = 0x15b;
        }
        else if (code == 0x15b) {
            spriteIndex = 0x15c;
        }
        else if (code == 0x15c) {
            spriteIndex = 0x105;
        }

        else if (code == 0x106) {
            spriteIndex = 0x15d;
        }
        else if (code == 0x15d) {
            spriteIndex = 0x15e;
        }
        else if (code == 0x15e) {
            spriteIndex = 0x15f;
        }
        else if (code == 0x15f) {
            spriteIndex = 0x106;
        }

        else if (code == 0x107) {
            spriteIndex = 0x164;
        }
        else if (code == 0x164) {
            spriteIndex = 0x165;
        }
        else if (code == 0x165) {
            spriteIndex = 0x166;
        }
        else if (code == 0x166) {
            spriteIndex = 0x107;
        }

        return spriteIndex;
    }

    /**
     * Keep in step with mirrorCode. A rotation-dependent code has an index on exactly the
     * rotations where mirrorCode maps it, and that index is (rotation + 1) % 4, so rotation 3
     * gives 0. Codes mirrored regardless of rotation, and every member of the four-code cycles,
     * always give 0.
     */
    private int codeIndex(int code) {
        // Index for a code at the current rotation, or -1 if there is none
        int index = -1;
        if (code == 0x78) {
            if (rotation == 0) index = 1;
            else if (rotation == 2) index = 3;
        }
        else if (code == 0x141) {
            if (rotation == 1) index = 2;
            else if (rotation == 3) index = 0;
        }

        else if (code == 0x88) {
            if (rotation == 0) index = 1;
            else if (rotation == 2) index = 3;
        }
        else if (code == 0x142) {
            if (rotation == 1) index = 2;
            else if (rotation == 3) index = 0;
        }

        else if (code == 0x7a) {
            if (rotation == 0) index = 1;
            else if (rotation == 2) index = 3;
        }
        else if (code == 0x143) {
            if (rotation == 1) index = 2;
            else if (rotation == 3) index = 0;
        }

        else if (code == 0x79) {
            if (rotation == 0) index = 1;
            else if (rotation == 2) index = 3;
        }
        else if (code == 0x144) {
            if (rotation == 1) index = 2;
            else if (rotation == 3) index = 0;
        }

        else if (code == 0x7c) {
            if (rotation == 0) index = 1;
            else if (rotation == 2) index = 3;
        }
        else if (code == 0x145) {
            if (rotation == 1) index = 2;
            else if (rotation == 3) index = 0;
        }

        else if (code == 0x7d) {
            if (rotation == 0) index = 1;
            else if (rotation == 2) index = 3;
        }
        else if (code == 0x146) {
            if (rotation == 1) index = 2;
            else if (rotation == 3) index = 0;
        }

        else if (code == 0x84) {
            if (rotation == 0) index = 1;
            else if (rotation == 2) index = 3;
        }
        else if (code == 0x147) {
            if (rotation == 1) index = 2;
            else if (rotation == 3) index = 0;
        }

        else if (code == 0x7f) {
            if (rotation == 0) index = 1;
            else if (rotation == 2) index = 3;
        }
        else if (code == 0x148) {
            if (rotation == 1) index = 2;
            else if (rotation == 3) index = 0;
        }

        else if (code == 0x80) {
            if (rotation == 0) index = 1;
            else if (rotation == 2) index = 3;
        }
        else if (code == 0x149) {
            if (rotation == 1) index = 2;
            else if (rotation == 3) index = 0;
        }

        else if (code == 0x81) {
            if (rotation == 0) index = 1;
            else if (rotation == 2) index = 3;
        }
        else if (code == 0x14a) {
            if (rotation == 1) index = 2;
            else if (rotation == 3) index = 0;
        }

        else if (code == 0x7b) {
            if (rotation == 0) index = 1;
            else if (rotation == 2) index = 3;
        }
        else if (code == 0x14b) {
            if (rotation == 1) index = 2;
            else if (rotation == 3) index = 0;
        }

        else if (code == 0x87) {
            if (rotation == 0) index = 1;
            else if (rotation == 2) index = 3;
        }
        else if (code == 0x14c) {
            if (rotation == 1) index = 2;
            else if (rotation == 3) index = 0;
        }

        else if (code == 0x82) {
            if (rotation == 0) index = 1;
            else if (rotation == 2) index = 3;
        }
        else if (code == 0x14d) {
            if (rotation == 1) index = 2;
            else if (rotation == 3) index = 0;
        }

        else if (code == 0x85) {
            if (rotation == 0) index = 1;
            else if (rotation == 2) index = 3;
        }
        else if (code == 0x14e) {
            if (rotation == 1) index = 2;
            else if (rotation == 3) index = 0;
        }

        else if (code == 0x86) {
            if (rotation == 0) index = 1;
            else if (rotation == 2) index = 3;
        }
        else if (code == 0x14f) {
            if (rotation == 1) index = 2;
            else if (rotation == 3) index = 0;
        }

        else if (code == 0x7e) {
            if (rotation == 0) index = 1;
            else if (rotation == 2) index = 3;
        }
        else if (code == 0x150) {
            if (rotation == 1) index = 2;
            else if (rotation == 3) index = 0;
        }

        else if (code == 0x83) {
            if (rotation == 0) index = 1;
            else if (rotation == 2) index = 3;
        }
        else if (code == 0x163) {
            if (rotation == 1) index = 2;
            else if (rotation == 3) index = 0;
        }

        else if (code == 0xc9) {
            index = 0;
        }
        else if (code == 0x160) {
            index = 0;
        }

        else if (code == 0xca) {
            index = 0;
        }
        else if (code == 0x161) {
            index = 0;
        }

        else if (code == 0xcd) {
            index = 0;
        }
        else if (code == 0x162) {
            index = 0;
        }

        else if (code == 0x102) {
            index = 0;
        }
        else if (code == 0x151) {
            index = 0;
        }
        else if (code == 0x152) {
            index = 0;
        }
        else if (code == 0x153) {
            index = 0;
        }

        else if (code == 0x103) {
            index = 0;
        }
        else if (code == 0x154) {
            index = 0;
        }
        else if (code == 0x155) {
            index = 0;
        }
        else if (code == 0x156) {
            index = 0;
        }

        else if (code == 0x104) {
            index = 0;
        }
        else if (code == 0x157) {
            index = 0;
        }
        else if (code == 0x158) {
            index = 0;
        }
        else if (code == 0x159) {
            index = 0;
        }

        else if (code == 0x105) {
            index = 0;
        }
        else if (code == 0x15a) {
            index = 0;
        }
        else if (code == 0x15b) {
            index = 0;
        }
        else if (code == 0x15c) {
            index = 0;
        }

        else if (code == 0x106) {
            index = 0;
        }
        else if (code == 0x15d) {
            index = 0;
        }
        else if (code == 0x15e) {
            index = 0;
        }
        else if (code == 0x15f) {
            index = 0;
        }

        else if (code == 0x107) {
            index = 0;
        }
        else if (code == 0x164) {
            index = 0;
        }
        else if (code == 0x165) {
            index = 0;
        }
        else if (code == 0x166) {
            index = 0;
        }

        return index;
    }

};
