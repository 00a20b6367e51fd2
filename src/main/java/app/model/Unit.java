/*
 * Holds one unit type read from a tab-separated table row, together with its changing progress:
 * level, experience, six stat bonuses, state, cursor and the canAct flag. The constructor fills
 * the table fields and reshapes three grids to rows x columns, with -1 marking empty cells. A type
 * may chain to a parent through world.getParentIndex. The stat, bonus and experience methods first
 * climb that chain to its root and read or write the root's fields, so one chain keeps one set of
 * progress. The total* methods add up the stats of every type named in the root's placement grid,
 * capped at 999.
 */
package app.model;

import app.core.Game;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import ralrarex.android.util.DataIo;
import ralrarex.android.util.StringUtil;

public final class Unit extends BaseRecord {
    /**
     * Read from column 53 and not used by any method here.
     */
    public int hitCount;
    public int id;
    /** The table index (id), as a tile's getInfo() hands it to a unit's targetIndex. */
    public int index;
    /**
     * The six bonuses are changed only on the root of a parent chain, through the add* and boost*
     * methods. Each add is bounded at 999, reset sets them to 0, and they are saved only when
     * hasFlag(32) holds.
     */
    private int attackBonus;
    private int defenseBonus;
    private int speedBonus;
    private int rangeBonus;
    private int accuracyBonus;
    private int criticalBonus;
    public int columns;
    /**
     * Set true by setState only when a root type moves into state 1, and cleared by reset.
     */
    public boolean canAct;
    public int cursorX;
    public int cursorY;
    /**
     * Starts at 1 after reset. gainExp recomputes it from exp, and every stat formula uses level -
     * 1, so level 1 leaves the base value unchanged.
     */
    public int level;
    public int axis;
    public String name;
    public String description;
    public int category;
    /**
     * reset sets it to 1 when hasFlag(1) holds and to 0 otherwise. It is saved as a single byte.
     */
    public int state;
    public int exp;
    /**
     * Ascending exp totals, one for each level after 1. An empty array turns off experience gain
     * in gainExp and makes getExpToNext return -1.
     */
    public int[] expThresholds;
    public int objectId;
    public int ammo;
    public int statusBonus;
    public int recoveryBase;
    public int buildTime;
    public int rows;
    public int repairTime;
    public String iconPath;
    public int slot;
    public int tier;
    public int cooldown;
    public int gaugeBonus;
    public int luck;
    public int healCost;
    public int baseAccuracy;
    public int baseCritical;
    public int traitId;
    public int baseDefense;
    public int statusBase;
    public int type;
    /**
     * Used as an index into world.unitTypes by getBaseType, with -1 meaning none.
     */
    public int repairRate;
    public int baseAttack;
    public int stamina;
    public int baseSpeed;
    /**
     * After construction it is rows x columns and holds recordId in the bottom-right cell whenever
     * the row gave one cell or none.
     */
    public int[][] moveGrid;
    public int maxLevel;
    public int sellPrice;
    public int fatigue;
    public int sellBonus;
    public int placeKind;
    public int minLevel;
    public int rank;
    /**
     * After construction it is rows x columns. Each cell that is not -1 is used directly as an
     * index into world.unitTypes by the total* methods, and the count of such cells decides
     * isSpecial.
     */
    public int[][] placementGrid;
    public int[][] slots;
    public int tileGroup;
    /**
     * Reshaped the same way as placementGrid, but its one-cell default is reserve rather than
     * recordId.
     */
    public int[][] effectGrid;
    /**
     * Shared by every Unit. The first constructor call sets it from Game.getInstance(), and every
     * parent lookup goes through it, so a Unit made with the no-argument constructor before any
     * parsed one has no world.
     */
    public static Game world;
    public int moveCost;
    public int baseRange;
    public int direction;
    public int linkId;
    public int elementB;
    /** elementB under the name the board's wall setup reads. */
    public int wallExtra;
    public int elementA;
    public int gaugeGain;
    /**
     * hasMultipleElements counts only its low four bits.
     */
    public int typeFlags;
    public int sightRange;
    public int variant;
    // Columns of the chip table that MapScreen reads: sprite (the chip sheets' sprite) is column 63,
    // price, removeCost, buildFlags (16: 撤除 may take it), doorItem and linkedItem (a wall's door,
    // a door's priced item) 64-68; the others are not yet identified in chips.txt.
    public int sprite = -1, altSprite = -1, overSprite = -1, imageIndex, price, removeCost, layoutIndex = -1, itemIndex = -1;
    public int rotations, usageFlags, directions, buildFlags, linkedItem = -1, doorItem = -1, blueprintId = -1, owner, kind, owned;
    public int[] dirSprites = new int[0], requirements = new int[0];
    /** A room's combo rule for this type (District.refreshRates): the count it needs and the curse (missions) it then takes, -1 none; no column feeds them. */
    public int requiredCount, missionIndex = -1;
    public boolean marked;
    public int terrainBonusRandom;
    public int timer;
    public int recoveryBonus;
    public int ammoPerShot;
    /**
     * Clamped to at least 0 at the end of the constructor, after it has already seeded effectGrid.
     */
    public int reserve;
    public int terrainBonus;
    public int bonusCurve[];
    public int[][] trapGrid;

