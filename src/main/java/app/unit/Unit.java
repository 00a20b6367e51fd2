/*
 * Models one object placed on the game map: its anchor tile, a type drawn from the game's catalog,
 * a facing, a serial index, timers and equipped extras. All instances share one Game, created by
 * the first constructor, which gives access to the map, the screen and the catalogs. tick advances
 * the countdown, the mode timer, the pending effect and the animation counter. When the countdown
 * reaches zero, tick frees the footprint and starts an effect on whatever stands on the tile. Stat
 * getters add type values to equipped-extra values, capped at 999. save and load write and read
 * the same fields in the same order, and relinkTargets later turns the stored link indices back
 * into objects.
 */
package app.unit;

import app.core.Game;
import ralrarex.android.util.DataIo;
import ralrarex.android.util.ObjectList;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public final class Unit {

    /**
     * Static and lazily set by init, so every Unit method works on whichever Game the first
     * constructed instance obtained.
     */
    private static Game game;
    private static int[] buffer = new int[4];
    public int column;
    /**
     * Unit indices read by load and held until relinkTargets resolves them into linked;
     * relinkTargets sets this to null afterwards.
     */
    private int[] linkIndices;
    public int frameCounter;
    /**
     * Filled together with pathTimes by computePath; pathTimes[i] belongs to path[i].
     */
    public MapTile[] path;
    public int timeout;
    public int elapsed;
    /**
     * -1 means no mode; otherwise tick clears it once elapsed has reached timeout.
     */
    public int mode;
    /**
     * Null after setType with -1 or an out-of-range id; destroy, removeFromTop and
     * removeFromBottom dereference it unchecked, so they need a type set.
     */
    private app.model.Unit type;
    private int facing;
    /**
     * -1 means no serial number; any other value is appended as " #index" by getLabel.
     */
    private int index;
    public int row;
    /**
     * -1 means no pending effect; set together with delayTimer = 28 when a countdown finishes.
     */
    public int pendingTarget = -1;
    public int cycle;
    /**
     * Values above zero mean isMoving; tick lowers it by one per call, and releaseTiles forces it
     * to zero.
     */
    public int countdown;
    public int delayTimer = -1;
    public boolean animating;
    public boolean pathStale;
    /**
     * One entry per game.extraTypes element; a nonzero entry adds that extra's values to the stat
     * getters.
     */
    public byte[] equipped;
    public ObjectList linked;
    public int[] pathTimes;
    /** Set by the map once every occupant of an open category 10 building rests after hours. */
    public boolean closed;
    /** Draw key of the status icon (ui part 79, frame mode) the map shows over the object. */
    public int itemOwner = -1;
    /** Frame of the effect sprite pendingTarget the map shows over the object once mode ends. */
    public int infoValue;

    public Unit() {
        super();
        init(0, 0);
    }

    public Unit(int column, int row) {
        super();
        init(column, row);
    }

    /**
     * game must exist before equipped is sized, because its length comes from game.extraTypes.
     */
    private void init(int column, int row) {
        if (this.game == null) {
            this.game = Game.create();
        }
        this.column = column;
        this.row = row;
        this.linked = new ObjectList();
        this.equipped = new byte[Unit.game.extraTypes.length];
    }

    /**
     * The expiry check runs first, so an expired mode is tested by isStatusEnded as -1; an ended
     * status restarts the object in mode 29 for a 20-tick timeout.
     */
    private void clampMoves() {
        if (this.elapsed >= this.timeout) {
            this.mode = -1;
        }
        if (Game.isStatusEnded(this.mode)) {
            this.mode = 29;
            this.timeout = 20;
            this.elapsed = 0;
        }
    }

    /**
     * Three bands by countdown: above 36 gives (cycle - countdown) % 12, for example cycle 50 and
     * countdown 40 give 10; 8 to 36 gives 47 - countdown, so 20 gives 27; 7 or less gives 99.
     * Java's % keeps the dividend's sign, so a cycle below countdown yields a negative value.
     */
    public final int getMoveCost() {
        if (this.countdown > 36) {
            return (this.cycle - this.countdown) % 12;
        } else if (this.countdown > 7) {
            return 47 - this.countdown;
        } else {
            return 99;
        }
    }

    /**
     * Type accuracy, plus getBonusArmor when optional is true, capped at 999; a null type
     * contributes 0.
     */
    public final int getStrength(boolean optional) {
        int result = 0;
        MapTile[][] tiles = Unit.game.map.tiles;
        int currentRow = this.row;
        int currentColumn = this.column;
        app.model.Unit currentType = this.type;
        if (currentType != null) {
            result = 0 + currentType.getAccuracy();
        }
        if (optional) {
            result += getBonusArmor();
        }
        if (result > 999) {
            result = 999;
        }
        return result;
    }

    /**
     * An id of -1, or one at or beyond unitTypes.length, selects no type. The body runs only when
     * the type or the facing actually changes, so repeating the same call leaves index and mode
     * untouched.
     */
    public final void setType(int newType, int newFacing) {
        app.model.Unit targetType = null;
        if (newType != -1 && newType < Unit.game.unitTypes.length) {
            targetType = Unit.game.unitTypes[newType];
        }
        if (targetType != this.type || newFacing != this.facing) {
            this.type = targetType;
            this.facing = newFacing;
            this.mode = -1;
            // From here on, targetType is the resolved type, not the catalog entry stored in type.
            targetType = Unit.game.resolveUnit(targetType);
            // For these types the counter on the resolved type grows by one on each assignment, so
            // successive objects see increasing cursorY values.
            if (targetType.repairRate == -1) {
                targetType.cursorY++;
            }
            // Only types with flag 32 take the counter as their serial index; all others get -1.
            if (!targetType.hasFlag(32)) {
                this.index = -1;
            } else {
                this.index = targetType.cursorY;
            }
            // The redraw is skipped while the map is loading or disabled, so bulk loads do not
            // refresh once per object.
            if (!Unit.game.map.loading && Unit.game.map.enabled) {
                Unit.game.screen.refresh();
                Unit.game.map.refresh();
            }
        }
    }

    /**
     * The read order must match save field by field; a different order would shift every later
     * value in the stream.
     */
    public final void load(InputStream stream) {
        short typeId = DataIo.readShort(stream);
        this.facing = DataIo.readByte(stream);
        this.index = DataIo.readInt(stream);
        this.countdown = DataIo.readShort(stream);
        this.cycle = DataIo.readShort(stream);
        this.column = DataIo.readByte(stream);
        this.row = DataIo.readByte(stream);
        this.animating = false;
        this.animating = DataIo.readBoolean(stream);
        byte linkCount = DataIo.readByte(stream);
        // facing was just assigned, so setType's change test compares the type alone; on a fresh
        // object the type is null, so a real type id replaces the index that was just read with -1
        // or cursorY.
        this.setType(typeId, this.facing);
        // A negative count gives an empty link array and no further reads.
        if (linkCount >= 0) {
            this.linkIndices = new int[linkCount];
            for (int i = 0; i < this.linkIndices.length; i++) {
                this.linkIndices[i] = DataIo.readShort(stream);
            }
        } else {
            this.linkIndices = new int[0];
        }
    }

    public final void save(OutputStream stream) throws IOException {
        // A missing type is written as -1, which load passes to setType as "no type".
        DataIo.writeShort(stream, this.type != null ? (short) this.type.id : (short) -1);
        DataIo.writeByte(stream, (byte) this.facing);
        DataIo.writeInt(stream, this.index);
        DataIo.writeShort(stream, (short) this.countdown);
        DataIo.writeShort(stream, (short) this.cycle);
        DataIo.writeByte(stream, (byte) this.column);
        DataIo.writeByte(stream, (byte) this.row);
        DataIo.writeBoolean(stream, this.animating);
        // The count is narrowed to a byte and each index to a short, so the values must fit those
        // ranges to read back unchanged.
        DataIo.writeByte(stream, (byte) this.linked.size);
        for (int i = 0; i < this.linked.size; i++) {
            DataIo.writeShort(stream, (short) Unit.game.unitList.indexOf(this.linked.elements[i]));
        }
    }

    /**
     * Returns true only on the call where countdown drops from 1 to 0.
     */
    public final boolean tick() {
        int costBefore;
        boolean completed = false;
        if (this.countdown > 0) {
            // Captured before the decrement so the screen is redrawn only when the displayed cost
            // changes.
            costBefore = getMoveCost();
            this.countdown--;
            if (this.countdown == 0) {
                releaseTiles();
                completed = true;
                app.model.Unit info = getTypeInfo();
                // Types carrying flag 1048576 finish their countdown without triggering any
                // effect.
                if (info == null || !info.hasFlag(1048576)) {
                    // The effect goes to the object standing on this tile if there is one;
                    // otherwise it goes to this object.
                    Unit occupant = Unit.game.map.objectMarkerAt(this.column, this.row);
                    if (occupant == null) {
                        clampMoves();
                        int rate = this.type.getEffectiveAccuracy();
                        if (rate > 0) {
                            this.pendingTarget = rate;
                            this.delayTimer = 28;
                        }
                    } else {
                        occupant.clampMoves();
                        int rate2 = occupant.type.getEffectiveAccuracy();
                        if (rate2 > 0) {
                            occupant.pendingTarget = rate2;
                            occupant.delayTimer = 28;
                        }
                    }
                }
            } else if (costBefore != getMoveCost()) {
                Unit.game.screen.refresh();
            }
        }
        // elapsed is compared before it is incremented: after clampMoves sets timeout 20 and
        // elapsed 0, mode clears on the 21st tick.
        if (this.mode != -1 && this.elapsed++ >= this.timeout) {
            this.mode = -1;
        }
        // Short-circuiting means delayTimer only counts down while an effect is pending and no
        // mode is active; starting from 28, the effect clears on the 30th such tick, when -1 is
        // read.
        if (this.pendingTarget != -1 && this.mode == -1 && this.delayTimer-- < 0) {
            this.pendingTarget = -1;
        }
        // With no linked objects there is nothing to animate, so the counter resets.
        if (this.linked.size == 0) {
            this.animating = false;
            this.frameCounter = 0;
        }
        if (this.animating) {
            // The modulo turns Integer.MAX_VALUE back to 0, so the counter never becomes negative.
            this.frameCounter = (this.frameCounter + 1) % Integer.MAX_VALUE;
        }
        return completed;
    }

    /**
     * Unlike getType and getFacility, which return the stored catalog entry, this returns what
     * game.resolveUnit makes of it.
     */
    public final app.model.Unit getTypeInfo() {
        app.model.Unit cached = this.type;
        app.model.Unit result = Unit.game.resolveUnit(cached);
        return result;
    }

    public final app.model.Unit getType() {
        return this.type;
    }

    public final app.model.Unit getFacility() {
        return this.type;
    }

    public final int getTypeId() {
        return this.type == null ? -1 : this.type.id;
    }

    public final int getStatus() {
        return this.facing;
    }

    /**
     * The footprint extends left and up from the anchor: a 2 by 2 type at column 5, row 5
     * refreshes tiles (5,5), (4,5), (5,4) and (4,4). The anchor must sit at least width - 1
     * columns and height - 1 rows from the edge, or the index goes negative.
     */
    public final void releaseTiles() {
        app.model.Unit unitType = this.type;
        this.countdown = 0;
        if (unitType != null) {
            for (int offsetRow = 0; offsetRow < unitType.getHeight(); offsetRow++) {
                for (int offsetCol = 0; offsetCol < unitType.getWidth(); offsetCol++) {
                    int checkCol = this.column - offsetCol;
                    int checkRow = this.row - offsetRow;
                    Unit.game.map.tiles[checkRow][checkCol].refreshNeighbors();
                }
            }
            // For category 19, only the first overlay unit without a current action is
            // repositioned; the break stops after that one.
            if (unitType.category == 19) {
                MapTile baseTile = Unit.game.map.tiles[this.row][this.column];
                if (baseTile.overlay != null) {
                    Vector children = baseTile.overlay.units;
                    for (int i = 0; i < children.size(); i++) {
                        Unit2 child = (Unit2) children.elementAt(i);
                        if (child.currentAction == null) {
                            child.refreshPosition();
                            break;
                        }
                    }
                }
            }
            if (!Unit.game.map.loading && Unit.game.map.enabled) {
                Unit.game.map.refresh();
                Unit.game.map.updateDistrictBonuses(Unit.game.map.tiles[this.row][this.column].overlay);
                Unit.game.screen.refresh();
            }
        }
    }

    /**
     * type must be non-null. Elements of unitList are cast to Unit2 here.
     */
    public final void destroy() {
        app.model.Unit unitType = this.type;
        // Only types with flag 32768 release the units that target or act on this object; each
        // released unit is then replanned, or has its orders cleared if planning fails.
        if (unitType.hasFlag(32768)) {
            for (int unitIndex = 0; unitIndex < Unit.game.unitList.size(); unitIndex++) {
                Unit2 other = (Unit2) Unit.game.units.elementAt(unitIndex);
                if (other.target == this) {
                    other.clearTargets();
                    other.resetAnimation();
                    other.target = null;
                    if (!other.planMove()) {
                        other.clearOrders();
                    }
                }
                if (other.currentAction == this) {
                    other.clearTargets();
                    other.resetAnimation();
                    other.currentAction = null;
                    if (!other.planMove()) {
                        other.clearOrders();
                    }
                }
            }
        }
        // Links are dropped before the tiles are cleared, so tick will stop the animation if this
        // object is ticked again.
        this.linked.clear();
        for (int offsetRow = 0; offsetRow < unitType.getHeight(); offsetRow++) {
            for (int offsetCol = 0; offsetCol < unitType.getWidth(); offsetCol++) {
                int checkCol = this.column - offsetCol;
                int checkRow = this.row - offsetRow;
                Unit.game.map.tiles[checkRow][checkCol].removeCenter();
            }
        }
        // The anchor tile is fetched again to reach its overlay for the district update below.
        MapTile baseTile = Unit.game.map.tiles[this.row][this.column];
        baseTile.removeCenter();
        // Removing the object from both lists is harmless when it is in only one of them, or in
        // neither.
        Unit.game.map.placedItems.removeElement(this);
        Unit.game.map.conveyors.removeElement(this);
        if (!Unit.game.map.loading && Unit.game.map.enabled) {
            Unit.game.map.refresh();
            Unit.game.map.updateDistrictBonuses(baseTile.overlay);
            Unit.game.screen.refresh();
        }
    }

    /**
     * Clears the same footprint as destroy but calls removeTop, and it neither releases targeting
     * units nor clears links.
     */
    public final void removeFromTop() {
        app.model.Unit unitType = this.type;
        for (int offsetRow = 0; offsetRow < unitType.getHeight(); offsetRow++) {
            for (int offsetCol = 0; offsetCol < unitType.getWidth(); offsetCol++) {
                int checkCol = this.column - offsetCol;
                int checkRow = this.row - offsetRow;
                Unit.game.map.tiles[checkRow][checkCol].removeTop();
            }
        }
        MapTile baseTile = Unit.game.map.tiles[this.row][this.column];
        baseTile.removeTop();
        Unit.game.map.placedItems.removeElement(this);
        Unit.game.map.conveyors.removeElement(this);
        if (!Unit.game.map.loading && Unit.game.map.enabled) {
            Unit.game.map.refresh();
            Unit.game.map.updateDistrictBonuses(baseTile.overlay);
            Unit.game.screen.refresh();
        }
    }

    /**
     * Mirror of removeFromTop that calls removeBottom on each footprint tile and on the anchor.
     */
    public final void removeFromBottom() {
        app.model.Unit unitType = this.type;
        for (int offsetRow = 0; offsetRow < unitType.getHeight(); offsetRow++) {
            for (int offsetCol = 0; offsetCol < unitType.getWidth(); offsetCol++) {
                int checkCol = this.column - offsetCol;
                int checkRow = this.row - offsetRow;
                Unit.game.map.tiles[checkRow][checkCol].removeBottom();
            }
        }
        MapTile baseTile = Unit.game.map.tiles[this.row][this.column];
        baseTile.removeBottom();
        Unit.game.map.placedItems.removeElement(this);
        Unit.game.map.conveyors.removeElement(this);
        if (!Unit.game.map.loading && Unit.game.map.enabled) {
            Unit.game.map.refresh();
            Unit.game.map.updateDistrictBonuses(baseTile.overlay);
            Unit.game.screen.refresh();
        }
    }

    /**
     * Reads repairTime from the resolved type, not from the stored catalog entry.
     */
    public final int getCapacity() {
        app.model.Unit info = getTypeInfo();
        return info.repairTime;
    }

    public final boolean isMoving() {
        return this.countdown > 0;
    }

    /**
     * Call once, after every unit is loaded, because the indices refer to game.units. linked is
     * replaced before the null check, so a second call leaves it empty.
     */
    public final void relinkTargets() {
        this.linked = new ObjectList();
        if (this.linkIndices != null) {
            for (int i = 0; i < this.linkIndices.length; i++) {
                int unitIndex = this.linkIndices[i];
                // -1 marks a link that save could not find in the unit list.
                if (unitIndex != -1) {
                    Unit2 other = (Unit2) Unit.game.units.elementAt(unitIndex);
                    this.linked.add(other);
                }
            }
            if (this.linkIndices.length > 0) {
                // drop duplicates, then keep only links standing on this unit with a matching type id
                ObjectList filtered = new ObjectList();
                for (int i = 0; i < this.linked.size; i++) {
                    Unit2 other = (Unit2) this.linked.elements[i];
                    if (!filtered.contains(other)) {
                        filtered.add(other);
                    }
                }
                this.linked.clear();
                // Walking backwards keeps removeAt from shifting entries that have not been
                // checked yet.
                for (int i = filtered.size - 1; i >= 0; i--) {
                    Unit2 other = (Unit2) filtered.elements[i];
                    // A link survives only if it stands on this object's tile and its breedCount
                    // equals this object's type id.
                    if (other.tileX != this.column || other.tileY != this.row || this.getTypeId() != other.breedCount) {
                        filtered.removeAt(i);
                    }
                }
                this.linked = filtered;
            }
            this.linkIndices = null;
        }
    }

    /**
     * Distances are computed from this object's tile; each map.pathPoints entry is an x, y pair,
     * turned into a tile and passed to findPath as a destination.
     */
    public final void computePath() {
        this.pathStale = false;
        int[][][] pathTiles = Unit.game.map.computeDistances(this.column, this.row);
        int[][] routePoints = Unit.game.map.pathPoints;
        Vector pathVector = new Vector();
        for (int i = 0; i < routePoints.length; i++) {
            int x = routePoints[i][0];
            int y = routePoints[i][1];
            MapTile target = Unit.game.map.tiles[y][x];
            pathVector.addElement(target);
        }
        MapTile[] destArray = Unit.game.toTileArray(pathVector);
        this.path = Unit.game.findPath(destArray, pathTiles);
        this.pathTimes = new int[this.path.length];
        for (int i = 0; i < this.path.length; i++) {
            // Each time is the first cost at that tile divided by 10 with truncation, so a cost of
            // 57 becomes 5.
            this.pathTimes[i] = Unit.game.getCosts(pathTiles, this.path[i].col, this.path[i].row)[0] / 10;
        }
    }

    /**
     * A moving object gets no tile defense; a stationary one gets its anchor tile's defense.
     */
    public final int getTerrainCost() {
        if (isMoving()) {
            return 0;
        } else {
            return Unit.game.map.tiles[this.row][this.column].getDefense();
        }
    }

    /**
     * Reads ammoPerShot from the resolved type.
     */
    public final int getReload() {
        app.model.Unit info = getTypeInfo();
        return info.ammoPerShot;
    }

    /**
     * The equipment sum is capped at 999 first, then the total is capped again: a base of 950 with
     * 80 from extras gives 1030, which returns 999.
     */
    public final int getAttack() {
        int total = 0;
        MapTile[][] grid = Unit.game.map.tiles;
        int gridRow = this.row;
        int gridCol = this.column;
        app.model.Unit baseType = this.type;
        if (baseType != null) {
            total = 0 + baseType.getAttack(false);
            total += baseType.getAttackBonus();
        }
        int bonus = 0;
        for (int i = 0; i < this.equipped.length; i++) {
            if (this.equipped[i] != 0) {
                bonus += Unit.game.extraTypes[i].attackValue;
            }
        }
        if (bonus > 999) {
            bonus = 999;
        }
        total += bonus;
        if (total > 999) {
            total = 999;
        }
        return total;
    }

    /**
     * Same two caps as getAttack, using the type's defense and the extras' defenseValue.
     */
    public final int getDefense() {
        int total = 0;
        MapTile[][] grid = Unit.game.map.tiles;
        int gridRow = this.row;
        int gridCol = this.column;
        app.model.Unit baseType = this.type;
        if (baseType != null) {
            total = 0 + baseType.getDefense(false);
            total += baseType.getDefenseBonus();
        }
        int bonus = 0;
        for (int i = 0; i < this.equipped.length; i++) {
            if (this.equipped[i] != 0) {
                bonus += Unit.game.extraTypes[i].defenseValue;
            }
        }
        if (bonus > 999) {
            bonus = 999;
        }
        total += bonus;
        if (total > 999) {
            total = 999;
        }
        return total;
    }

    /**
     * Sums the type's speed and speed bonus with the extras' speedValue, under the same two caps.
     */
    public final int getRange() {
        int total = 0;
        MapTile[][] grid = Unit.game.map.tiles;
        int gridRow = this.row;
        int gridCol = this.column;
        app.model.Unit baseType = this.type;
        if (baseType != null) {
            total = 0 + baseType.getSpeed(false);
            total += baseType.getSpeedBonus();
        }
        int bonus = 0;
        for (int i = 0; i < this.equipped.length; i++) {
            if (this.equipped[i] != 0) {
                bonus += Unit.game.extraTypes[i].speedValue;
            }
        }
        if (bonus > 999) {
            bonus = 999;
        }
        total += bonus;
        if (total > 999) {
            total = 999;
        }
        return total;
    }

    /**
     * Sums the type's range and range bonus with the extras' rangeValue, under the same two caps.
     */
    public final int getHealth() {
        int total = 0;
        MapTile[][] grid = Unit.game.map.tiles;
        int gridRow = this.row;
        int gridCol = this.column;
        app.model.Unit baseType = this.type;
        if (baseType != null) {
            total = 0 + baseType.getRange(false);
            total += baseType.getRangeBonus();
        }
        int bonus = 0;
        for (int i = 0; i < this.equipped.length; i++) {
            if (this.equipped[i] != 0) {
                bonus += Unit.game.extraTypes[i].rangeValue;
            }
        }
        if (bonus > 999) {
            bonus = 999;
        }
        total += bonus;
        if (total > 999) {
            total = 999;
        }
        return total;
    }

    /**
     * Equipment armor only, with no type part; getStrength adds it when asked.
     */
    public final int getBonusArmor() {
        int total = 0;
        for (int i = 0; i < this.equipped.length; i++) {
            if (this.equipped[i] != 0) {
                total += Unit.game.extraTypes[i].armorValue;
            }
        }
        if (total > 999) {
            total = 999;
        }
        return total;
    }

    /**
     * Type critical plus the extras' moraleValue, under the same two caps.
     */
    public final int getMorale() {
        int total = 0;
        MapTile[][] grid = Unit.game.map.tiles;
        int gridRow = this.row;
        int gridCol = this.column;
        app.model.Unit baseType = this.type;
        if (baseType != null) {
            total = 0 + baseType.getCritical();
        }
        int bonus = 0;
        for (int i = 0; i < this.equipped.length; i++) {
            if (this.equipped[i] != 0) {
                bonus += Unit.game.extraTypes[i].moraleValue;
            }
        }
        if (bonus > 999) {
            bonus = 999;
        }
        total += bonus;
        if (total > 999) {
            total = 999;
        }
        return total;
    }

    /**
     * Uses the parent type's name when getParentIndex maps the id, so derived types share their
     * parent's label. A type named X with index 3 gives "X #3", and a null type gives an empty
     * string.
     */
    public final String getLabel() {
        String label;
        app.model.Unit baseType = this.type;
        if (baseType == null) {
            label = "";
        } else {
            int mappedId = Unit.game.getParentIndex(baseType.id);
            if (mappedId != -1) {
                baseType = Unit.game.unitTypes[mappedId];
            }
            if (this.index == -1) {
                label = baseType.name;
            } else {
                label = baseType.name + " #" + this.index;
            }
        }
        return label;
    }

    /** Whether the map has closed the building for the night (closed). */
    public final boolean isClosed() {
        return this.closed;
    }

    /** The object's variant: its facing (getStatus), which a layout's directions index. */
    public final int variant() {
        return getStatus();
    }

    /** Its type is special (app.model.Unit.isSpecial): a multi-tile one is drawn from every tile. */
    public final boolean isSpecial() {
        return this.type != null && this.type.isSpecial();
    }

    /** How far its icon is lifted: the height of its tile. */
    public final int getIconOffset() {
        return Unit.game.map.tiles[this.row][this.column].getHeight();
    }
}
