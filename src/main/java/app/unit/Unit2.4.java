package app.unit;

import app.game.Game;
import app.model.Festival;
import app.model.Item;
import app.model.NpcRecord;
import app.model.Unit;
import java.util.Vector;
import ralrarex.android.util.BitUtils;
import ralrarex.android.util.ObjectList;

public final class Unit2 extends Unit3 {
    private static Game game;
    public static final float PIXEL_SCALE = ralrarex.android.frame.screen.ScreenUtil.scale(500.0F) / 2.23F;
    public int buildCount;
    public int spawnDelay;
    public int breedCount;
    public Highlight owner;
    public MapTile cell;
    public int actionId;
    public int targetIndex;
    public float posX;
    public int attrValue;
    public float posY;
    public int charId;
    public float drawOffset;
    public int group;
    public Building currentAction;
    public Building target;
    public boolean surround;
    public int frame;
    public int timer;
    public int actionAmount;
    public int actionPending;
    public int quality;
    public int effectTimer;
    public int dirTimer;
    public int unitIndex;
    public int actionType;
    public int tileX;
    public int tileY;
    public int facing;
    public int arrival;
    private int cooldown = 0;
    public int[][] frameData;
    public ObjectList animation;
    public int festivalIndex;
    public int ahStat;
    public int aiStat;
    public int alStat;
    public ObjectList actionQueue;
    private int cooldown2;
    public int state;
    public int kindIndex;
    public ObjectList pendingList;
    public Unit3 partner;
    public int workIndex;
    public int flags2;
    public int morale;

