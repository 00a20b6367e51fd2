package app.unit;

import app.game.Game;
import app.model.Building;
import app.model.Gift;
import app.model.GroupRecord;
import app.model.ItemRecord;
import app.model.UnitType;
import java.util.Vector;
import ralrarex.android.ui.Cell;
import ralrarex.android.util.BitUtils;
import ralrarex.android.util.ObjectList;
import ralrarex.android.util.StringUtil;

public final class Unit2 extends Unit3 {
    private static Game game;

    public District owner;
    public Unit target;
    public Unit currentAction;
    public MapTile nextCell;
    public int actionSlot;
    public int group;
    public MapTile cell;
    public MapTile currentCell;
    public ObjectList animQueue;
    public ObjectList animation;
    public int kind;
    public Unit2 partner;
    public int level;
    public int level2;
    public int[][] frameData;
    public float speed2;
    public int tileX;
    public int tileY;
    public int frameIndex;
    public int actionFrameOffset;
    public float posX;
    public float posY;
    public int actionType;
    public int attemptCount;
    public int equipIndex;
    public boolean active;
    public ObjectList attackTarget;
    public int timer;
    public int health;
    public int defense;
    public int loyalty;
    public int targetIndex;
    public int facing;
    public int dirTimer;
    public int homeIndex;
    public int spawnDelay;
    public ObjectList randomQueue;
    public int homeIndex2;
    public int kills;
    public int breedCount;
    public int flags2;
    public int[] cooldowns;
    private int cooldown2;
    public int targetIndex2;
    private int batchIndex;

    /** Adds to baseRange, kept within 0..999. */
    public final void addMorale(int n) {
        baseRange = Game.min(baseRange + n, 999);
        baseRange = Game.max(baseRange, 0);
    }

    /** Adds to baseSpeed, kept within 0..999. */
    public final void addHealth(int n) {
        baseSpeed = Game.min(baseSpeed + n, 999);
        baseSpeed = Game.max(baseSpeed, 0);
    }