    public Unit() {
    }

    /**
     * Needs a line with at least 69 tab-separated columns, numbered 0 to 68. A missing column
     * throws ArrayIndexOutOfBoundsException, and a non-numeric value in an integer column throws
     * NumberFormatException, so a bad row stops parsing.
     */
    public Unit(int id, String line) {
        // Only the first parsed unit sets the shared world; every later instance reuses it.
        if (this.world == null) {
            this.world = Game.getInstance();
        }

        this.id = id;
        this.index = id;
        // The floor a chip lays is its own type (MapTile.getOwner gives a cell's): roomCost pays for
        // the cells of another floor where the chip may be laid.
        this.owner = id;
        String[] parts = StringUtil.split(line, "\t", true);
        // recordId comes from the row itself, while id and index hold the constructor argument.
        // Both grid defaults and the parent lookups use recordId.
        this.recordId = Integer.parseInt(parts[0]);
        this.name = parts[1];
        this.description = parts[2];
        this.category = Integer.parseInt(parts[3]);
        this.axis = Integer.parseInt(parts[4]);
        this.type = Integer.parseInt(parts[5]);
        this.moveGrid = Game.parseIntGrid(parts[6]);
        this.reserve = Integer.parseInt(parts[7]);
        this.placeKind = Integer.parseInt(parts[8]);
        this.placementGrid = Game.parseIntGrid(parts[9]);
        this.effectGrid = Game.parseIntGrid(parts[10]);
        this.slots = Game.parseIntGrid(parts[11]);
        this.stamina = Integer.parseInt(parts[12]);
        this.columns = Integer.parseInt(parts[13]);
        this.rows = Integer.parseInt(parts[14]);
        this.sightRange = Integer.parseInt(parts[15]);
        this.moveCost = Integer.parseInt(parts[16]);
        this.baseAccuracy = Integer.parseInt(parts[17]);
        this.baseCritical = Integer.parseInt(parts[18]);
        this.baseAttack = Integer.parseInt(parts[19]);
        this.baseDefense = Integer.parseInt(parts[20]);
        this.baseSpeed = Integer.parseInt(parts[21]);
        this.baseRange = Integer.parseInt(parts[22]);
        this.tier = Integer.parseInt(parts[23]);
        this.iconPath = parts[24];
        this.healCost = Integer.parseInt(parts[25]);
        this.sellPrice = Integer.parseInt(parts[26]);
        this.buildTime = Integer.parseInt(parts[27]);
        this.repairTime = Integer.parseInt(parts[28]);
        this.ammo = Integer.parseInt(parts[29]);
        this.ammoPerShot = Integer.parseInt(parts[30]);
        this.terrainBonus = Integer.parseInt(parts[31]);
        this.terrainBonusRandom = Integer.parseInt(parts[32]);
        this.slot = Integer.parseInt(parts[33]);
        this.rank = Integer.parseInt(parts[34]);
        this.minLevel = Integer.parseInt(parts[35]);
        this.maxLevel = Integer.parseInt(parts[36]);
        this.statusBase = Integer.parseInt(parts[37]);
        this.statusBonus = Integer.parseInt(parts[38]);
        this.recoveryBase = Integer.parseInt(parts[39]);
        this.recoveryBonus = Integer.parseInt(parts[40]);
        this.direction = Integer.parseInt(parts[41]);
        this.fatigue = Integer.parseInt(parts[42]);
        this.luck = Integer.parseInt(parts[43]);
        this.expThresholds = Game.parseIntArray(parts[44]);
        this.timer = Integer.parseInt(parts[45]);
        this.cooldown = Integer.parseInt(parts[46]);
        this.objectId = Integer.parseInt(parts[47]);
        this.tileGroup = Integer.parseInt(parts[48]);
        this.sellBonus = Integer.parseInt(parts[49]);
        this.repairRate = Integer.parseInt(parts[50]);
        this.trapGrid = Region.parseGrid(parts[51]);
        this.flags = Integer.parseInt(parts[52]);
        this.hitCount = Integer.parseInt(parts[53]);
        this.typeFlags = Integer.parseInt(parts[54]);
        this.elementA = Integer.parseInt(parts[55]);
        this.elementB = Integer.parseInt(parts[56]);
        this.wallExtra = this.elementB;
        this.linkId = Integer.parseInt(parts[57]);
        this.gaugeGain = Integer.parseInt(parts[58]);
        this.gaugeBonus = Integer.parseInt(parts[59]);
        this.traitId = Integer.parseInt(parts[60]);
        this.bonusCurve = Game.parseIntArray(parts[61]);
        this.variant = Integer.parseInt(parts[62]);
        // the chip type (chiptype.txt) whose layout a unit using the chip follows
        this.layoutIndex = this.variant;
        this.sprite = Integer.parseInt(parts[63]);
        this.price = Integer.parseInt(parts[64]);
        this.removeCost = Integer.parseInt(parts[65]);
        this.buildFlags = Integer.parseInt(parts[66]);
        this.doorItem = Integer.parseInt(parts[67]);
        this.linkedItem = Integer.parseInt(parts[68]);
        // An empty grid becomes a single cell, so the size test below can read row 0. The lone
        // value is then replaced during reshaping.
        if (this.placementGrid.length == 0) {
            this.placementGrid = new int[][] { new int[] { this.recordId } };
        }
        if (this.moveGrid.length == 0) {
            this.moveGrid = new int[][] { new int[] { this.recordId } };
        }

        // The effect grid defaults to reserve instead of recordId.
        if (this.effectGrid.length == 0) {
            this.effectGrid = new int[][] { new int[] { this.reserve } };
        }

        // Expand each grid to rows x columns, empty cells are -1; rows shorter than the grid are right-aligned
        int[][] placementTiles = new int[this.rows][this.columns];
        // Pre-fill with -1 so cells the source grid does not reach read as empty.
        for (int manhattanDistance = 0; manhattanDistance < placementTiles.length; manhattanDistance++)
            for (int i2 = 0; i2 < placementTiles[manhattanDistance].length; i2++)
                placementTiles[manhattanDistance][i2] = -1;


        // A grid with more than one cell is copied row by row. Any row that needs copying must fit
        // within rows and columns, or the copy goes out of bounds.
        if (this.placementGrid.length * this.placementGrid[0].length > 1) {
            for (int manhattanDistance = 0; manhattanDistance < this.placementGrid.length; manhattanDistance++)
                for (int i2 = 0; i2 < this.placementGrid[manhattanDistance].length; i2++)
                    if (this.placementGrid[manhattanDistance].length == placementTiles[manhattanDistance].length) {
                        placementTiles[manhattanDistance][i2] = this.placementGrid[manhattanDistance][i2];
                    } else {
                        // A row shorter than columns is right-aligned. For example, with columns 3
                        // the source row [5, 6] becomes [-1, 5, 6]: offset 3 - 2 = 1, so i2 0
                        // lands in cell 1.
                        placementTiles[manhattanDistance][placementTiles[manhattanDistance].length - this.placementGrid[manhattanDistance].length + i2] = this.placementGrid[manhattanDistance][i2];
                    }
            this.placementGrid = placementTiles;
        } else {
            // A one-cell source keeps only the -1 fill plus recordId in the bottom-right corner.
            // For example, rows 2 and columns 2 give [[-1, -1], [-1, recordId]]. This needs rows
            // and columns of at least 1.
            this.placementGrid = placementTiles;
            this.placementGrid[this.rows - 1][this.columns - 1] = this.recordId;
        }
        placementTiles = new int[this.rows][this.columns];
        for (int manhattanDistance = 0; manhattanDistance < placementTiles.length; manhattanDistance++)
            for (int i2 = 0; i2 < placementTiles[manhattanDistance].length; i2++)
                placementTiles[manhattanDistance][i2] = -1;

        // Same reshaping for effectGrid, reusing a freshly filled scratch array so the grids do
        // not share rows.
        if (this.effectGrid.length * this.effectGrid[0].length > 1) {
            for (int manhattanDistance = 0; manhattanDistance < this.effectGrid.length; manhattanDistance++)
                for (int i2 = 0; i2 < this.effectGrid[manhattanDistance].length; i2++)
                    if (this.effectGrid[manhattanDistance].length == placementTiles[manhattanDistance].length) {
                        placementTiles[manhattanDistance][i2] = this.effectGrid[manhattanDistance][i2];
                    } else {
                        placementTiles[manhattanDistance][placementTiles[manhattanDistance].length - this.effectGrid[manhattanDistance].length + i2] = this.effectGrid[manhattanDistance][i2];
                    }
            this.effectGrid = placementTiles;
        } else {
            this.effectGrid = placementTiles;
            this.effectGrid[this.rows - 1][this.columns - 1] = this.reserve;
        }
        placementTiles = new int[this.rows][this.columns];
        for (int manhattanDistance = 0; manhattanDistance < placementTiles.length; manhattanDistance++)
            for (int i2 = 0; i2 < placementTiles[manhattanDistance].length; i2++)
                placementTiles[manhattanDistance][i2] = -1;

        // Same reshaping for moveGrid, whose one-cell default is recordId again.
        if (this.moveGrid.length * this.moveGrid[0].length > 1) {
            for (int manhattanDistance = 0; manhattanDistance < this.moveGrid.length; manhattanDistance++)
                for (int i2 = 0; i2 < this.moveGrid[manhattanDistance].length; i2++)
                    if (this.moveGrid[manhattanDistance].length == placementTiles[manhattanDistance].length) {
                        placementTiles[manhattanDistance][i2] = this.moveGrid[manhattanDistance][i2];
                    } else {
                        placementTiles[manhattanDistance][placementTiles[manhattanDistance].length - this.moveGrid[manhattanDistance].length + i2] = this.moveGrid[manhattanDistance][i2];
                    }
            this.moveGrid = placementTiles;
        } else {
            this.moveGrid = placementTiles;
            this.moveGrid[this.rows - 1][this.columns - 1] = this.recordId;
        }

        // Done after effectGrid is built, so a negative reserve can still be stored in that grid's
        // corner cell.
        if (this.reserve < 0) {
            this.reserve = 0;
        }

        // Reset from the reshaped placementGrid, which getWidth and getHeight also compare
        // against.
        this.rows = this.placementGrid.length;
        this.columns = this.placementGrid[0].length;
    }