    // Builds a route to the given tile and queues the movement towards it.
    private void startMove(int type, int unit, int col, int row) {
        try {
            releaseJob();
            int[] here = game.toTile((int) posX, (int) posY);
            game.board.avoidFlag = BitUtils.testBits(flags2, 8);
            MapTile tile = game.board.grid[row][col];
            int x1 = -1;
            int y1 = -1;
            int x2 = -1;
            int y2 = -1;
            // The path search is limited to the owner's highlight bounds only when the target tile
            // lies in it. Otherwise -1 leaves it unbounded.
            if (tile.highlight != null && tile.highlight == owner) {
                x1 = owner.x1;
                y1 = owner.y1;
                x2 = owner.x2;
                y2 = owner.y2;
            }
            int[][][] paths = game.board.findPaths(here[0], here[1], col, row, x1, y1, x2, y2);
            // A new route is built only when no route is queued. Otherwise the current one keeps
            // playing and only the facing and commands below are refreshed.
            if (animation == null || animation.size == 0) {
                Unit targetUnit = null;
                if (unit >= 0) {
                    targetUnit = game.units[unit];
                }
                GameBoard board = game.board;
                MapTile dest = board.grid[row][col];
                int[] step = paths[row][col];
                // A cost of Integer.MAX_VALUE marks the destination as unreachable. The route then
                // stays empty and cell is cleared further down.
                boolean unreachable = step[0] == Integer.MAX_VALUE;
                ObjectList route = new ObjectList();
                if (!unreachable) {
                    // Walk the path back from the destination, inserting the passages that have to be crossed.
                    for (; step != null && step[5] != -1; step = paths[step[5]][step[4]]) {
                        MapTile from = board.grid[step[3]][step[2]];
                        MapTile to = board.grid[step[5]][step[4]];
                        int fromRow = from.row;
                        int fromCol = from.col;
                        boolean fromVertical = from.verticalLink != null && from.verticalLink[3] != -1;
                        boolean fromHorizontal = from.horizontalLink != null && from.horizontalLink[3] != -1;
                        if (fromVertical && fromHorizontal) {
                            if (from.col - 1 == step[4]) {
                                route.insert(new Object[]{board.grid[fromRow][fromCol - 1], new Integer(1), new Integer(3)}, 0);
                            } else if (from.row - 1 == step[5]) {
                                route.insert(new Object[]{board.grid[fromRow - 1][fromCol], new Integer(2), new Integer(3)}, 0);
                            }
                        } else if (fromVertical) {
                            if (from.row - 1 == step[5]) {
                                route.insert(new Object[]{board.grid[fromRow - 1][fromCol], new Integer(2), new Integer(3)}, 0);
                            }
                        } else if (fromHorizontal && from.col - 1 == step[4]) {
                            route.insert(new Object[]{board.grid[fromRow][fromCol - 1], new Integer(1), new Integer(3)}, 0);
                        }
                        boolean toVertical = to.verticalLink != null && to.verticalLink[3] != -1;
                        boolean toHorizontal = to.horizontalLink != null && to.horizontalLink[3] != -1;
                        if (toVertical && toHorizontal) {
                            if (step[2] + 1 == to.col) {
                                route.insert(new Object[]{board.grid[to.row][to.col], new Integer(3), new Integer(3)}, 0);
                            } else if (step[3] + 1 == to.row) {
                                route.insert(new Object[]{board.grid[to.row][to.col], new Integer(0), new Integer(3)}, 0);
                            }
                        } else if (toVertical) {
                            if (from.row + 1 == to.row) {
                                route.insert(new Object[]{board.grid[to.row][to.col], new Integer(0), new Integer(3)}, 0);
                            }
                        } else if (toHorizontal && from.col + 1 == to.col) {
                            route.insert(new Object[]{board.grid[to.row][to.col], new Integer(3), new Integer(3)}, 0);
                        }
                    }
                    // When the destination belongs to a highlight, as a tile or a border tile, the
                    // final facing comes from the unit registered on it.
                    if (dest.highlight != null && (dest.highlight.tiles.indexOf(dest) != -1 || dest.highlight.borderTiles.indexOf(dest) != -1)) {
                        targetUnit = game.units[dest.getUnitIndex()];
                    }
                    int direction = targetUnit != null ? targetUnit.direction : 0;
                    route.add(new Object[]{board.grid[row][col], new Integer(direction), new Integer(type)});
                }
                animation = route;
                // Pops the first waypoint and retargets col/row to it. The target building and
                // unit are taken from the tile only when the popped entry was the last one.
                if (animation != null && animation.size > 0) {
                    Object[] entry = (Object[]) animation.elements[0];
                    tile = (MapTile) entry[0];
                    animation.removeAt(0);
                    col = tile.col;
                    row = tile.row;
                    cell = tile;
                    actionId = (Integer) entry[1];
                    type = (Integer) entry[2];
                    if (animation.size == 0) {
                        target = tile.getFrontBuilding();
                        // A target unit with the sign bit flag set uses the alternate building.
                        if (targetIndex >= 0 && game.units[targetIndex].hasFlag(Integer.MIN_VALUE)) {
                            target = tile.getAltBuilding();
                        }
                        unit = tile.getUnitIndex();
                    }
                    // Types 3, 0 and 1 are the passage entries built above. For these, the unit is
                    // taken from the facility on the matching side of the neighbouring tile.
                    if (type == 3 || type == 0 || type == 1) {
                        MapTile next = game.getNeighborTile(col, row, actionId);
                        int side = Game.sideOf(actionId);
                        if (side == 0 && next.upperFacility != null) {
                            unit = next.upperFacility.info.index;
                        } else if (side == 3 && next.leftFacility != null) {
                            unit = next.leftFacility.info.index;
                        }
                    }
                } else {
                    cell = null;
                }
            }
            facing = 0;
            int[] last = Game.findStep(paths, col, row);
            if (last != null) {
                if (type != 3 && type != 0 && type != 1) {
                    if (unit >= 0) {
                        if (game.units[unit].direction != -1) {
                            facing = game.units[unit].direction;
                        } else if (game.units[unit] != null && game.units[unit].hasFlag(Integer.MIN_VALUE)) {
                            facing = tile.getAltDirection();
                        } else {
                            facing = tile.getDirection();
                        }
                        if (game.units[unit].kind != 18 && game.units[unit].itemIndex == 1) {}
                    } else {
                        // Sets facing from where the last step arrives from: row-1 gives 0, row+1
                        // gives 2, col-1 gives 3 and col+1 gives 1. The column checks come later,
                        // so they win when both axes differ.
                        if (last[3] == row - 1) {
                            facing = 0;
                        }
                        if (last[3] == row + 1) {
                            facing = 2;
                        }
                        if (last[2] == col - 1) {
                            facing = 3;
                        }
                        if (last[2] == col + 1) {
                            facing = 1;
                        }
                    }
                } else {
                    // facing was set to 0 just above, so passage types always end up with facing 2
                    // here.
                    facing = (facing + 2) % 4;
                }
            }
            actionType = type;
            unitIndex = unit;
            tileX = col;
            tileY = row;
            arrival = -1;
            // When the unit already stands on the destination and checkArrival is negative (type 2
            // excepted), the arrival is handled at once and no movement commands are queued.
            if (here[0] == col && here[1] == row) {
                if (game.checkArrival(col, row, unitIndex, actionId) < 0 && type != 2) {
                    resetAnimation();
                    arrival = 0;
                    handleEvent(0);
                    executeCommand();
                    return;
                }
            }
            // Queues the idle command before the move commands. Command 11 with the screen point
            // is always sent last.
            queueIdle(0);
            int[] point;
            // Types 2 and 9 aim at a point on the target unit. Type 8 uses screen level 3 and the
            // rest use level 1.
            if (last != null && last[4] != -1) {
                if (type == 8) {
                    point = game.toScreen(col, row, 3);
                } else if (type != 2 && type != 9) {
                    point = game.toScreen(col, row, 1);
                } else if (unit != -1) {
                    point = computeTargetPoint(unit, col, row);
                } else {
                    point = game.toScreen(col, row, 1);
                }
                sendCommandAt(point, col, row);
            } else if (type == 8) {
                point = game.toScreen(col, row, 3);
            } else if (type != 2 && type != 9) {
                point = game.toScreen(col, row, 1);
            } else if (unit != -1) {
                point = computeTargetPoint(unit, col, row);
                sendCommandAt(point, col, row);
            } else {
                point = game.toScreen(col, row, 1);
            }
            sendCommand(new int[]{11, point[0], point[1], -1});
        } catch (Exception e) {
        }
    }