    /** Picks the next destination for this unit and starts moving there. */
    public final boolean planMove() {
        try {
            getData();
            // h is getTime() divided by 3600. For example, 45000 gives 12. It is compared against
            // hour windows below.
            int h = game.getTime() / 3600;
            // Leave the old target's linked list before replanning so it holds no stale reference
            // to this unit.
            if (target != null && target.linked.contains(this)) {
                target.linked.remove(this);
                target = null;
            }

            // Outside the owner's area with nothing queued, the unit heads back to a random
            // frontier tile instead of planning work.
            if (owner != null && !owner.isCellAtPoint(posX, posY) && animation.size == 0) {
                MapTile cell = (MapTile) owner.frontierTargets.elementAt(Game.random(owner.frontierTargets.size()));
                actionSlot = cell.getCenterType().slot;
                level = cell.getCenterTypeId();
                startMove(0, cell.getCenterTypeId(), cell.col, cell.row);
                return true;
            }

            Vector v = new Vector();
            int[] pos = game.toTile((int) posX, (int) posY);
            int cellX = pos[0], cellY = pos[1];
            Unit fruit = null;
            int jobLeft = 2, facing2 = -1;
            MapTile cell = null;
            if (this.nextCell != null) {
                cell = this.nextCell;
                this.nextCell = null;
            } else if (animation != null && animation.size > 0) {
                // Each queued entry is {MapTile, Integer slot, Integer job}. The head is consumed
                // here.
                Object[] info = (Object[]) animation.elements[0];
                cell = (MapTile) info[0];
                actionSlot = (Integer) info[1];
                jobLeft = (Integer) info[2];
                tileX = cell.col;
                tileY = cell.row;
                animation.removeAt(0);
                this.cell = cell;

                boolean isViable = false;
                // Job 3 needs an item in the slot on the side given by the slot direction. Job 6
                // needs any center type. Other jobs need the center or top type to still match
                // level.
                if (jobLeft == 3) {
                    MapTile slot = game.tileForSlot(this.cell.col, this.cell.row, actionSlot);
                    if (Game.slotDirection(actionSlot) == 0) {
                        if (slot.rightSlot != null) {
                            isViable = true;
                            facing2 = slot.rightSlot.item.id;
                        }
                    } else if (slot.leftSlot != null) {
                        isViable = true;
                        facing2 = slot.leftSlot.item.id;
                    }
                } else if (jobLeft == 6) {
                    if (cell.getCenterTypeId() != -1) {
                        isViable = true;
                        level = cell.getCenterTypeId();
                        facing2 = level;
                    }
                } else {
                    facing2 = level;
                    if (cell.getCenterTypeId() == facing2 || cell.getTopTypeId() == facing2) {
                        isViable = true;
                    }
                }

                // A stale entry drops the whole queue. True is returned even though no move
                // starts.
                if (!isViable) {
                    currentCell = cell;
                    level = -1;
                    this.nextCell = null;
                    animation.clear();
                    this.cell = null;
                    handleEvent(0);
                    return true;
                }
            } else if (mode == 1) {
                if ((flags2 & 8) != 0) {
                    // At most 3 attempts. attemptCount is not advanced here, and it indexes the
                    // random queue modulo its size.
                    if (attemptCount >= 3) {
                        return false;
                    } else {
                        int index = attemptCount;
                        if (randomQueue == null) {
                            fillRandomQueue();
                        }
                        if (randomQueue.size != 0) {
                            index %= randomQueue.size;
                            int groupIndex = (Integer) randomQueue.elements[index];
                            cell = pickTile((Effect) owner.groups.elementAt(groupIndex));
                        } else {
                            cell = pickRandomTile();
                        }
                        currentCell = cell;
                        level = -1;
                        jobLeft = 7;
                    }
                }
            } else {
                level = -1;
                boolean hasCandidates = false, hasTasks = false;
                if (isActiveAtHour(h)) {
                    hasTasks = true;
                    if (era != 4) {
                        for (int i = 0; i < owner.items.size(); i++) {
                            Unit item = (Unit) owner.items.elementAt(i);
                            UnitType fruitType = item.getType();
                            // Outside mode 3 only types with cost 10 count, and in mode 3 only
                            // cost 21. The world must also own at least one of that type.
                            if (fruitType != null && (mode == 3 || fruitType.cost == 10)
                                    && (mode != 3 || fruitType.cost == 21)
                                    && game.world.ownedCounts[fruitType.id] != 0) {
                                v.addElement(item);
                            }
                        }
                    }
                    if (v.size() == 0) {
                        if (game.world.tiles[pos[1]][pos[0]].getCenterType() != null) {
                            pickRandomTile();
                        }
                        cell = pickTargetTile();
                        currentCell = cell;
                        jobLeft = 5;
                    } else {
                        hasCandidates = true;
                        jobLeft = 2;
                    }
                }

                boolean specialAction = false;
                if (!hasTasks) {
                    // One chance in four, never in mode 3.
                    if (mode != 3 && Game.random(4) == 0) {
                        Unit2 target = this.owner.nextUnitAfter(this);
                        if (target != null && BitUtils.testBits(target.flags2, 8) && (
                                target.kind == 19 || target.kind == 7
                                || target.kind == 20 || target.era == 3)
                                && target.currentCell != null && target.currentCell.overlay != null
                                && this.currentCell != target.currentCell) {
                            cell = target.currentCell;
                            currentCell = target.currentCell;
                            jobLeft = 8;
                            level = -1;
                            specialAction = true;
                            partner = target;
                            target.partner = this.partner;
                            int targetX = Game.tileToX(currentCell.col, currentCell.row) + MapTile.unitOffset[0];
                            int targetY = Game.tileToY(currentCell.col, currentCell.row) + MapTile.unitOffset[1];
                            target.timer = 0;
                            if (partner.era != 3) {
                                target.resetAnimation();
                                target.queueIdle(0);
                                target.orderMoveTo(targetX, targetY, 0);
                                target.queueMove(2);
                                target.queueIdle(0);
                                target.orderToggle(0x190, true);
                                target.orderCapture();
                            }
                        }
                    }

                    if (!specialAction && tier >= 2) {
                        for (int i = 0; i < this.owner.items.size(); i++) {
                            Unit item = (Unit) owner.items.elementAt(i);
                            UnitType fruitType = item.getType();
                            // Needs flag 32768. Outside mode 3 this excludes the cost 10 and 21
                            // types gathered above. Mode 3 excludes cost 21 and also requires flag
                            // 268435456.
                            if (fruitType != null && fruitType.hasFlag(32768)
                                    && (mode == 3
                                        || (fruitType.cost != 10 && fruitType.cost != 21))
                                    && (mode != 3 || fruitType.cost != 21)
                                    && (mode != 3 || fruitType.hasFlag(268435456))
                                    && game.world.ownedCounts[fruitType.id] != 0) {
                                v.addElement(item);
                            }
                        }
                    }
                }

                if (!specialAction && (!hasTasks || hasCandidates)) {
                    boolean randomChoice = game.world.ownedCounts[126] > 0 || game.world.ownedCounts[336] > 0;
                    // Needs idle hours, tier 2 or more and mode 0. Then only hours 5..11 or
                    // 17..19, and a 40 percent roll.
                    randomChoice = randomChoice && !game.isBusy() && !hasTasks
                            && tier >= 2 && mode == 0
                            && ((h > 4 && h < 12) || (h > 16 && h < 20))
                            && Game.random(100) < 40;
                    // cand ranges over 0..v.size(), and v.size() is an extra "none of these" slot.
                    // With 3 candidates it is 0..3, and 3 sends the unit toward world objects
                    // instead. With no candidates cand is 0, which equals v.size().
                    int cand = v.size() > 0 ? Game.random(v.size() + 1) : 0;
                    if (randomChoice) {
                        cand = v.size();
                    }

                    if (cand == v.size() && !hasTasks && tier >= 2 && mode == 0) {
                        if (game.world.objects.size() > 0 && h < 20) {
                            int r = Game.random(2);
                            if (randomChoice) {
                                r = 0;
                            }
                            if (r == 0) {
                                // Starts at a random object and wraps, so each object is tried
                                // once. Adding size before the modulo keeps the index
                                // non-negative.
                                cand = game.world.objects.size() > 0 ? Game.random(game.world.objects.size()) : 0;
                                for (int i = 0; i < game.world.objects.size(); i++) {
                                    Unit item = (Unit) game.world.objects.elementAt(cand);
                                    cand = (cand + 1 + game.world.objects.size()) % game.world.objects.size();
                                    if (item.isMoving()) {
                                        continue;
                                    }
                                    MapTile dest = game.world.tiles[item.row][item.column];
                                    UnitType fruitType = item.getType();
                                    if (fruitType == null || !fruitType.hasFlag(32768)) {
                                        continue;
                                    }
                                    if (fruitType.variant != 2) {
                                        if (fruitType.hasFlag(134217728)) {
                                            // any free tile under the footprint will do
                                            boolean canUse = false;
                                            // The footprint extends up and to the left of the
                                            // item's anchor tile, covering rows row-y and columns
                                            // column-x. One free tile anywhere under it is enough.
                                            for (int y = 0; y < fruitType.getHeight(); y++) {
                                                for (int x = 0; x < fruitType.getWidth(); x++) {
                                                    dest = game.world.tiles[item.row - y][item.column - x];
                                                    if (isTileFree(dest)) {
                                                        canUse = true;
                                                        break;
                                                    }
                                                }
                                                if (canUse) {
                                                    break;
                                                }
                                            }
                                            if (!canUse) {
                                                continue;
                                            }
                                        } else if (!isTileFree(dest)) {
                                            continue;
                                        }
                                    }
                                    int dx = pos[0] - dest.col, dy = pos[1] - dest.row;
                                    // Squares below 256 keep the object within 15 tiles of the
                                    // unit on each axis.
                                    if (dx * dx < 256 && dy * dy < 256) {
                                        currentCell = game.world.tiles[dest.row][dest.col];
                                        cell = currentCell;
                                        level = item.getTypeId();
                                        fruit = item;
                                        break;
                                    }
                                }
                            }
                        }
                    } else {
                        for (int i = 0; i < v.size(); i++) {
                            // The index is advanced before use, so every candidate is visited
                            // once, starting one past cand and wrapping.
                            cand++;
                            cand = (cand + v.size()) % v.size();
                            Unit item = (Unit) v.elementAt(cand);
                            if (item == null || item.isMoving()) {
                                continue;
                            }

                            MapTile dest = game.world.tiles[item.row][item.column];
                            // The item's tile must have option bit 256. An idle unit also skips an
                            // item on the tile it already stands on.
                            if (!BitUtils.testBits(dest.optionMask, 256)
                                    || (!hasTasks && item.column == cellX && item.row == cellY)) {
                                continue;
                            }

                            UnitType fruitType = item.getType();
                            if (fruitType == null || !fruitType.hasFlag(32768)) {
                                continue;
                            }

                            if (fruitType.variant != 2 && fruitType.hasFlag(134217728)) {
                                // any free tile under the footprint will do
                                boolean canUse = false;
                                for (int y = 0; y < fruitType.getHeight(); y++) {
                                    for (int x = 0; x < fruitType.getWidth(); x++) {
                                        dest = game.world.tiles[item.row - y][item.column - x];
                                        if (isTileFree(dest)) {
                                            canUse = true;
                                            break;
                                        }
                                    }
                                    if (canUse) {
                                        break;
                                    }
                                }
                                if (!canUse) {
                                    continue;
                                }
                            }

                            if (fruitType.variant == 2 || isTileFree(dest)) {
                                currentCell = dest;
                                level = item.getTypeId();
                                cell = dest;
                                fruit = item;
                                break;
                            }
                        }
                        // go to random place if there are no candidates
                        if (hasTasks && cell == null) {
                            currentCell = pickTargetTile();
                            cell = currentCell;
                            jobLeft = 5;
                        }
                    }
                }
            }

            // Fallback for units with flag bit 8: a target tile during active hours, a random tile
            // otherwise.
            if (cell == null && (flags2 & 8) != 0) {
                if (isActiveAtHour(h)) {
                    cell = pickTargetTile();
                } else {
                    cell = pickRandomTile();
                }
                currentCell = cell;
                jobLeft = 7;
                level = -1;
            }

            // clearTargets must run before target is assigned, because it unlinks and nulls the
            // current target. The move type comes from the chosen item's type id when there is
            // one, otherwise from facing2.
            if (cell != null) {
                clearTargets();
                this.target = fruit;
                handleEvent(0);
                startMove(jobLeft, this.target != null ? this.target.getTypeId() : facing2, cell.col, cell.row);
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }

    public final void setStance(int idx) {
        // Nothing happens when the index is unchanged. Flag bit 0x40000 suppresses the message,
        // and homeFlags is set only in mode 0.
        if (homeIndex != idx) {
            triggerEvent(idx);
            homeIndex = idx;
            Building home = game.buildings[idx];
            home.built = false;
            if (!BitUtils.testBits(flags2, 0x40000)) {
                String s = StringUtil.format("<co=FFFF00><0></co>从今天开始是<co=FFFF00><1></co>",
                        formatName(true) + "\t" + home.name);
                game.showMessage(s, uid);
            }
            if (mode == 0) {
                game.homeFlags[idx] = 1;
            }
        }
    }

    /** Works through the queued orders in attackTarget. */
    public final boolean pursueOrders() {
        GroupRecord comp = null;
        if (equipIndex != -1) {
            comp = game.groupRecords[equipIndex];
            ItemRecord ei = game.itemRecords[comp.size];
            // Only the first gift whose costs include this item is considered. init runs only when
            // that gift is the unit's homeIndex2.
            for (int i = 0; i < game.gifts.length; i++) {
                if (game.gifts[i] == null || Game.indexOf(game.gifts[i].costs, ei.id) == -1) {
                    continue;
                }
                if (game.gifts[i].id == homeIndex2) {
                    init(homeIndex2, game.groupRecords[equipIndex].duration);
                }
                break;
            }
        }

        // weight is capped at 1000.
        if (equipIndex != -1 && game.groupRecords[equipIndex].weight < 1000) {
            game.groupRecords[equipIndex].weight++;
        }

        game.toTile((int) posX, (int) posY);
        // The finished group is kept in equipIndex2. equipIndex stays -1 unless a new order is
        // chosen.
        int equipIndex2 = equipIndex;
        nextCell = null;
        equipIndex = -1;
        while (attackTarget.size > 0) {
            // Removes the newest queued order whose id matches the finished group's item, that is,
            // the order just completed.
            if (equipIndex2 != -1) {
                if (attackTarget.size > 0) {
                    for (int j = attackTarget.size - 1; j >= 0; j--) {
                        ItemRecord other = (ItemRecord) attackTarget.elements[j];
                        if (other.id == comp.size) {
                            attackTarget.removeAt(j);
                            break;
                        }
                    }
                }
            }
            // Away from the owner's area with nothing queued, the unit returns true and leaves its
            // orders in place.
            if (!owner.isCellAtPoint(posX, posY) && animation.size == 0) {
                return true;
            }
            // With spawnDelay at 10 or less the orders are abandoned for a random walk. The queue
            // itself is left as is.
            if (spawnDelay <= 10) {
                currentCell = pickRandomTile();
                level = -1;
                nextCell = null;
                animation.clear();
                this.cell = null;
                startMove(4, -1, currentCell.col, currentCell.row);
                return false;
            }

            MapTile cell = null;
            UnitType type = null;
            GroupRecord newComp = null;
            ItemRecord ei = null;
            boolean foundOrder = false;
            // Orders that follow from the finished group are tried first. The item and group start
            // at random and wrap, and the finished group itself is skipped.
            if (equipIndex2 != -1 && comp.links.length > 0) {
                int ind = Game.random(comp.links.length);
                for (int i = 0; i < comp.links.length; i++) {
                    int itemId = comp.links[ind];
                    ei = game.itemRecords[itemId];
                    Vector orm = game.groupsFor(ei);
                    if (orm.size() > 0) {
                        int ord = Game.random(orm.size());
                        for (int j = 0; j < orm.size(); j++) {
                            GroupRecord orge = (GroupRecord) orm.elementAt(ord);
                            if (orge.id != comp.id) {
                                Object[] info = chooseTarget(orge);
                                if (info != null) {
                                    type = (UnitType) info[0];
                                    cell = (MapTile) info[1];
                                    newComp = orge;
                                    foundOrder = true;
                                    break;
                                }
                            }
                            ord = (ord + 1 + orm.size()) % orm.size();
                        }
                    }
                    ind = (ind + 1 + comp.links.length) % comp.links.length;
                    if (foundOrder) {
                        break;
                    }
                }
            }

            if (cell == null) {
                // The scan runs from the newest order. Id 1 ends in moveToTarget. Id 2 sends a
                // unit with flag bit 8 wandering under a random group for that order.
                for (int i = attackTarget.size - 1; i >= 0; i--) {
                    ei = (ItemRecord) attackTarget.elements[i];
                    if (ei.id == 1) {
                        attackTarget.remove(ei);
                        nextCell = null;
                        moveToTarget(true);
                        return false;
                    }
                    if (ei.id == 2 && BitUtils.testBits(flags2, 8)) {
                        attackTarget.remove(ei);
                        currentCell = pickRandomTile();
                        level = -1;
                        nextCell = null;
                        animation.clear();
                        this.cell = null;
                        timer = 0;
                        Vector o = game.groupsFor(ei);
                        equipIndex = ((GroupRecord) o.elementAt(Game.random(o.size()))).id;
                        handleEvent(0);
                        startMove(7, -1, currentCell.col, currentCell.row);
                        return false;
                    }
                    attackTarget.remove(ei);
                    Vector orm = game.groupsFor(ei);
                    if (orm.size() > 0) {
                        // pick a random reply
                        int ord = Game.random(orm.size());
                        for (int j = 0; j < orm.size(); j++) {
                            GroupRecord orge = (GroupRecord) orm.elementAt(ord);
                            if (orge.id != equipIndex2) {
                                Object[] info = chooseTarget(orge);
                                if (info != null) {
                                    type = (UnitType) info[0];
                                    cell = (MapTile) info[1];
                                    newComp = orge;
                                    break;
                                }
                            }
                            ord = (ord + 1 + orm.size()) % orm.size();
                        }
                    }
                }
            }

            // With nothing found, the finished-group match is turned off for the next pass.
            if (cell == null) {
                equipIndex2 = -1;
            } else {
                animation.clear();
                this.cell = null;
                nextCell = cell;
                // The chosen order was removed while scanning, so it is put back here. It stays
                // queued while being pursued, and the next call removes it by matching comp.size.
                attackTarget.add(ei);
                equipIndex = newComp.id;
                level = -1;
                if (type != null) {
                    level = type.id;
                }

                // Order 22 is passed to every other unit of the owner that has flag bit 8 and kind
                // 20, 0 or 7. Each such unit drops its own orders, takes only this one and replans
                // at once. The peek check below keeps this recursion finite: this unit re-queued
                // the order before broadcasting, and each recipient does the same, so no unit is
                // re-entered.
                if (ei.id == 22) {
                    for (int j = 0; j < owner.units.size(); j++) {
                        Unit2 fruit2 = (Unit2) owner.units.elementAt(j);
                        if (fruit2 == this) {
                            continue;
                        }

                        // skip units that already hold this order or order 1
                        if (fruit2.attackTarget.size > 0) {
                            ItemRecord a = (ItemRecord) fruit2.attackTarget.peek();
                            if (a == ei || a.id == 1) {
                                continue;
                            }
                        }

                        if (BitUtils.testBits(fruit2.flags2, 0x8) && (fruit2.kind == 20
                                || fruit2.kind == 0 || fruit2.kind == 7)) {
                            if (fruit2.target != null) {
                                fruit2.target.linked.remove(this);
                            }
                            fruit2.resetAnimation();
                            fruit2.clearTargets();
                            fruit2.target = null;
                            fruit2.attackTarget.clear();
                            fruit2.attackTarget.add(ei);
                            fruit2.equipIndex = -1;
                            if (fruit2.pursueOrders()) {
                                if (!fruit2.planMove()) {
                                    fruit2.moveToTarget(true);
                                }
                            }
                        }
                    }
                }
                break;
            }
        }

        // When idle with flag bit 8, outside active hours and with a home gift set, a one-in-five
        // roll queues a random item from that gift's costs.
        if (attackTarget.size == 0 && BitUtils.testBits(flags2, 0x8)) {
            game.getTime();
            if (!isActiveAtHour(game.getTime() / 3600) && homeIndex2 != -1 && Game.random(5) == 0) {
                Gift gdt = game.gifts[homeIndex2];
                if (gdt.costs.length > 0) {
                    int comps = Game.random(gdt.costs.length);
                    int i = gdt.costs[comps];
                    attackTarget.add(game.itemRecords[i]);
                    if (equipIndex == 2) {
                        currentCell = pickRandomTile();
                        level = -1;
                        nextCell = null;
                        animation.clear();
                        this.cell = null;
                        timer = 0;
                        handleEvent(0);
                        startMove(7, -1, currentCell.col, currentCell.row);
                        return false;
                    }
                }
            }
        }
        // True tells the caller to plan a move next, as the broadcast above does with planMove.
        return true;
    }

    /** Adds to maxOwnedUnique, capped at 999. */
    public final int addStamina(int n) {
        maxOwnedUnique = Game.min(maxOwnedUnique + n, 999);
        return maxOwnedUnique;
    }

    public final int[] getFootprint() {
        Cell[] cells = game.layer.cells;
        // Uses the first row of frameData. Entry 3 indexes the layer cells, and entries 5 and 6
        // are passed on to footprint.
        Cell c = cells[this.frameData[0][3]];
        return game.footprint(c, this.frameData[0][5], this.frameData[0][6]);
    }

    /** Subtracts from maxOwnedUnique, not going below 0. */
    public final int spendStamina(int index) {
        maxOwnedUnique = Game.max(maxOwnedUnique - index, 0);
        return maxOwnedUnique;
    }

    public final boolean canBeTargeted() {
        boolean canBeRaided = false;
        // Kinds 1 and 15 can never be targeted, and other kinds besides 7 and 8 always can. Kind 8
        // depends on the type of currentAction, kind 7 on the type of target. A missing type
        // counts as targetable, otherwise flag 8 decides.
        if (kind != 8 && kind != 7) {
            canBeRaided = kind != 1 && kind != 15;
        } else {
            UnitType type = null;
            if (kind == 8 && currentAction != null) {
                type = currentAction.getType();
            }
            if (kind == 7 && target != null) {
                type = target.getType();
            }
            canBeRaided = type == null || type.hasFlag(8);
        }
        return canBeRaided;
    }

    public final void resetAnimation() {
        animQueue.clear();
        // A batchIndex of -1 is left as -1. Any other value restarts at 0.
        if (batchIndex != -1) {
            batchIndex = 0;
        }
    }

    public final void startWalking() {
        sendCommand(new int[]{0x15});
    }

    public final void startAttacking() {
        sendCommand(new int[]{0x1c});
    }

    public final void startDefending() {
        sendCommand(new int[]{0x16});
    }

    public final void clearOrders() {
        moveToTarget(true);
    }

    /** Unlinks this unit from its targets and resets the movement fields. */
    public final void clearTargets() {
        // Each link is cleared only when this unit is in its list. Otherwise the reference is
        // kept.
        if (this.target != null && target.linked.contains(this)) {
            target.linked.remove(this);
            target = null;
        }
        if (currentAction != null && currentAction.linked.contains(this)) {
            currentAction.linked.remove(this);
            currentAction = null;
        }
        // -1 marks each of these as unset.
        frameIndex = -1;
        actionFrameOffset = -1;
        tileX = -1;
        tileY = -1;
        defense = -1;
        health = -1;
    }
}