    /**
     * Sums getRange(true) of each type named in the root's placementGrid. For example, cells
     * naming types with ranges 400, 350 and 300 give 1050, which is returned as 999. The parent
     * chain must end at -1, or the climb never stops.
     */
    public final int totalRange() {
        // Follow the parent chain up to the root unit
        Unit parent = this;
        int manhattanDistance;
        while ((manhattanDistance = this.world.getParentIndex(parent.recordId)) != -1)
            parent = this.world.unitTypes[manhattanDistance];
        int i2 = 0;
        for (int i3 = 0; i3 < parent.placementGrid.length; i3++)
            for (int i4 = 0; i4 < parent.placementGrid[i3].length; i4++)
                if (parent.placementGrid[i3][i4] != -1) {
                    manhattanDistance = parent.placementGrid[i3][i4];
                    i2 += this.world.unitTypes[manhattanDistance].getRange(true);
                }
        return i2 > 999 ? 999 : i2;
    }

    /**
     * Same as totalRange, but adds getCritical, which always includes the critical bonus.
     */
    public final int totalCritical() {
        Unit parent = this;
        int manhattanDistance;
        while ((manhattanDistance = this.world.getParentIndex(parent.recordId)) != -1)
            parent = this.world.unitTypes[manhattanDistance];
        int i2 = 0;
        for (int i3 = 0; i3 < parent.placementGrid.length; i3++)
            for (int i4 = 0; i4 < parent.placementGrid[i3].length; i4++)
                if (parent.placementGrid[i3][i4] != -1) {
                    manhattanDistance = parent.placementGrid[i3][i4];
                    i2 += this.world.unitTypes[manhattanDistance].getCritical();
                }
        return i2 > 999 ? 999 : i2;
    }

