package app.unit;

import engine.Game;
import java.util.Vector;

import ralrarex.android.util.BitUtils;
import ralrarex.android.util.ObjectList;
import model.Unit;

public final class Unit2 extends Unit3 {
    /**
     * freeSprites and freeBlocks are scratch lists shared by all units for step 2: tile nodes from
     * the path search, then the route points.
     */
    private static Game game;
    private static Vector freeSprites = new Vector<>();
    private static Vector freeBlocks = new Vector<>();
    public Area owner;
    public int side;
    public int level;
    public float posX;
    public int rank;
    public float posY;
    public int walkState;
    public float offsetZ;
    public int frame;
    public Spot currentAction;
    public Spot target;
    public Unit2 partner;
    public boolean hidden;
    public int timer;
    public int count;
    public int priority;
    public int statusId;
    public int emoteTime;
    public int emoteDuration;
    public int facilityId;
    public int mode;
    public int tileCol;
    public int tileRow;
    public int direction;
    public int queueIndex;
    private int cooldown = 0;
    public int actionId;
    public int group;
    private int[] lastPosition;
    private int animationId;
    public int emoteId;
    private int batchIndex;
    public int facing;
    /**
     * Each element is an int[] command; element 0 is the step code and the rest are its arguments.
     */
    public ObjectList animQueue;
    public Unit2 leader;
    public int score;
    public int bonus;
    public int bonusTimer;
    public int patience;
    public int flags2;