    private void applyTerrainBonus(Building building) {
        int bonus = 0;
        if (building != null) {
            Unit unit = building.getUnit();
            // A negative total counts as 0. The morale then stays put, since both helpers only add
            // or subtract the bonus.
            if (unit != null && (unit.terrainBonus != 0 || unit.terrainBonusRandom != 0)) {
                int total = unit.terrainBonus;
                if (unit.terrainBonusRandom > 0) {
                    // The random part is added only when terrainBonusRandom is positive.
                    total = (unit.terrainBonusRandom != 0 ? Game.roll(unit.terrainBonusRandom + 1) : 0) + total;
                }
                if (total >= 0) {
                    bonus = total;
                }
                if (morale >= 0) {
                    addMorale2(bonus);
                } else {
                    reduceMorale(bonus);
                }
            }
        }
    }

    private void queueOrder(int i, int i2, int i3) {
        sendCommand(new int[]{27, i, i2, i3});
    }

    private static int[] computeTargetPoint(int index, int col, int row) {
        Unit unit = game.units[index];
        Item item = game.items[unit.itemIndex];
        MapTile tile = game.board.grid[row][col];
        int direction = tile.getDirection();
        int[] point;
        if (unit != null && item.levels.length > 0) {
            if (unit.hasFlag(134217728)) {
                point = game.toScreen(col, row, item.levels[direction]);
                int[] slot = tile.getSlot(unit);
                // Counts from the end of rewards, with four entries (one per direction) for each
                // slot. Example: 16 entries, size 2, slot {0,1} and direction 1 give 16 - 8 - 4 +
                // 1 = 5.
                int rewardIndex = item.rewards.length - unit.getSize() * slot[1] * 4 - (slot[0] + 1) * 4 + direction;
                point[0] += item.rewards[rewardIndex][0];
                point[1] += item.rewards[rewardIndex][1];
            } else {
                point = game.toScreen(col, row, item.levels[direction]);
                point[0] += item.rewards[direction][0];
                point[1] += item.rewards[direction][1];
            }
        } else if (unit.kind == 10) {
            point = game.toScreen(col, row, 0);
        } else {
            point = game.toScreen(col, row, 1);
        }
        return point;
    }