    /**
     * Same as totalRange, but adds getAccuracy, which always includes the accuracy bonus.
     */
    public final int totalAccuracy() {
        Unit parent = this;
        int manhattanDistance;
        while ((manhattanDistance = this.world.getParentIndex(parent.recordId)) != -1)
            parent = this.world.unitTypes[manhattanDistance];
        int i2 = 0;
        for (int i3 = 0; i3 < parent.placementGrid.length; i3++)
            for (int i4 = 0; i4 < parent.placementGrid[i3].length; i4++)
                if (parent.placementGrid[i3][i4] != -1) {
                    manhattanDistance = parent.placementGrid[i3][i4];
                    i2 += this.world.unitTypes[manhattanDistance].getAccuracy();
                }
        return i2 > 999 ? 999 : i2;
    }

    /**
     * Uses the root's values: (base + (level - 1)) * (level - 1 + 10) / 10, truncated. For
     * example, baseAttack 20 at level 3 gives 22 * 12 / 10 = 26.4, so 26. With flag set it adds
     * the root's attack bonus, and any result above 999 becomes 999.
     */
    public final int getAttack(boolean flag) {
        Unit parent = this;
        int i2 = 999;
        int i3;
        while ((i3 = this.world.getParentIndex(parent.recordId)) != -1)
            parent = this.world.unitTypes[i3];
        int i5 = (int) ((parent.baseAttack + (parent.level - 1)) * (parent.level - 1 + 10) / 10.0F);
        if (flag) {
            i5 += parent.getAttackBonus();
        }
        return i5 <= 999 ? i5 : i2;
    }

    /**
     * Acts on this instance only, not on the root of its chain. It clears progress back to level 1
     * with no experience or bonuses.
     */
    public final void reset() {
        this.cursorX = 0;
        this.cursorY = 0;
        this.level = 1;
        this.canAct = false;
        this.state = 0;
        if (hasFlag(1)) {
            this.state = 1;
        }

        Game.getInstance();
        this.attackBonus = 0;
        this.defenseBonus = 0;
        this.speedBonus = 0;
        this.rangeBonus = 0;
        this.accuracyBonus = 0;
        this.criticalBonus = 0;
        this.exp = 0;
    }