    // Runs the queued commands until one of them has to wait for later frames.
    private void runCommands() {
        // Each pass handles only the head command. A step that finishes removes it and continues,
        // so the next command runs in the same call. A step that has to wait, or that ends without
        // continue (steps 4, 5, 11), reaches the return below, and the rest of the queue waits for
        // a later call.
        while (animQueue.size > 0) {
            batchIndex = 1;
            int[] cur;
            if (animQueue.size == 0)
                cur = null;
            else
                cur = (int[])animQueue.elements[0];
            int step = cur[0];
            try {
                // Step 2 plans a walk over the tile grid. (cur[1], cur[2]) is the final point and
                // (cur[5], cur[6]) the goal tile column and row. The route is issued as moves and
                // this command is removed.
                if (step == 2) {
                    int targetX = cur[1];
                    int targetY = cur[2];
                    int moveMode = cur[3];
                    int rotType = cur[5];
                    int rotParam = cur[6];
                    GameBoard board = game.board;
                    int[] sourcePos = game.toTile((int)this.posX,(int)this.posY);
                    // The unit may stand off the board, so its start tile is clamped: (-1,5) on a
                    // board 40 wide becomes (0,5).
                    int sourceX = Game.clamp(sourcePos[0], 0, board.getWidth() - 1);
                    int sourceY = Game.clamp(sourcePos[1], 0, board.getHeight() - 1);
                    game.board.highlight = BitUtils.testBits(flags2, 8);
                    MapTile targetTile = game.board.grid[rotParam][rotType];
                    int minX, minY, maxX, maxY;
                    // The search box is the owner area's bounds when the goal tile's overlay is
                    // that area. Otherwise it spans the start and goal tiles, widened by 16 tiles
                    // each way and clipped to the board. Example: start (3,10) and goal (20,4) on
                    // a 30x30 board give columns 0..29 and rows 0..26.
                    if (targetTile.overlay != null && targetTile.overlay == this.owner)
                    {
                        minX = this.owner.minX;
                        minY = this.owner.minY;
                        maxX = this.owner.maxX;
                        maxY = this.owner.maxY;
                    }
                    else
                    {
                        if (sourceX < rotType)
                        {
                            minX = sourceX;
                            maxX = rotType;
                        }
                        else
                        {
                            minX = rotType;
                            maxX = sourceX;
                        }
                        if (sourceY < rotParam)
                        {
                            minY = sourceY;
                            maxY = rotParam;
                        }
                        else
                        {
                            minY = rotParam;
                            maxY = sourceY;
                        }
                        minX -= 16;
                        minY -= 16;
                        maxX += 16;
                        maxY += 16;
                        if (minX < 0)
                            minX = 0;
                        if (minY < 0)
                            minY = 0;
                        if (maxX >= game.board.getWidth())
                            maxX = game.board.getWidth() - 1;
                        if (maxY >= game.board.getHeight())
                            maxY = game.board.getHeight() - 1;
                    }
                    // paths[row][col] holds one node per tile. [0] is the cost, Integer.MAX_VALUE
                    // when the tile was not reached. [2] and [3] are the tile column and row. [4]
                    // and [5] are the previous tile's column and row, and [5] is -1 where there is
                    // no predecessor.
                    int paths[][][] = game.board.computePathCosts(sourceX, sourceY,
                            rotType, rotParam,
                            minX, minY, maxX, maxY,
                            0);
                    int[] data = paths[rotParam][rotType];
                    // An unreached goal sends the route to the nearest reachable tile. The goal
                    // node is then appended after the walk-back, so the last leg still heads for
                    // the goal.
                    boolean partialPATH = data[0] == Integer.MAX_VALUE;
                    if (partialPATH)
                    {
                        data = Game.nearestReachable(paths, rotType, rotParam);
                    }
                    freeSprites.removeAllElements();
                    // Walks back along the predecessor links and inserts each node at the front,
                    // so freeSprites runs from start to goal. The walk stops at a node with no
                    // predecessor or at the start tile. A null from nearestReachable leaves the
                    // list empty.
                    while (data != null)
                    {
                        freeSprites.insertElementAt(data, 0);
                        if (data[5] == -1 ||
                                (data[3] == sourceY && data[2] == sourceX))
                            break;
                        data = paths[data[5]][data[4]];
                    }
                    if (partialPATH)
                    {
                        freeSprites.addElement(paths[rotParam][rotType]);
                    }
                    freeBlocks.removeAllElements();
                    game.cornerAt((int)this.posX,(int)this.posY);
                    // terrain is the corner index passed to cornerPoint. Values 0 to 3 are used
                    // below, and it is carried from one tile pair to the next.
                    int terrain = game.cornerAt((int)this.posX,(int)this.posY);
                    int[] node = null;
                    int[] bPos = new int[2];
                    // Points are copied into new two-element arrays because the smoothing pass
                    // below writes into them in place.
                    System.arraycopy(game.cornerPoint(sourceX, sourceY, terrain), 0, bPos, 0, 2);
                    freeBlocks.addElement(bPos);
                    // turn the tile path into corner points to walk through
                    for (int b = 0; b < freeSprites.size()-1; b++)
                    {
                        if (node == null)
                            node = (int[])freeSprites.elementAt(b);
                        MapTile tile1 = game.board.grid[node[3]][node[2]];
                        MapTile tile2;
                        if (b+1 < freeSprites.size())
                        {
                            node = (int[])freeSprites.elementAt(b+1);
                            tile2 = game.board.grid[node[3]][node[2]];
                        }
                        else
                        {
                            node = null;
                            tile2 = null;
                        }
                        if (tile2 != null && b+1 < freeSprites.size())
                        {
                            // dir is 1 for the next column, 3 for the previous column, 2 for the
                            // next row and 0 for the previous row; any other step leaves 0.
                            int dir = 0;
                            if (tile1.col+1 == tile2.col)
                                dir = 1;
                            else if (tile1.col-1 == tile2.col)
                                dir = 3;
                            else if (tile1.row+1 == tile2.row)
                                dir = 2;
                            else if (tile1.row-1 == tile2.row)
                                dir = 0;

                            int col = tile2.getCenterValue();
                            Unit terrain0 = tile2.getCenterType();
                            // Centre objects with cost 3, 4, 12 or 13 count as no object, so the
                            // route does not bend around them.
                            if (terrain0 != null)
                            {
                                if (terrain0.cost == 3 || terrain0.cost == 4)
                                    terrain0 = null;
                                else if (terrain0.cost == 12 || terrain0.cost == 13)
                                    terrain0 = null;
                            }
                            if (terrain0 != null)
                            {
                                if (terrain0.getHeight() >= 2 && tile2.centerSlot.index != -1)
                                {
                                    if (tile2.row != tile2.centerSlot.turn)
                                    {
                                        col = 0;
                                    }
                                }

                                // With an object on tile2, the centre value col chooses which side
                                // of it the path follows, adding tile1 corners as needed. Example:
                                // moving right with col 0 from corner 0 adds tile1's corners 1 and
                                // 2 and ends on corner 3 of tile2.
                                if (dir == 1)
                                {
                                    if (col == 0)
                                    {
                                        if (terrain == 0)
                                        {
                                            int[] b1 = game.cornerPoint(tile1.col, tile1.row, 1);
                                            int[] b2 = new int[2];
                                            System.arraycopy(b1, 0, b2, 0, 2);
                                            freeBlocks.addElement(b2);
                                            terrain = 1;
                                        }
                                        if (terrain == 1 || terrain == 3)
                                        {
                                            int[] b1 = game.cornerPoint(tile1.col, tile1.row, 2);
                                            int[] b2 = new int[2];
                                            System.arraycopy(b1, 0, b2, 0, 2);
                                            freeBlocks.addElement(b2);
                                        }
                                        terrain = 3;
                                    }
                                    else
                                    {
                                        if (terrain == 3)
                                        {
                                            int[] b1 = game.cornerPoint(tile1.col, tile1.row, 0);
                                            int[] b2 = new int[2];
                                            System.arraycopy(b1, 0, b2, 0, 2);
                                            freeBlocks.addElement(b2);
                                            terrain = 0;
                                        }
                                        if (terrain == 0 || terrain == 2)
                                        {
                                            int[] b1 = game.cornerPoint(tile1.col, tile1.row, 1);
                                            int[] b2 = new int[2];
                                            System.arraycopy(b1, 0, b2, 0, 2);
                                            freeBlocks.addElement(b2);
                                        }
                                        terrain = 0;
                                    }
                                }
                                else if (dir != 3)
                                {
                                    if (dir == 2)
                                    {
                                        if (col == 0)
                                        {
                                            if (terrain == 0)
                                            {
                                                int[] b1 = game.cornerPoint(tile1.col, tile1.row, 1);
                                                int[] b2 = new int[2];
                                                System.arraycopy(b1, 0, b2, 0, 2);
                                                freeBlocks.addElement(b2);
                                            }
                                            else if (terrain == 3)
                                            {
                                                int[] b1 = game.cornerPoint(tile1.col, tile1.row, 2);
                                                int[] b2 = new int[2];
                                                System.arraycopy(b1, 0, b2, 0, 2);
                                                freeBlocks.addElement(b2);
                                            }
                                            terrain = 1;
                                        }
                                        else
                                        {
                                            terrain = 1;
                                        }
                                    }
                                    else if (dir == 0)
                                    {
                                        if (col == 2)
                                        {
                                            if (terrain == 0)
                                            {
                                                int[] b1 = game.cornerPoint(tile1.col, tile1.row, 1);
                                                int[] b2 = new int[2];
                                                System.arraycopy(b1, 0, b2, 0, 2);
                                                freeBlocks.addElement(b2);
                                            }
                                            else if (terrain == 3)
                                            {
                                                int[] b1 = game.cornerPoint(tile1.col, tile1.row, 2);
                                                int[] b2 = new int[2];
                                                System.arraycopy(b1, 0, b2, 0, 2);
                                                freeBlocks.addElement(b2);
                                            }
                                            terrain = 2;
                                        }
                                        else
                                        {
                                            terrain = 2;
                                        }
                                    }
                                }
                                else if (col == 0)
                                {
                                    if (terrain == 1)
                                        terrain = 2;
                                    else if (terrain == 0)
                                        terrain = 3;
                                    else if (terrain == 2)
                                        terrain = 2;
                                    else
                                        terrain = 2;
                                }
                                else if (terrain != 2 && terrain == 3)
                                {
                                    terrain = 0;
                                }
                                else
                                {
                                    terrain = 1;
                                }
                            }
                            else
                            {
                                Unit tileCenterType1 = tile1.getCenterType();
                                if (tileCenterType1 != null)
                                {
                                    if (tileCenterType1.cost == 3 || tileCenterType1.cost == 4)
                                        tileCenterType1 = null;
                                    else if (tileCenterType1.cost == 12 || tileCenterType1.cost == 13)
                                        tileCenterType1 = null;
                                }

                                if (dir == 1)
                                {
                                    if (tileCenterType1 == null)
                                    {
                                        if (terrain == 3)
                                        {
                                            terrain = 0;
                                        }
                                        else if (terrain == 2)
                                        {
                                            terrain = 1;
                                        }
                                    }
                                    if (terrain != 0 && terrain != 1)
                                    {
                                        terrain = 3;
                                    }
                                    else
                                    {
                                        terrain = 0;
                                    }
                                }
                                else if (dir == 3)
                                {
                                    if (tileCenterType1 == null)
                                    {
                                        if (terrain == 3)
                                        {
                                            terrain = 0;
                                        }
                                        else if (terrain == 2)
                                        {
                                            terrain = 1;
                                        }
                                    }
                                    if (terrain != 0 && terrain != 1)
                                    {
                                        terrain = 2;
                                    }
                                    else
                                    {
                                        terrain = 1;
                                    }
                                }
                                else if (dir == 0)
                                {
                                    if (tileCenterType1 != null && tile1.getCenterValue() == 0)
                                    {
                                        int[] b1 = game.cornerPoint(tile1.col, tile1.row, 1);
                                        int[] b2 = new int[2];
                                        System.arraycopy(b1, 0, b2, 0, 2);
                                        freeBlocks.addElement(b2);
                                        terrain = 2;
                                    }
                                    else if (terrain != 0 && terrain != 3)
                                    {
                                        terrain = 2;
                                    }
                                    else
                                    {
                                        terrain = 3;
                                    }
                                }
                                else if (dir == 2)
                                {
                                    // && binds tighter than ||, so on the first tile pair (b == 0)
                                    // a move with dir 2 always adds tile1's corner 2, whatever
                                    // tile1 holds.
                                    if (tileCenterType1 != null && tile1.getCenterValue() == 2 || b == 0)
                                    {
                                        int[] b1 = game.cornerPoint(tile1.col, tile1.row, 2);
                                        int[] b2 = new int[2];
                                        System.arraycopy(b1, 0, b2, 0, 2);
                                        freeBlocks.addElement(b2);
                                        terrain = 1;
                                    }
                                    else if (terrain == 0 || terrain == 3)
                                    {
                                        terrain = 0;
                                    }
                                    else
                                    {
                                        terrain = 1;
                                    }
                                }
                            }
                            // A null corner adds no point for tile2.
                            int[] b1 = game.cornerPoint(tile2.col, tile2.row, terrain);
                            if (b1 != null)
                            {
                                int[] b2 = new int[2];
                                System.arraycopy(b1, 0, b2, 0, 2);
                                freeBlocks.addElement(b2);
                            }
                        }
                    }
                    // The final point goes last, in the same coordinates as posX and posY.
                    int[] bP = {targetX,targetY};
                    freeBlocks.addElement(bP);
                    // move each middle point onto the midpoint candidate that lies in its tile
                    for (int i = 0; i < freeBlocks.size()-2; i+=2)
                    {
                        int[] a = (int[])freeBlocks.elementAt(i+0);
                        int[] b = (int[])freeBlocks.elementAt(i+1);
                        int[] c = (int[])freeBlocks.elementAt(i+2);
                        int[][] mid = game.midpoints(a[0],a[1], c[0], c[1]);
                        int[] t = game.toTile(b[0], b[1]);
                        int[] t1 = game.toTile(mid[0][0], mid[0][1]);
                        if (t[0] == t1[0] && t[1] == t1[1])
                        {
                            b[0] = mid[0][0];
                            b[1] = mid[0][1];
                        }
                        else
                        {
                            b[0] = mid[1][0];
                            b[1] = mid[1][1];
                        }
                    }
                    // Removes repeated points; i-- rechecks the same index, so a run of equal
                    // points collapses to one.
                    for (int i = 0; i < freeBlocks.size()-1; i++)
                    {
                        int[] a = (int[])freeBlocks.elementAt(i+0);
                        int[] b = (int[])freeBlocks.elementAt(i+1);
                        if (a[0] == b[0] && a[1] == b[1])
                        {
                            freeBlocks.removeElementAt(i);
                            i--;
                        }
                    }
                    // drop points that continue a straight line
                    int[] a = null;
                    int[] b = null;
                    for (int i = 0; i < freeBlocks.size(); i++)
                    {
                        int[] c = (int[])freeBlocks.elementAt(i);
                        if (a == null)
                            a = c;
                        else
                        {
                            if (b != null)
                            {
                                if (b[0]-a[0] == c[0]-b[0] && b[1]-a[1] == c[1]-b[1])
                                {
                                    freeBlocks.removeElementAt(i-1);
                                    i--;
                                }
                                else
                                    a = b;
                            }
                            b = c;
                        }
                    }
                    // Drops a point within squared distance 2 of the one before it, covering one
                    // step straight or diagonal; for example (10,10) then (11,11) gives 2. i--
                    // keeps comparing against the same point.
                    for (int i = 0; i < freeBlocks.size()-1; i++)
                    {
                        int[] a1 = (int[])freeBlocks.elementAt(i+0);
                        int[] b1 = (int[])freeBlocks.elementAt(i+1);
                        int dist = (b1[0]-a1[0])*(b1[0]-a1[0])+(b1[1]-a1[1])*(b1[1]-a1[1]);
                        if (dist <= 2)
                        {
                            freeBlocks.removeElementAt(i+1);
                            i--;
                        }
                    }
                    float oldX = this.posX;
                    float oldY = this.posY;

                    // drop the first point if the unit already stands on it
                    if (freeBlocks.size() > 0)
                    {
                        int[] a1 = (int[])freeBlocks.firstElement();
                        if (a1[0] == (int)this.posX &&
                                a1[1] == (int)this.posY)
                            freeBlocks.removeElementAt(0);
                    }
                    int lastX = (int)this.posX;
                    int lastY = (int)this.posY;
                    for (int i = 0; i < freeBlocks.size(); i++)
                    {
                        int[] a1 = (int[])freeBlocks.elementAt(i);
                        int dx = a1[0] - lastX;
                        int dy = a1[1] - lastY;
                        int absDx = Math.abs(dx);
                        int absDy = Math.abs(dy);
                        // A leg whose slope is near 2:1 (|dx|/2 within 3 of |dy|) is issued as one
                        // straight move. Any other leg becomes a step-1 command that splits it at
                        // a bend point. Example: dx 20, dy 9 gives |10-9| = 1, so the move is
                        // straight; dx 20, dy 0 gives 10, so it becomes a step 1.
                        if (Math.abs(absDx/2 - absDy) <= 3)
                            this.orderMoveTo(a1[0], a1[1], moveMode);
                        else
                            this.sendCommand(new int[]{1, a1[0], a1[1], moveMode, -1});
                        lastX = a1[0];
                        lastY = a1[1];
                    }

                    // Both lists are static and shared by every Unit2, so they are emptied once
                    // the plan has been issued.
                    freeSprites.removeAllElements();
                    freeBlocks.removeAllElements();
                    int[] lastPosition = this.lastPosition;
                    animQueue.removeAt(0);
                    continue;
                }
                // Step 0 moves toward (cur[1], cur[2]) at speed cur[3] and stays at the head until
                // stepTowards reports arrival.
                if (step == 0) {
                    int destX = cur[1];
                    int destY = cur[2];
                    float speed = cur[3];
                    if (stepTowards(destX, destY, speed)) {
                        animQueue.removeAt(0);
                        continue;
                    }
                } else if (step == 1) {
                    // cur[4] is 1 for the horizontal leg first, -1 to choose from facing
                    // (horizontal when facing 1 or 3), and anything else for vertical first. Legs
                    // of zero length are not issued.
                    boolean horizontalFirst = cur[4] == 1;
                    if (cur[4] == -1) {
                        horizontalFirst = facing == 3 || facing == 1;
                    }
                    int fromX = (int) this.posX;
                    int fromY = (int) this.posY;
                    int toX = cur[1];
                    int toY = cur[2];
                    int moveMode = cur[3];
                    int[] bend = game.bendPoint(fromX, fromY, toX, toY, horizontalFirst);
                    if (bend[0] != fromX || bend[1] != fromY) {
                        orderMoveTo(bend[0], bend[1], moveMode);
                    }
                    if (bend[0] != toX || bend[1] != toY) {
                        orderMoveTo(toX, toY, moveMode);
                    }
                    animQueue.removeAt(0);
                    continue;
                } else if (step == 4) {
                    // The size check keeps removeAt off an empty queue. With no continue, commands
                    // after this one wait for the next call.
                    handleEvent(cur[1]);
                    if (animQueue.size > 0) {
                        animQueue.removeAt(0);
                    }
                } else if (step == 5) {
                    if (owner != null) {
                        owner.release(this);
                    }
                    animQueue.removeAt(0);
                } else if (step == 6) {
                    // Step 6 waits while counting down cur[1] inside the queued array, and cur[2]
                    // == 1 holds frame at 0. With cur[1] = 3 the third call removes it and goes on
                    // to the next command.
                    if (cur[2] == 1) {
                        frame = 0;
                    }
                    cur[1]--;
                    if (cur[1] <= 0) {
                        animQueue.removeAt(0);
                        continue;
                    }
                } else if (step == 3) {
                    facing = cur[1];
                    animQueue.removeAt(0);
                    continue;
                } else if (step == 7) {
                    this.animationId = cur[1];
                    cur[2] = frame = cur[2] + 1;
                    cur[3]--;
                    if (cur[3] <= 0) {
                        animQueue.removeAt(0);
                        continue;
                    }
                } else if (step == 8) {
                    emoteId = cur[1];
                    emoteDuration = cur[2];
                    emoteTime = 0;
                    animQueue.removeAt(0);
                    continue;
                } else if (step == 10) {
                    animQueue.removeAt(0);
                    continue;
                } else if (step == 9) {
                    animQueue.removeAt(0);
                    continue;
                } else if (step == 11) {
                    MapTile tile = game.board.grid[this.tileRow][this.tileCol];
                    MapTile sideTile = game.neighborTile(this.tileCol, this.tileRow, side);
                    Game.sideOf(side);
                    // With no neighbouring tile the && chain is false, so the unit stays queued
                    // instead of being cancelled.
                    if (facilityId != tile.getFacilityId() && facilityId != tile.getOverlayFacilityId() && sideTile != null
                            && facilityId != sideTile.getSideFacilityId() && sideTile != null
                            && facilityId != sideTile.getOtherSideFacilityId()) {
                        cancelAction();
                    } else {
                        // -1 means not yet in line. Modes 8 and 9 take position 0; other modes
                        // take the position from queuePosition plus one.
                        if (this.queueIndex == -1) {
                            if (mode == 8) {
                                this.queueIndex = 0;
                            } else if (mode == 9) {
                                this.queueIndex = 0;
                            } else {
                                this.queueIndex = game.queuePosition(this.tileCol, this.tileRow, this, facilityId, side) + 1;
                            }
                        }
                        // a partner waiting at the spot takes this unit's place in the queue
                        if (facilityId != -1 && game.facilities[facilityId].placeKind == 2 && this.queueIndex == 1
                                && game.board.grid[this.tileRow][this.tileCol].centerSlot != null
                                && game.board.grid[this.tileRow][this.tileCol].centerSlot.index == -1) {
                            Spot spot = game.board.grid[this.tileRow][this.tileCol].getSpot();
                            if (spot != null && spot.linked.size > 0) {
                                // On the way in, the unit steps back one tile along the facility
                                // axis (a column when axis is 2, otherwise a row) before starting
                                // action 9 with the partner.
                                Unit2 other = (Unit2) spot.linked.elements[0];
                                if (other.statusId == 7) {
                                    if (game.facilities[facilityId].axis == 2) {
                                        this.tileCol--;
                                    } else {
                                        this.tileRow--;
                                    }
                                    other.handleEvent(23);
                                    this.partner = other;
                                    other.partner = this;
                                    other.timer = 0;
                                    resetAnimation();
                                    startAction(9, facilityId, this.tileCol, this.tileRow);
                                    return;
                                }
                            }
                        }
                        int destX;
                        int destY;
                        // Position 0 walks to the command's own point. Later positions use
                        // queuePoint, with the direction reversed for facility cost 23 or 17 (1
                        // becomes 3).
                        if (this.queueIndex == 0) {
                            destX = cur[1];
                            destY = cur[2];
                        } else {
                            int dir = this.direction;
                            int kind = -1;
                            if (facilityId != -1) {
                                kind = game.facilities[facilityId].cost;
                            }
                            if (kind == 23 || kind == 17) {
                                dir = (this.direction + 2) % 4;
                            }
                            int[] point = game.queuePoint(this.tileCol, this.tileRow, dir, this.queueIndex, this, facilityId);
                            destX = point[0];
                            destY = point[1];
                        }
                        // Until the queue point is reached, the command stays at the head and the
                        // method returns.
                        if (stepTowards(destX, destY, 0.0F)) {
                            if (facilityId == 83 && this.queueIndex == 1 && game.board.grid[this.tileRow][this.tileCol].centerSlot != null
                                    && game.board.grid[this.tileRow][this.tileCol].centerSlot.index == -1) {
                                Spot spot = game.board.grid[this.tileRow][this.tileCol].getSpot();
                                if (spot != null && spot.linked.size > 0) {
                                    Unit2 other = (Unit2) spot.linked.elements[0];
                                    if (other.statusId == 7) {
                                        this.partner = other;
                                        this.partner.partner = this;
                                        this.partner.timer = 0;
                                        timer = 0;
                                        resetAnimation();
                                        // Indexed by spot direction 0..3. (direction + 2 + 4) % 4
                                        // turns the partner to face opposite to this unit; for
                                        // example direction 1 gives 3.
                                        int[][] offsets = {{4, -2}, {4, 2}, {-4, 2}, {-4, -2}};
                                        this.partner.setMotion(0);
                                        this.partner.orderMoveTo((int) (this.partner.posX + offsets[spot.getDirection()][0]),
                                                (int) (offsets[spot.getDirection()][1] + this.partner.posY), 0);
                                        this.partner.setFacing((spot.getDirection() + 2 + 4) % 4);
                                        this.partner.setMotion(24);
                                        this.partner.addDelay(30, true);
                                        this.partner.setIcon(Game.iconFor(Game.greetIcon));
                                        this.partner.addDelay(70, true);
                                        this.partner.setIcon(Game.iconFor(Game.replyIcon));
                                        this.partner.addDelay(20, true);
                                        setFacing(spot.getDirection());
                                        setMotion(24);
                                        setIcon(Game.iconFor(Game.greetIcon));
                                        addDelay(60, true);
                                        setIcon(Game.iconFor(Game.answerIcon));
                                        addDelay(60, true);
                                        return;
                                    }
                                }
                            }
                            frame = 0;
                            Unit facility;
                            if (facilityId >= 0) {
                                facility = game.facilities[facilityId];
                            } else {
                                facility = null;
                            }
                            if (mode != 3 && mode != 0 && mode != 1) {
                                if (mode != 1) {
                                    facing = this.direction;
                                    if (facility != null && (game.facilities[facilityId].cost == 18 || game.facilities[facilityId].cost == 23
                                            || game.facilities[facilityId].cost == 17)) {
                                        facing = (tile.getCenterValue() + 2) % 4;
                                    }
                                }
                            } else {
                                this.direction = (this.direction + 2) % 4;
                            }
                            if (mode == 8) {
                                waitTurn();
                                if (animQueue.size > 0) {
                                    animQueue.removeAt(0);
                                }
                                continue;
                            }
                            if (mode == 9) {
                                waitTurn();
                                if (animQueue.size > 0) {
                                    animQueue.removeAt(0);
                                }
                                continue;
                            }
                            if (facility != null && facility.cost == 10) {
                                waitTurn();
                                if (animQueue.size > 0) {
                                    animQueue.removeAt(0);
                                }
                                continue;
                            }
                            int length;
                            if (facility != null) {
                                length = facility.slots.length;
                            } else {
                                length = 1;
                            }
                            // Positions inside the slot count already stand at a slot and just
                            // wait their turn; only units beyond the slots look for one to move up
                            // to.
                            if (this.queueIndex < length) {
                                waitTurn();
                                if (animQueue.size > 0) {
                                    animQueue.removeAt(0);
                                }
                                continue;
                            }
                            Spot spot;
                            // Cost 20 uses the link on the neighbouring tile's front (side 0) or
                            // back. With no link the unit drops its targets and gets event 0.
                            if (facility != null && facility.cost == 20) {
                                MapTile linkTile = game.neighborTile(this.tileCol, this.tileRow, side);
                                if (Game.sideOf(side) == 0) {
                                    if (linkTile.frontLink == null) {
                                        clearTargets();
                                        resetAnimation();
                                        handleEvent(0);
                                        return;
                                    }
                                    spot = linkTile.frontLink.spot;
                                } else {
                                    if (linkTile.backLink == null) {
                                        clearTargets();
                                        resetAnimation();
                                        handleEvent(0);
                                        return;
                                    }
                                    spot = linkTile.backLink.spot;
                                }
                            } else if (facility != null && facility.hasFlag(Integer.MIN_VALUE)) {
                                spot = game.board.grid[this.tileRow][this.tileCol].getSubSpot();
                            } else {
                                spot = game.board.grid[this.tileRow][this.tileCol].getSpot();
                            }
                            // find the slot this unit may move up to, or -1 if it has to keep waiting
                            int slot;
                            // When queueIndex equals the slot count, the unit is first behind the
                            // slots and takes the lowest slot that no other unit on the same tile
                            // and facility holds, or -1 if all are held. Any other position moves
                            // up one place only if nobody holds queueIndex - 1. Example: 2 slots,
                            // queueIndex 2, slot 0 held and slot 1 empty gives slot 1.
                            findSlot: {
                                if (this.queueIndex == length) {
                                    for (slot = 0; slot < length; slot++) {
                                        int k = 0;
                                        boolean free;
                                        while (true) {
                                            if (k >= game.units.size()) {
                                                free = true;
                                                break;
                                            }
                                            Unit2 other = (Unit2) game.units.elementAt(k);
                                            if (other != this && other.tileCol != -1 && other.tileCol == this.tileCol && other.tileRow == this.tileRow
                                                    && other.facilityId == facilityId) {
                                                Spot otherSpot = null;
                                                if (facility != null && facility.cost == 20) {
                                                    MapTile otherTile = game.neighborTile(other.tileCol, other.tileRow, side);
                                                    int otherSide = Game.sideOf(side);
                                                    if (otherSide == 0 && otherTile.frontLink != null) {
                                                        otherSpot = otherTile.frontLink.spot;
                                                    } else if (otherSide == 3 && otherTile.backLink != null) {
                                                        otherSpot = otherTile.backLink.spot;
                                                    }
                                                } else {
                                                    otherSpot = facility != null && facility.hasFlag(Integer.MIN_VALUE)
                                                            ? game.board.grid[other.tileRow][other.tileCol].getSubSpot()
                                                            : game.board.grid[other.tileRow][other.tileCol].getSpot();
                                                }
                                                if ((spot == otherSpot || other.tileCol == this.tileCol && other.tileRow == this.tileRow)
                                                        && other.queueIndex == slot) {
                                                    free = false;
                                                    break;
                                                }
                                            }
                                            k++;
                                        }
                                        if (free) {
                                            break findSlot;
                                        }
                                    }
                                    slot = -1;
                                } else {
                                    slot = this.queueIndex - 1;
                                    for (int k = 0; k < game.units.size(); k++) {
                                        Unit2 other = (Unit2) game.units.elementAt(k);
                                        if (other != this && other.tileCol != -1 && other.tileCol == this.tileCol && other.tileRow == this.tileRow
                                                && other.facilityId == facilityId) {
                                            Spot otherSpot = null;
                                            if (facility != null && facility.cost == 20) {
                                                if (other.direction % 2 != this.direction % 2) {
                                                    continue;
                                                }
                                                MapTile otherTile = game.neighborTile(other.tileCol, other.tileRow, side);
                                                int otherSide = Game.sideOf(side);
                                                if (otherSide == 0 && otherTile.frontLink != null) {
                                                    otherSpot = otherTile.frontLink.spot;
                                                } else if (otherSide == 3 && otherTile.backLink != null) {
                                                    otherSpot = otherTile.backLink.spot;
                                                }
                                            } else {
                                                otherSpot = facility != null && facility.hasFlag(Integer.MIN_VALUE)
                                                        ? game.board.grid[other.tileRow][other.tileCol].getSubSpot()
                                                        : game.board.grid[other.tileRow][other.tileCol].getSpot();
                                            }
                                            if ((spot == otherSpot || other.tileCol == this.tileCol && other.tileRow == this.tileRow)
                                                    && other.queueIndex == this.queueIndex - 1) {
                                                slot = -1;
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                            // Slot 0 for a unit already at index 0 counts as no move.
                            if (slot == 0 && slot == this.queueIndex) {
                                slot = -1;
                            }
                            if (slot != -1) {
                                // When the unit moves up, every other unit sharing the spot or
                                // tile with a higher queue index also moves up one place. Mode 3
                                // skips this.
                                if (mode != 3) {
                                    for (int k = 0; k < game.units.size(); k++) {
                                        Unit2 other = (Unit2) game.units.elementAt(k);
                                        if (other != this && other.tileCol != -1) {
                                            Spot otherSpot = null;
                                            if (facility != null && facility.cost == 20) {
                                                if (other.direction % 2 != this.direction % 2) {
                                                    continue;
                                                }
                                                MapTile otherTile = game.neighborTile(other.tileCol, other.tileRow, side);
                                                int otherSide = Game.sideOf(side);
                                                if (otherSide == 0 && otherTile.frontLink != null) {
                                                    otherSpot = otherTile.frontLink.spot;
                                                } else if (otherSide == 3 && otherTile.backLink != null) {
                                                    otherSpot = otherTile.backLink.spot;
                                                }
                                            } else {
                                                otherSpot = facility != null && facility.hasFlag(Integer.MIN_VALUE)
                                                        ? game.board.grid[other.tileRow][other.tileCol].getSubSpot()
                                                        : game.board.grid[other.tileRow][other.tileCol].getSpot();
                                            }
                                            if ((spot == otherSpot || other.tileCol == this.tileCol && other.tileRow == this.tileRow)
                                                    && other.queueIndex > this.queueIndex) {
                                                other.queueIndex--;
                                            }
                                        }
                                    }
                                }
                                this.queueIndex = slot;
                            } else if (cur[3] != -1 && --cur[3] <= 0) {
                                cancelAction();
                            }
                        }
                    }
                } else if (step == 12) {
                    // Step 12 does not remove itself. With seekMode 0 and no current action it
                    // cancels instead of ending.
                    if (this.seekMode == 0) {
                        if (currentAction == null) {
                            cancelAction();
                            continue;
                        }
                        endAction(true);
                        continue;
                    }
                    endAction(true);
                    continue;
                } else if (step == 13) {
                    getInfo().add(cur[1]);
                    animQueue.removeAt(0);
                    continue;
                } else if (step == 14) {
                    // The message text is the company's first name and this unit's info name,
                    // separated by a tab.
                    game.showMessage(cur[1], game.company.names[0] + "\t" + getInfo().name, null);
                    animQueue.removeAt(0);
                    continue;
                } else if (step == 15) {
                    flags2 = cur[1];
                    animQueue.removeAt(0);
                    continue;
                } else if (step == 16) {
                    flags2 = BitUtils.setBits(flags2, cur[1]);
                    animQueue.removeAt(0);
                    continue;
                } else if (step == 17) {
                    flags2 = BitUtils.clearBits(flags2, cur[1]);
                    animQueue.removeAt(0);
                    continue;
                } else if (step == 18) {
                    animQueue.removeAt(0);
                    continue;
                } else if (step == 19) {
                    clearTargets();
                    animQueue.removeAt(0);
                    continue;
                } else if (step == 20) {
                    clearTargets();
                    handleEvent(0);
                    animQueue.removeAt(0);
                    continue;
                } else if (step == 21) {
                    animQueue.removeAt(0);
                    // A unit without an owner removes itself; otherwise the 512 bit that step 22
                    // sets is cleared.
                    if (owner == null) {
                        removeSelf();
                        continue;
                    }
                    flags2 = BitUtils.clearBits(flags2, 512);
                    continue;
                } else if (step == 28) {
                    animQueue.removeAt(0);
                    endAction(true);
                    continue;
                } else if (step == 22) {
                    // Detaches from the current action, marks the unit waiting and sets the 512
                    // bit that step 21 clears.
                    if (currentAction != null) {
                        currentAction.animating = false;
                        currentAction.frameCounter = 0;
                        currentAction.linked.remove(this);
                    }
                    currentAction = null;
                    animQueue.removeAt(0);
                    setWaiting(true);
                    flags2 |= 0x200;
                    continue;
                } else if (step == 23) {
                    animQueue.removeAt(0);
                    continue;
                } else if (step == 24) {
                    // The game receives the command without its step code: {24,5,7} passes {5,7}.
                    int[] args = new int[cur.length - 1];
                    System.arraycopy(cur, 1, args, 0, args.length);
                    game.runCommand(args);
                    animQueue.removeAt(0);
                    continue;
                } else if (step == 25) {
                    if (!isActive()) {
                        endAction(false);
                    }
                    if (animQueue.size > 0) {
                        animQueue.removeAt(0);
                    }
                    continue;
                } else if (step == 26) {
                    // Steps 26 and 27 add and remove one occupancy of kind cur[3] on tile column
                    // cur[1], row cur[2], so they have to run in pairs to keep the count balanced.
                    game.board.grid[cur[2]][cur[1]].addOccupancy(cur[3], 1);
                    animQueue.removeAt(0);
                    continue;
                } else if (step == 27) {
                    game.board.grid[cur[2]][cur[1]].addOccupancy(cur[3], -1);
                    animQueue.removeAt(0);
                    continue;
                } else if (step == 32) {
                    animQueue.removeAt(0);
                    continue;
                } else if (step == 33) {
                    if (target != null) {
                        target.linked.remove(this);
                    }
                    target = null;
                    animQueue.removeAt(0);
                    continue;
                } else if (step == 29) {
                    animQueue.removeAt(0);
                    // Runs only for modes 0, 1 and 3, with a tile and a target. If another unit on
                    // the same tile and facility has an equal or higher queue index, commands are
                    // dropped up to the next step 33, which then releases the target. With no 33
                    // the queue empties.
                    if (mode != 0 && mode != 1 && mode != 3 || this.tileCol == -1 || target == null) {
                        continue;
                    }
                    int k = 0;
                    boolean free;
                    while (true) {
                        if (k >= game.units.size()) {
                            free = true;
                            break;
                        }
                        Unit2 other = (Unit2) game.units.elementAt(k);
                        if (other != this && other.tileCol != -1 && other.tileCol == this.tileCol && other.tileRow == this.tileRow
                                && other.facilityId == facilityId && this.queueIndex <= other.queueIndex) {
                            free = false;
                            break;
                        }
                        k++;
                    }
                    if (!free) {
                        // skip the queued commands up to the next command 33
                        while (animQueue.size > 0 && ((int[]) animQueue.elements[0])[0] != 33) {
                            animQueue.removeAt(0);
                        }
                    }
                    continue;
                } else if (step == 30) {
                    animQueue.removeAt(0);
                    if (mode != 0 && mode != 1 && mode != 3 || this.tileCol == -1) {
                        continue;
                    }
                    MapTile tile = game.neighborTile(this.tileCol, this.tileRow, side);
                    int tileSide = Game.sideOf(side);
                    int[] info = null;
                    if (tile != null && tileSide == 0) {
                        info = tile.frontInfo;
                    } else if (tile != null && tileSide == 3) {
                        info = tile.backInfo;
                    }
                    // info comes from the neighbouring tile's front or back side. The skip stops
                    // early if the queue runs out.
                    if (info != null && info[4] == 1) {
                        // skip the queued commands up to and including the next command 26
                        int skipped;
                        do {
                            if (animQueue.size <= 0) {
                                break;
                            }
                            skipped = ((int[]) animQueue.elements[0])[0];
                            animQueue.removeAt(0);
                        } while (skipped != 26);
                    }
                    continue;
                }
            }
            catch (Exception ex)
            {
                // Any exception in a step detaches the unit from its action and target, clears
                // actionId, resets the animation and raises event 0. The loop then carries on with
                // whatever is left in the queue.
                if (currentAction != null)
                {
                    currentAction.animating = false;
                    currentAction.frameCounter = 0;
                    currentAction.linked.remove(this);
                    currentAction = null;
                }
                if (target != null)
                {
                    target.linked.remove(this);
                    target = null;
                }
                actionId = -1;
                clearTargets();
                resetAnimation();
                handleEvent(0);
                continue;
            }
            finally
            {
                // Runs on every exit from a step, including returns and caught exceptions, so
                // batchIndex is 1 only while a command is executing.
                batchIndex = -1;
            }
            return;
        }
    }
}