    private void moveToTarget(boolean z) {
        releaseJob();
        if (z) {
            resetAnimation();
        }
        if (currentAction != null) {
            currentAction.linked.remove(this);
        }
        releaseJob();
        currentAction = null;
        target = null;
        if (z) {
            handleEvent(0);
        } else {
            // With z false, no animation reset or event is raised, and the unit only queues idle.
            queueIdle(0);
        }
        int[] here = game.toTile((int) posX, (int) posY);
        MapTile tile = game.board.grid[here[1]][here[0]];
        // Outside any highlight the unit heads for a spawn point. Inside one, it heads for a
        // random tile of that highlight.
        if (tile.highlight == null) {
            moveToNearestSlot(z);
        } else {
            MapTile chosen = (MapTile) tile.highlight.tiles.elementAt(Game.random(tile.highlight.tiles.size()));
            actionId = chosen.getInfo().direction;
            targetIndex = chosen.getInfo().index;
            startMove(1, chosen.getUnitIndex(), chosen.col, chosen.row);
        }
    }

    private void moveToNearestSlot(boolean z) {
        try {
            if (z) {
                resetAnimation();
            }
            if (currentAction != null) {
                currentAction.linked.remove(this);
            }
            releaseJob();
            currentAction = null;
            target = null;
            if (z) {
                handleEvent(0);
            } else {
                queueIdle(0);
            }
            int[] here = game.toTile((int) posX, (int) posY);
            int col = here[0];
            int row = here[1];
            Vector vector = new Vector<>();
            for (int i = 0; i < game.board.spawnPoints.length; i++) {
                int[] spawn = game.board.spawnPoints[i];
                int dx = spawn[0] - col;
                int dy = spawn[1] - row;
                vector.addElement(new int[]{spawn[0], spawn[1], dx * dx + dy * dy});
            }
            // Sort spawn points by squared distance.
            for (int i = 0; i < vector.size() - 1; i++) {
                for (int j = vector.size() - 1; j > i; j--) {
                    if (((int[]) vector.elementAt(j - 1))[2] > ((int[]) vector.elementAt(j))[2]) {
                        Object swap = vector.elementAt(j);
                        vector.setElementAt(vector.elementAt(j - 1), j);
                        vector.setElementAt(swap, j - 1);
                    }
                }
            }
            if (festivalIndex != -1) {
                Festival festival = game.festivals[festivalIndex];
                // Festival types 0 to 4 map to animations 30, 32, 31, 33 and 34. The order is not
                // sequential.
                if (festival.type == 0) {
                    queueAnimation(30);
                } else if (festival.type == 1) {
                    queueAnimation(32);
                } else if (festival.type == 2) {
                    queueAnimation(31);
                } else if (festival.type == 3) {
                    queueAnimation(33);
                } else if (festival.type == 4) {
                    queueAnimation(34);
                }
            }
            // The spawn index comes from Game.random(4), so the sorted list must hold an entry for
            // every value that call returns. Any exception in this method ends the process through
            // System.exit(0).
            int[] chosen = (int[]) vector.elementAt(Game.random(4));
            MapTile tile = game.board.grid[chosen[1]][chosen[0]];
            actionId = tile.getInfo().direction;
            startMove(6, tile.getUnitIndex(), tile.col, tile.row);
        } catch (Exception e) {
            System.exit(0);
        }
    }

    private void queueIdle(int i) {
        sendCommand(new int[]{4, i});
    }

    private void setMode(int i) {
        orderToggle(i, true);
    }

    private void queueMove(int i) {
        sendCommand(new int[]{3, i});
    }

    private void queueAnimation(int i) {
        sendCommand(new int[]{8, i, 20});
    }

    private void queueEffect(int i) {
        sendCommand(new int[]{17, i});
    }

    /**
     * Arms a five-tick timer with a pending action of the given amount.
     */
    private void startCooldown(int amount) {
        this.timer = 5;
        this.actionAmount = amount;
        this.actionPending = 1;
    }

    private int addMorale2(int i) {
        // Morale always stays within 0 to 50.
        this.morale = Game.clamp(this.morale + i, 0, 50);
        return this.morale;
    }

    private int reduceMorale(int i) {
        this.morale = Game.clamp(this.morale - i, 0, 50);
        return this.morale;
    }