    /**
     * canAct turns on only on a change into state 1 from another state, and only for a type with
     * no parent. Every other change leaves canAct as it was before the new state is stored.
     */
    public final void setState(int flag) {
        if (this.state != 1 && flag == 1) {
            this.canAct = true;
            if (this.world.getParentIndex(this.recordId) != -1) this.canAct = false;
        }
        this.state = flag;
    }

    /**
     * Must read fields in the same order writeState writes them: int exp, byte state, then, only
     * when hasFlag(32) holds, cursorX, cursorY, level, the six bonuses and canAct. Like writeState
     * it works on this instance, not the chain root.
     */
    public final void readState(InputStream inputStream) {
        this.exp = DataIo.readInt(inputStream);
        this.state = DataIo.readByte(inputStream);
        if (hasFlag(32)) {
            this.cursorX = DataIo.readInt(inputStream);
            this.cursorY = DataIo.readInt(inputStream);
            this.level = DataIo.readByte(inputStream);
            this.attackBonus = DataIo.readShort(inputStream);
            this.defenseBonus = DataIo.readShort(inputStream);
            this.speedBonus = DataIo.readShort(inputStream);
            this.rangeBonus = DataIo.readShort(inputStream);
            this.accuracyBonus = DataIo.readShort(inputStream);
            this.criticalBonus = DataIo.readShort(inputStream);
            this.canAct = DataIo.readBoolean(inputStream);
        }
    }

    /**
     * The casts narrow the values: state and level go out as one byte each and the bonuses as
     * shorts. The 999 bound keeps the bonuses within a short, but a level above 127 would not
     * survive as a Java byte.
     */
    public final void writeState(OutputStream outputStream) throws IOException {
        DataIo.writeInt(outputStream, this.exp);
        DataIo.writeByte(outputStream, (byte) this.state);
        if (hasFlag(32)) {
            DataIo.writeInt(outputStream, this.cursorX);
            DataIo.writeInt(outputStream, this.cursorY);
            DataIo.writeByte(outputStream, (byte) this.level);
            DataIo.writeShort(outputStream, (short) this.attackBonus);
            DataIo.writeShort(outputStream, (short) this.defenseBonus);
            DataIo.writeShort(outputStream, (short) this.speedBonus);
            DataIo.writeShort(outputStream, (short) this.rangeBonus);
            DataIo.writeShort(outputStream, (short) this.accuracyBonus);
            DataIo.writeShort(outputStream, (short) this.criticalBonus);
            DataIo.writeBoolean(outputStream, this.canAct);
        }
    }

    /**
     * The larger of columns and the length of the first placement row. After construction these
     * two are equal.
     */
    public final int getWidth() {
        Game.getInstance();
        int i2 = this.columns;
        return this.placementGrid[0].length > i2 ? this.placementGrid[0].length : i2;
    }

    /**
     * Same formula and 999 cap as getAttack, using baseDefense and the defense bonus.
     */
    public final int getDefense(boolean flag) {
        Unit parent = this;
        int i2 = 999;
        int i3;
        while ((i3 = this.world.getParentIndex(parent.recordId)) != -1)
            parent = this.world.unitTypes[i3];
        int i5 = (int) ((parent.baseDefense + (parent.level - 1)) * (parent.level - 1 + 10) / 10.0F);
        if (flag) {
            i5 += parent.getDefenseBonus();
        }
        return i5 <= 999 ? i5 : i2;
    }

    /** Footprint width, the row length of its slot numbering. */
    public final int getSize() {
        return getWidth();
    }

    /**
     * The larger of rows and the number of placement rows, which match after construction.
     */
    public final int getHeight() {
        Game.getInstance();
        int i2 = this.rows;
        return this.placementGrid.length > i2 ? this.placementGrid.length : i2;
    }

    /** The type named by repairRate (the base id), or null where it is -1. */
    public final Unit getBaseType() {
        return this.repairRate == -1 ? null : this.world.unitTypes[this.repairRate];
    }

    /**
     * Same formula and 999 cap as getAttack, using baseSpeed and the speed bonus.
     */
    public final int getSpeed(boolean flag) {
        Unit parent = this;
        int i2 = 999;
        int i3;
        while ((i3 = this.world.getParentIndex(parent.recordId)) != -1)
            parent = this.world.unitTypes[i3];
        int i5 = (int) ((parent.baseSpeed + (parent.level - 1)) * (parent.level - 1 + 10) / 10.0F);
        if (flag) {
            i5 += parent.getSpeedBonus();
        }
        return i5 <= 999 ? i5 : i2;
    }

    /**
     * Adds to the root's attack bonus. A negative amount is ignored, so this never lowers the
     * bonus, and the sum goes through Game.min against 999.
     */
    public final void addAttackBonus(int i2) {
        Unit parent = this;
        int i3;
        while ((i3 = this.world.getParentIndex(parent.recordId)) != -1) { parent = this.world.unitTypes[i3]; }
        if (i2 >= 0) {
            parent.attackBonus = Game.min(
                    parent.attackBonus + i2, 999);
        }
    }

    /**
     * Same formula and 999 cap as getAttack, using baseRange and the range bonus.
     */
    public final int getRange(boolean flag) {
        Unit parent = this;
        int i2 = 999;
        int i3;
        while ((i3 = this.world.getParentIndex(parent.recordId)) != -1)
            parent = this.world.unitTypes[i3];
        int i4 = (int) ((parent.baseRange + (parent.level - 1)) * (parent.level - 1 + 10) / 10.0F);
        if (flag) {
            i4 += parent.getRangeBonus();
        }
        return i4 <= 999 ? i4 : i2;
    }

    /**
     * Adds to the root's defense bonus, ignoring negative amounts.
     */
    public final void addDefenseBonus(int i2) {
        Unit parent = this;
        int i3;
        while ((i3 = this.world.getParentIndex(parent.recordId)) != -1) { parent = this.world.unitTypes[i3]; }
        if (i2 >= 0) {
            parent.defenseBonus = Game.min(
                    parent.defenseBonus + i2, 999);
        }
    }

    public final boolean canDefend() {
        // Tests bit 31 of the flags, since -2147483648 is 1 << 31.
        return hasFlag(-2147483648);
    }

    /**
     * Returns the experience still needed to reach the next threshold, or -1 when thresholds are
     * empty or the level is past them. For example, thresholds [10, 30] at level 1 with exp 4 give
     * 10 - 4 = 6, while level 3 gives -1.
     */
    public final int getExpToNext() {
        Unit parent = this;
        int i2;
        while ((i2 = this.world.getParentIndex(parent.recordId)) != -1) { parent = this.world.unitTypes[i2]; }
        return parent.expThresholds.length > 0 && parent.level - 1 < parent.expThresholds.length ? parent.expThresholds[parent.level - 1] - parent.exp : -1;
    }

    /**
     * Adds to the root's speed bonus, ignoring negative amounts.
     */
    public final void addSpeedBonus(int i2) {
        Unit parent = this;
        int i3;
        while ((i3 = this.world.getParentIndex(parent.recordId)) != -1) parent = this.world.unitTypes[i3];

        if (i2 >= 0) {
            parent.speedBonus = Game.min(
                    parent.speedBonus + i2, 999);
        }
    }

    /**
     * Returns the root's level while a threshold remains for that level, and 10 otherwise. For
     * example, with two thresholds, level 2 returns 2 and level 3 returns 10.
     */
    public final int getLevelCap() {
        Unit unit = this;
        int i2;
        while ((i2 = this.world.getParentIndex(unit.recordId)) != -1)
            unit = this.world.unitTypes[i2];

        return unit.expThresholds.length > 0 && unit.level - 1 < unit.expThresholds.length ? unit.level : 10;
    }

    /**
     * Adds to the root's range bonus, ignoring negative amounts.
     */
    public final void addRangeBonus(int i2) {
        Unit parent = this;
        int i3;
        while ((i3 = this.world.getParentIndex(parent.recordId)) != -1) { parent = this.world.unitTypes[i3]; }

        if (i2 >= 0) {
            parent.rangeBonus = Game.min(
                    parent.rangeBonus + i2, 999);
        }
    }

    /**
     * Adds one experience point to the root, up to 100000, then recomputes its level as 1 plus the
     * number of leading thresholds reached. For example, thresholds [10, 30, 60] with exp 30 give
     * level 3. This relies on ascending thresholds, since the count stops at the first one not
     * reached.
     */
    public final void gainExp() {
        Unit parent = this;

        int i2;
        while ((i2 = this.world.getParentIndex(parent.recordId)) != -1)
            parent = this.world.unitTypes[i2];

        if (parent.expThresholds.length == 0) {
            return;
        }
        parent.exp++;

        if(parent.exp >= 100000) parent.exp = 100000;

        int j = 1;
        for (int k = 0; k < parent.expThresholds.length; k++) {
            if (parent.exp >= parent.expThresholds[k]) {
                j++;
            } else {
                break;
            }
        }
        // A jump over several thresholds produces one message and one event 4, both for the final
        // level. Event 258 fires only if world.hasEvent(258) is false.
        if (j != parent.level) {
            String s = StringUtil.format("<co=FFFF00><0></co>升到了Lv<1>", parent.name + "\t" + j);
            this.world.showMessage(s);
            this.world.fireEvent(4, null, new int[] { parent.recordId });
            if (!this.world.hasEvent(258)) this.world.fireEvent(258, null, null);
        }

        // Set after the message so that the comparison above saw the old level.
        parent.level = j;

    }