    public final int getAttackValue() {
        return getAttack(true);
    }

    public final int getTotalDefense() {
        int i = 0;
        // An index of -1 means the slot is empty. extraSlotB is not counted, and the sum is capped
        // at 999.
        if (this.primarySlot != -1) {
            i = game.equipment[this.primarySlot].getDefenseBonus() + 0;
        }
        if (this.secondarySlot != -1) {
            i += game.equipment[this.secondarySlot].getDefenseBonus();
        }
        if (this.tertiarySlot != -1) {
            i += game.equipment[this.tertiarySlot].getDefenseBonus();
        }
        if (this.quaternarySlot != -1) {
            i += game.equipment[this.quaternarySlot].getDefenseBonus();
        }
        if (this.extraSlotA != -1) {
            i += game.equipment[this.extraSlotA].getDefenseBonus();
        }
        if (i > 999) {
            return 999;
        }
        return i;
    }

    public final int getDefenseValue() {
        return getDefense(true);
    }

    public final int getTotalHealth() {
        int i = 0;
        // Same slots and 999 cap as getTotalDefense.
        if (this.primarySlot != -1) {
            i = game.equipment[this.primarySlot].getHealthBonus() + 0;
        }
        if (this.secondarySlot != -1) {
            i += game.equipment[this.secondarySlot].getHealthBonus();
        }
        if (this.tertiarySlot != -1) {
            i += game.equipment[this.tertiarySlot].getHealthBonus();
        }
        if (this.quaternarySlot != -1) {
            i += game.equipment[this.quaternarySlot].getHealthBonus();
        }
        if (this.extraSlotA != -1) {
            i += game.equipment[this.extraSlotA].getHealthBonus();
        }
        if (i > 999) {
            return 999;
        }
        return i;
    }