    /**
     * getAttack already climbs to the root, so both branches give the root's attack with its
     * bonus.
     */
    public final int getEffectiveAttack() {
        int i2;
        if ((i2 = this.world.getParentIndex(this.recordId)) != -1) {
            return this.world.unitTypes[i2].getAttack(true);
        }
        return this.getAttack(true);
    }

    /**
     * The root's raw attack bonus, with anything above 999 reported as 999.
     */
    public final int getAttackBonus() {
        Unit parent = this;
        int i2 = 999;
        int i3;
        while ((i3 = this.world.getParentIndex(parent.recordId)) != -1)
            parent = this.world.unitTypes[i3];
        i3 = parent.attackBonus + 0;
        return i3 <= 999 ? i3 : i2;
    }

    /**
     * Like getEffectiveAttack, this gives the root's defense with its bonus.
     */
    public final int getEffectiveDefense() {
        int i2;
        if ((i2 = this.world.getParentIndex(this.recordId)) != -1) {
            return this.world.unitTypes[i2].getDefense(true);
        }
        return this.getDefense(true);
    }

    /**
     * The root's raw defense bonus, capped at 999.
     */
    public final int getDefenseBonus() {
        Unit parent = this;
        int i2 = 999;
        int i3;
        while ((i3 = this.world.getParentIndex(parent.recordId)) != -1) { parent = this.world.unitTypes[i3]; }
        i3 = parent.defenseBonus + 0;
        return i3 <= 999 ? i3 : i2;
    }

    /**
     * Gives the root's speed with its bonus.
     */
    public final int getEffectiveSpeed() {
        int i2;
        if ((i2 = this.world.getParentIndex(this.recordId)) != -1) {
            return this.world.unitTypes[i2].getSpeed(true);
        }
        return this.getSpeed(true);
    }

    /**
     * The root's raw speed bonus, capped at 999.
     */
    public final int getSpeedBonus() {
        Unit parent = this;
        int i2 = 999;
        int i3;
        while ((i3 = this.world.getParentIndex(parent.recordId)) != -1)
            parent = this.world.unitTypes[i3];
        i3 = parent.speedBonus + 0;
        return i3 <= 999 ? i3 : i2;
    }

    /**
     * Gives the root's range with its bonus.
     */
    public final int getEffectiveRange() {
        int i2;
        if ((i2 = this.world.getParentIndex(this.recordId)) != -1) {
            return this.world.unitTypes[i2].getRange(true);
        }
        return this.getRange(true);
    }

    /**
     * The root's raw range bonus, capped at 999.
     */
    public final int getRangeBonus() {
        Unit parent = this;
        int i2 = 999;
        int i3;
        while ((i3 = this.world.getParentIndex(parent.recordId)) != -1)
            parent = this.world.unitTypes[i3];
       i3 = parent.rangeBonus + 0;
        return i3 <= 999 ? i3 : i2;
    }

    /**
     * Gives the root's accuracy, which always includes the bonus.
     */
    public final int getEffectiveAccuracy() {
        int i2;
        if ((i2 = this.world.getParentIndex(this.recordId)) != -1) {
            return this.world.unitTypes[i2].getAccuracy();
        }
        return this.getAccuracy();
    }

    /**
     * Uses the same level formula as getAttack with baseAccuracy, and always adds the accuracy
     * bonus with no flag to turn it off. The bonus is first bounded to 999, then the sum is capped
     * at 999.
     */
    public final int getAccuracy() {
        Unit parent = this;
        int i3;
        while ((i3 = this.world.getParentIndex(parent.recordId)) != -1)
            parent = this.world.unitTypes[i3];
        int i2 = (int) ((parent.baseAccuracy + (parent.level - 1)) * (parent.level - 1 + 10) / 10.0F);
        while ((i3 = this.world.getParentIndex(parent.recordId)) != -1) parent = this.world.unitTypes[i3];

        int criticalBonus = parent.accuracyBonus + 0;
        if (criticalBonus > 999) {
            criticalBonus = 999;
        }

        int maxStat = i2 + criticalBonus;
        return maxStat <= 999 ? maxStat : 999;
    }

    /**
     * Gives the root's critical value, which always includes the bonus.
     */
    public final int getEffectiveCritical() {
        int i2;
        if ((i2 = this.world.getParentIndex(this.recordId)) != -1) {
            return this.world.unitTypes[i2].getCritical();
        }
        return this.getCritical();
    }

    /**
     * Uses the level formula with baseCritical and always adds the root's critical bonus, capping
     * both the bonus and the sum at 999.
     */
    public final int getCritical() {
        Unit parent = this;
        int i3;
        while ((i3 = this.world.getParentIndex(parent.recordId)) != -1) parent = this.world.unitTypes[i3];
        int i2 = (int) ((parent.baseCritical + (parent.level - 1)) * (parent.level - 1 + 10) / 10.0F);
        while ((i3 = this.world.getParentIndex(parent.recordId)) != -1) parent = this.world.unitTypes[i3];

        int criticalBonus = parent.criticalBonus + 0;
        if (criticalBonus > 999) {
            criticalBonus = 999;
        }

        int maxStat = i2 + criticalBonus;
        return maxStat <= 999 ? maxStat : 999;
    }