    public final int advanceTurnPhase() {
        int result;
        // Outside mode 0 growth does not advance, so the mode checks further down always see 0.
        if (this.mode != 0) {
            result = this.growth;
        } else {
            // Drops players with a nonzero status, except the one currently selected.
            for (int size = this.actionQueue.size - 1; size >= 0; size--) {
                Player player = (Player) this.actionQueue.elements[size];
                if (player.info.status != 0 && (game.selectedPlayer == null || game.selectedPlayer.player != player)) {
                    this.actionQueue.removeAt(size);
                }
            }
            int previous = NpcRecord.getAgeIndex(this.growth);
            this.growth++;
            this.growthStage = NpcRecord.getAgeIndex(this.growth);
            // When a stage boundary is crossed while bit 16 is set, event 234 is posted and growth
            // drops by 2, a net step of -1 (for example 10 becomes 8). previous is then matched to
            // the new stage, so none of the stage handlers below run, and the bit is cleared.
            if (previous != this.growthStage && BitUtils.testBits(this.flags2, 16)) {
                game.postEvent(234, null, new int[]{this.uid});
                this.growth -= 2;
                this.growthStage = NpcRecord.getAgeIndex(this.growth);
                previous = this.growthStage;
                this.flags2 = BitUtils.andNot(this.flags2, 16);
            }
            if (previous != this.growthStage) {
                this.era = NpcRecord.ageCodes[this.growthStage];
                this.panelHeight = NpcRecord.getGenderOffset(this.era, this.growthStage);
                // The old stats are captured before any stage handler runs, so event 0 reports the
                // values from before the change.
                int flag = this.flag;
                int valueA = this.valueA;
                int attackPower = this.attackPower;
                int valueB = this.valueB;
                int defensePower = this.defensePower;
                int speed = this.speed;
                int extraValueA = this.extraValueA;
                int extraValueB = this.extraValueB;
                if (this.growthStage == 2) {
                    setActive(false);
                    setStance(4);
                    this.workIndex = game.findJob(getPower(true), getAttack(true), getSkill(true), getDefense(true)).index;
                    if (this.quality == 9 || this.quality == 8) {
                        clearJob();
                        handleEvent(0);
                    }
                } else if (this.growthStage == 3) {
                    setActive(false);
                    setStance(8);
                    if (!game.isEventDone(166)) {
                        game.postEvent(166, game.nameOf(this.owner) + "\t" + getAge(false), null);
                    }
                    if (this.mode == 0) {
                        game.postEvent(0, null, new int[]{this.uid, flag, valueA, attackPower, valueB, defensePower, speed, extraValueA, extraValueB});
                    }
                } else if (this.growthStage == 4) {
                    onRetire(false);
                    // With a partner, the unit gets bits 18, 28 and 19 set and enters state 28
                    // with a dirTimer of 40. Without a partner, initPartners runs instead.
                    if (this.mode == 0 && this.partner != null) {
                        this.flags2 = BitUtils.or(this.flags2, 262144);
                        this.flags2 = BitUtils.or(this.flags2, 268435456);
                        if (this.owner != null) {
                            registerPending();
                        }
                        this.state = 28;
                        this.dirTimer = 40;
                        this.effectTimer = 0;
                        this.flags2 = BitUtils.or(this.flags2, 524288);
                    } else {
                        initPartners();
                    }
                } else if (this.growthStage == 5) {
                    setStance(9);
                    setActive(false);
                    // Unlike the prune at the top, this one removes players whose status is 0.
                    for (int size = this.actionQueue.size - 1; size >= 0; size--) {
                        if (((Player) this.actionQueue.elements[size]).info.status == 0) {
                            this.actionQueue.removeAt(size);
                        }
                    }
                    // Each child is detached and its back-reference to this unit is nulled, so
                    // neither side keeps a link. The array is then replaced with an empty one.
                    if (this.children != null) {
                        for (int i = 0; i < this.children.length; i++) {
                            if (this.children[i] != null) {
                                game.detach(this.children[i]);
                                Unit2 other = game.findById(this.children[i].uid);
                                if (other != null && other.children != null) {
                                    for (int j = 0; j < other.children.length; j++) {
                                        if (other.children[j] != null && other.children[j].uid == this.uid) {
                                            other.children[j] = null;
                                        }
                                    }
                                }
                            }
                        }
                        this.children = new Unit3[0];
                    }
                    if (!game.isEventDone(207)) {
                        game.postEvent(207, null, null);
                    }
                }
            } else if (this.growthStage != 2) {
                if (this.growthStage == 4) {
                    // A stage-4 unit with no children retries initPartners on every turn.
                    if (this.children == null || this.children.length == 0) {
                        initPartners();
                    }
                } else if (this.growthStage == 5 && this.growth >= NpcRecord.ageThresholds[5] + 3) {
                    this.flags2 = BitUtils.or(this.flags2, 262144);
                    this.flags2 = BitUtils.or(this.flags2, 268435456);
                    if (this.owner != null) {
                        registerPending();
                    }
                    this.state = 28;
                    this.dirTimer = 40;
                    this.effectTimer = 0;
                }
            }
            result = this.growth;
        }
        return result;
    }

    public final void resetToTemplate() {
        if (this.currentAction != null) {
            this.currentAction.linked.remove(this);
            this.currentAction = null;
        }
        this.growthStage = 1;
        this.era = NpcRecord.ageCodes[this.growthStage];
        this.panelHeight = NpcRecord.getGenderOffset(this.era, this.growthStage);
        // Always copies from the first template. era is set first because every compute call below
        // depends on it, and tertiarySlot feeds both attackPower and valueB.
        NpcRecord template = (NpcRecord) game.getTemplates().firstElement();
        this.extraSlotA = template.extraSlotA;
        this.tertiarySlot = template.tertiarySlot;
        this.quaternarySlot = template.quaternarySlot;
        this.extraSlotB = template.extraSlotB;
        this.primarySlot = template.primarySlot;
        this.secondarySlot = template.secondarySlot;
        this.flag = template.flag;
        this.valueA = game.computeValueA(this.extraSlotA, this.era);
        this.attackPower = game.computeAttackPower(this.tertiarySlot, this.era);
        this.valueB = game.computeValueB(this.tertiarySlot, this.era);
        this.defensePower = game.computeDefensePower(this.quaternarySlot, this.era);
        this.speed = game.computeSpeed(this.extraSlotB, this.era);
        this.extraValueA = game.computeExtraValueA(this.primarySlot, this.era);
        this.extraValueB = game.computeExtraValueB(this.secondarySlot, this.era);
        setStance(3);
    }
}