    /**
     * Raises the root's accuracy bonus by exactly one, through Game.min against 999.
     */
    public final void boostAccuracy() {
        Unit parent = this;
        int i2;
        while ((i2 = this.world.getParentIndex(parent.recordId)) != -1) parent = this.world.unitTypes[i2];

        parent.accuracyBonus = Game.min(parent.accuracyBonus + 1, 999);
    }

    /**
     * Raises the root's critical bonus by exactly one, through Game.min against 999.
     */
    public final void boostCritical() {
        Unit parent = this;
        int i2;
        while ((i2 = this.world.getParentIndex(parent.recordId)) != -1) parent = this.world.unitTypes[i2];

        parent.criticalBonus = Game.min(parent.criticalBonus + 1, 999);
    }

    /**
     * True when at least two of bits 0 to 3 of typeFlags are set. For example, typeFlags 0b0101
     * counts 2 and returns true, while 0b1000 counts 1.
     */
    public final boolean hasMultipleElements() {
        int elementMask = 0;
        for (int i2 = 0; i2 < 4; i2++) {
            if ((this.typeFlags & 1 << i2) != 0) {
                elementMask++;
            }
        }
        return elementMask > 1;
    }

    /**
     * Counts the cells that are not -1 in this type's own placementGrid, without climbing to a
     * parent. A one-cell row gives 1.
     */
    public final int countPlacedTiles() {
        int tileCount = 0;
        for (int i2 = 0; i2 < this.placementGrid.length; i2++) {
            for (int i3 = 0; i3 < this.placementGrid[i2].length; i3++) {
                if (this.placementGrid[i2][i3] != -1) {
                    tileCount++;
                }
            }
        }
        return tileCount;
    }

    /**
     * Sums getAttack(true) of each type named in the root's placementGrid, capped at 999.
     */
    public final int totalAttack() {
        Unit parent = this;
        int i2;
        while ((i2 = this.world.getParentIndex(parent.recordId)) != -1)
            parent = this.world.unitTypes[i2];
        int totalStat = 0;
        for (int i3 = 0; i3 < parent.placementGrid.length; i3++)
            for (int i4 = 0; i4 < parent.placementGrid[i3].length; i4++)
                if (parent.placementGrid[i3][i4] != -1) {
                    i2 = parent.placementGrid[i3][i4];
                    totalStat += this.world.unitTypes[i2].getAttack(true);
                }
        return totalStat > 999 ? 999 : totalStat;
    }

    /**
     * Sums getDefense(true) across the root's placement cells, capped at 999.
     */
    public final int totalDefense() {
        Unit parent = this;
        int i2;
        while ((i2 = this.world.getParentIndex(parent.recordId)) != -1)
            parent = this.world.unitTypes[i2];
        int totalStat = 0;
        for (int i3 = 0; i3 < parent.placementGrid.length; i3++)
            for (int i4 = 0; i4 < parent.placementGrid[i3].length; i4++)
                if (parent.placementGrid[i3][i4] != -1) {
                    i2 = parent.placementGrid[i3][i4];
                    totalStat += this.world.unitTypes[i2].getDefense(true);
                }
        return totalStat > 999 ? 999 : totalStat;
    }

    /**
     * Sums getSpeed(true) across the root's placement cells, capped at 999.
     */
    public final int totalSpeed() {
        Unit parent = this;
        int i2;
        while ((i2 = this.world.getParentIndex(parent.recordId)) != -1)
            parent = this.world.unitTypes[i2];
        int totalStat = 0;
        for (int i3 = 0; i3 < parent.placementGrid.length; i3++)
            for (int i4 = 0; i4 < parent.placementGrid[i3].length; i4++)
                if (parent.placementGrid[i3][i4] != -1) {
                    i2 = parent.placementGrid[i3][i4];
                    totalStat += this.world.unitTypes[i2].getSpeed(true);
                }
        return totalStat > 999 ? 999 : totalStat;
    }

    /**
     * Another name for hasFlag, with the same mask test.
     */
    public final boolean hasAttribute(int mask) {
        return hasFlag(mask);
    }

    /**
     * Built of several part chips (countPlacedTiles above 1): its layout is fixed, so the build
     * menu offers no turn, and each of its tiles is drawn.
     */
    public final boolean isSpecial() {
        // A type built from a one-cell row always counts 1 here, so only a row that supplied a
        // larger placement grid with two or more filled cells is special.
        return countPlacedTiles() > 1;
    }

    /** The turn marker shows over the cursor after a turn only for a type that turns. */
    public final boolean showsMarker() {
        // Exactly the opposite of isSpecial.
        return !isSpecial();
    }
}
