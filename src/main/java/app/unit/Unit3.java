/*
 * Models one resident built from an NpcRecord. init gives the resident a fresh uid and a name no
 * other listed unit has, then copies its base stats from the record. refreshSlots fills six slot
 * indexes into state.petTable. refreshSlots and setSlot derive from those slots the values that
 * draw and drawLabel pass to state.drawUnit. flags is a bit set of title indexes, and setFlag also
 * feeds it into the Game's peak counts. load and save share one fixed field order. One Game is
 * shared by all instances and is created on first construction, load or save.
 */
package app.unit;

import app.core.Game;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import ralrarex.android.ui.Canvas;
import ralrarex.android.util.DataIo;
import app.model.NpcRecord;
import app.model.Pet;

public class Unit3 {
    private static Game state;

    public int uid;
    public int dataIndex;
    public int mode;
    public String name;
    public String prefix;
    public int valueB;
    public int valueA;
    /**
     * Set from the record's age threshold; tier is the age index derived from it.
     */
    public int unitType;
    public int tier;
    public int cost;
    public int attackPower;
    public int defensePower;
    public int rangeMin;
    public int rangeMax;
    public int speed;
    public int flag;
    public int extraValueA;
    public int extraValueB;
    /**
     * The six slots hold petTable indexes, with -1 for empty. setSlot and getSlotItem number them
     * 0 primary, 1 extraSlotA, 2 extraSlotB, 3 secondary, 4 tertiary and 5 quaternary.
     */
    public int primarySlot;
    public int secondarySlot;
    public int extraSlotA;
    public int extraSlotB;
    public int tertiarySlot;
    public int quaternarySlot;
    public int baseAttack;
    public int baseDefense;
    public int baseRange;
    public int baseSpeed;
    public int maxOwned;
    public int category;
    public int era;
    /**
     * Comes from the gender offset for era and tier. draw uses it both to clip above the figure
     * and to shift the figure down.
     */
    public int panelHeight;
    public int maxOwnedUnique;
    public Unit3[] children;
    /**
     * Title bits: index n is bit n % 32 of word n / 32. Mode 0 units get four words, room for 128
     * titles, and other modes get none.
     */
    public int[] flags;
    /**
     * The -1 default makes getRankBonus return 0.
     */
    public int rank = -1;
    /** The item whose icon a festival row shows beside the unit as a companion. */
    public int itemId;

    public Unit3() {
        if (state == null)
            state = Game.create();
    }

    /**
     * All fields are filled by init from npcTable[dataIndex].
     */
    public Unit3(int mode, int dataIndex) {
        if (state == null)
            state = Game.create();

        this.init(mode, dataIndex);
    }

    /**
     * Returns false when any unit in list other than self has both this name and this prefix; a
     * null list counts as unique.
     */
    private static boolean isUnique(String name, String prefix, Vector list, Unit3 self) {
        if (list != null) {
            for (int i = 0; i < list.size(); ++i) {
                Unit3 other;
                if ((other = (Unit3) list.elementAt(i)) != self && other.name.equals(name) && other.prefix.equals(prefix)) {
                    return false;
                }
            }

            return true;
        } else {
            return true;
        }
    }

    /** The unit's mode 4 copy (left in other units' parent slots when it goes). */
    public static Unit3 snapshot(Unit2 unit) {
        return copy(unit);
    }

    /**
     * The copy takes the source uid as both uid and dataIndex. It keeps the display values and all
     * six slots. It gets an empty prefix, no flags, no children, zeroed base stats and rank -1.
     */
    public static Unit3 copy(Unit3 source) {
        Unit3 copy = new Unit3();
        copy.dataIndex = copy.uid = source.uid;
        copy.mode = 4;
        copy.maxOwned = source.maxOwned;
        copy.maxOwnedUnique = 0;
        copy.maxOwnedUnique = copy.baseAttack = 0;
        copy.maxOwnedUnique = copy.baseDefense = 0;
        copy.maxOwnedUnique = copy.baseRange = 0;
        copy.maxOwnedUnique = copy.baseSpeed = 0;
        copy.valueB = source.valueB;
        copy.valueA = source.valueA;
        copy.flag = source.flag;
        copy.attackPower = source.attackPower;
        copy.defensePower = source.defensePower;
        copy.rangeMin = source.rangeMin;
        copy.rangeMax = source.rangeMax;
        copy.speed = source.speed;
        copy.extraValueA = source.extraValueA;
        copy.extraValueB = source.extraValueB;
        copy.primarySlot = source.primarySlot;
        copy.secondarySlot = source.secondarySlot;
        copy.tertiarySlot = source.tertiarySlot;
        copy.quaternarySlot = source.quaternarySlot;
        copy.extraSlotA = source.extraSlotA;
        copy.extraSlotB = source.extraSlotB;
        copy.era = source.era;
        copy.panelHeight = source.panelHeight;
        copy.category = source.category;
        copy.prefix = "";
        copy.name = source.name;
        copy.unitType = source.unitType;
        copy.tier = source.tier;
        copy.cost = source.cost;
        copy.flags = new int[0];
        copy.children = new Unit3[0];
        return copy;
    }

    private void init(int mode, int dataIndex) {
        if (state.rng != null) {
            // The unit takes the counter's current value. The loop then moves the counter on until
            // it holds a value that no unit in units, waitingUnits, reserves or extras uses as
            // uid. Without an rng, uid stays 0.
            this.uid = state.rng.values[14];

            // advance the id counter until its value is not used by any known unit
            int free;
            do {
                // When the counter is Integer.MAX_VALUE - 1, adding one and taking the remainder
                // wraps it to 0.
                state.rng.values[14] = (state.rng.values[14] + 1) % Integer.MAX_VALUE;
                free = 1;

                int i;
                for (i = 0; i < state.units.size(); ++i) {
                    // The units list holds Unit2 entries; the other three lists are read as Unit3.
                    if (((Unit2) state.units.elementAt(i)).uid == state.rng.values[14]) {
                        free = 0;
                        break;
                    }
                }

                if (free != 0) {
                    for (i = 0; i < state.waitingUnits.size() && free != 0; ++i) {
                        if (((Unit3) state.waitingUnits.elementAt(i)).uid == state.rng.values[14]) {
                            free = 0;
                        }
                    }
                }

                if (free != 0) {
                    for (i = 0; i < state.reserves.size() && free != 0; ++i) {
                        if (((Unit3) state.reserves.elementAt(i)).uid == state.rng.values[14]) {
                            free = 0;
                        }
                    }
                }

                if (free != 0) {
                    for (i = 0; i < state.extras.size() && free != 0; ++i) {
                        if (((Unit3) state.extras.elementAt(i)).uid == state.rng.values[14]) {
                            free = 0;
                        }
                    }
                }
            } while (free == 0);
        }

        this.dataIndex = dataIndex;
        this.mode = mode;
        NpcRecord record = state.npcTable[this.dataIndex];
        this.baseAttack = record.bonus;
        this.baseRange = record.weight2;
        this.baseDefense = record.rank;
        this.baseSpeed = record.stamina;
        this.unitType = record.getAgeThreshold();
        this.tier = NpcRecord.getAgeIndex(this.unitType);
        this.category = record.weight;
        this.era = record.sex;
        this.panelHeight = NpcRecord.getGenderOffset(this.era, this.tier);
        this.cost = state.defaultCost();
        // Other modes get no flag words, so setFlag on them only sets state.flagMarks.
        if (this.mode == 0) {
            this.flags = new int[4];
        } else {
            this.flags = new int[0];
        }

        // These start at -1, and refreshSlots below recomputes the extras from the slots.
        this.rangeMin = this.rangeMax = this.extraValueA = this.extraValueB = -1;
        // Passing true makes each slot try the record's own id before a random pet.
        this.refreshSlots(true);

        // up to three tries to find a name no other unit has
        for (int attempt = 0; attempt < 3; ++attempt) {
            this.name = record.pickGivenName(this.category);
            this.prefix = record.pickSurname(this.category);
            // Names are checked against units, waitingUnits and reserves but not extras; if all
            // three tries clash, the last pick is kept.
            if (isUnique(this.name, this.prefix, state.units, this) && isUnique(this.name, this.prefix, state.waitingUnits, this)) {
                boolean unique = isUnique(this.name, this.prefix, state.reserves, this);
                if (unique) {
                    return;
                }
            }
        }
    }

    /**
     * Each held pet record is set to state 1; refreshSlots does this for mode 0 units.
     */
    public final void releaseSlots() {
        if (this.primarySlot != -1) {
            state.petTable[this.primarySlot].setState(1);
        }

        if (this.secondarySlot != -1) {
            state.petTable[this.secondarySlot].setState(1);
        }

        if (this.tertiarySlot != -1) {
            state.petTable[this.tertiarySlot].setState(1);
        }

        if (this.quaternarySlot != -1) {
            state.petTable[this.quaternarySlot].setState(1);
        }

        if (this.extraSlotA != -1) {
            state.petTable[this.extraSlotA].setState(1);
        }

        if (this.extraSlotB != -1) {
            state.petTable[this.extraSlotB].setState(1);
        }
    }

    public final NpcRecord getData() {
        // A dataIndex of -1 yields null instead of a table entry.
        return this.dataIndex == -1 ? null : state.npcTable[this.dataIndex];
    }

    public final String getName() {
        return this.displayName(false);
    }

    /** The resident's details line, as command 27 shows it. */
    public final String describe() {
        return this.getName();
    }

    public final String getPrefix() {
        return this.formatPrefix(false);
    }

    public final String getBaseName() {
        return this.formatBaseName(false);
    }

    public final int getRankBonus() {
        int bonus;
        bonus = 0;
        // The bonus depends on hundreds of rank: 250 gives 2 and so 25; -1 and 0..99 give 0, and
        // 400 or more also give 0.
        switch (this.rank / 100) {
            case 1:
                bonus = 10;
                break;
            case 2:
                bonus = 25;
                break;
            case 3:
                bonus = 40;
        }

        return bonus;
    }

    public final int countFlags() {
        return this.countFlagged(false);
    }

    public final void clearFlags() {
        // Four fresh words, which also gives a unit from another mode room for titles.
        this.flags = new int[4];
    }

    /**
     * Assigns the numbered slot, then recomputes every slot-derived value, not just the one for
     * the slot changed.
     */
    public final void setSlot(int slot, int petIndex) {
        if (slot == 0) {
            this.primarySlot = petIndex;
        } else if (slot == 1) {
            this.extraSlotA = petIndex;
        } else if (slot == 2) {
            this.extraSlotB = petIndex;
        } else if (slot == 3) {
            this.secondarySlot = petIndex;
        } else if (slot == 4) {
            this.tertiarySlot = petIndex;
        } else if (slot == 5) {
            this.quaternarySlot = petIndex;
        }

        this.valueA = state.slotValue(this.primarySlot, this.era);
        this.extraValueA = state.slotExtraA(this.extraSlotA, this.era);
        this.extraValueB = state.slotExtraB(this.extraSlotB, this.era);
        this.attackPower = state.slotAttack(this.secondarySlot, this.era);
        this.valueB = state.slotBonus(this.secondarySlot, this.era);
        this.defensePower = state.slotDefense(this.tertiarySlot, this.era);
        this.speed = state.slotRange(this.quaternarySlot, this.era);
        // Defaults cover only the slot just set. An empty secondary gives attack 15 and bonus 0,
        // and an empty tertiary gives defence 0; otherwise the -1 from the lookup stays.
        if (slot == 3) {
            if (this.attackPower == -1) {
                this.attackPower = 15;
            }

            if (this.valueB == -1) {
                this.valueB = 0;
            }
        }

        if (slot == 4 && this.defensePower == -1) {
            this.defensePower = 0;
        }
    }

    public void load(InputStream in) {
        if (state == null)
            state = Game.create();

        // Fields come in exactly the order save writes them, so both methods must change together.
        this.uid = DataIo.readInt(in);
        this.dataIndex = DataIo.readShort(in);
        this.mode = DataIo.readByte(in);
        this.valueB = DataIo.readShort(in);
        this.valueA = DataIo.readShort(in);
        this.flag = DataIo.readShort(in);
        this.attackPower = DataIo.readShort(in);
        this.defensePower = DataIo.readShort(in);
        this.rangeMin = DataIo.readShort(in);
        this.rangeMax = DataIo.readShort(in);
        this.speed = DataIo.readShort(in);
        this.extraValueA = DataIo.readShort(in);
        this.extraValueB = DataIo.readShort(in);
        this.primarySlot = DataIo.readShort(in);
        this.secondarySlot = DataIo.readShort(in);
        this.tertiarySlot = DataIo.readShort(in);
        this.quaternarySlot = DataIo.readShort(in);
        this.extraSlotA = DataIo.readShort(in);
        this.extraSlotB = DataIo.readShort(in);
        this.era = DataIo.readByte(in);
        this.panelHeight = DataIo.readByte(in);
        this.category = DataIo.readByte(in);
        this.prefix = DataIo.readString(in);
        this.name = DataIo.readString(in);
        this.unitType = DataIo.readByte(in);
        this.tier = DataIo.readByte(in);
        this.cost = DataIo.readShort(in);
        this.rank = DataIo.readShort(in);
        byte count = DataIo.readByte(in);
        // The array is created from the stored count only when flags is null; otherwise the stored
        // words go into the array already there.
        if (this.flags == null) {
            this.flags = new int[count];
        }

        for (int i = 0; i < count; ++i) {
            this.flags[i] = DataIo.readInt(in);
        }

    }

    public void save(OutputStream out) throws IOException {
        if (state == null)
            state = Game.create();

        // Fields other than uid and the flag words are narrowed to short or byte, so larger values
        // do not come back unchanged through load.
        DataIo.writeInt(out, this.uid);
        DataIo.writeShort(out, (short) this.dataIndex);
        DataIo.writeByte(out, (byte) this.mode);
        DataIo.writeShort(out, (short) this.valueB);
        DataIo.writeShort(out, (short) this.valueA);
        DataIo.writeShort(out, (short) this.flag);
        DataIo.writeShort(out, (short) this.attackPower);
        DataIo.writeShort(out, (short) this.defensePower);
        DataIo.writeShort(out, (short) this.rangeMin);
        DataIo.writeShort(out, (short) this.rangeMax);
        DataIo.writeShort(out, (short) this.speed);
        DataIo.writeShort(out, (short) this.extraValueA);
        DataIo.writeShort(out, (short) this.extraValueB);
        DataIo.writeShort(out, (short) this.primarySlot);
        DataIo.writeShort(out, (short) this.secondarySlot);
        DataIo.writeShort(out, (short) this.tertiarySlot);
        DataIo.writeShort(out, (short) this.quaternarySlot);
        DataIo.writeShort(out, (short) this.extraSlotA);
        DataIo.writeShort(out, (short) this.extraSlotB);
        DataIo.writeByte(out, (byte) this.era);
        DataIo.writeByte(out, (byte) this.panelHeight);
        DataIo.writeByte(out, (byte) this.category);
        DataIo.writeString(out, this.prefix);
        DataIo.writeString(out, this.name);
        DataIo.writeByte(out, (byte) this.unitType);
        DataIo.writeByte(out, (byte) this.tier);
        DataIo.writeShort(out, (short) this.cost);
        DataIo.writeShort(out, (short) this.rank);
        DataIo.writeByte(out, (byte) this.flags.length);

        for (int i = 0; i < this.flags.length; ++i) {
            DataIo.writeInt(out, this.flags[i]);
        }

    }

    public final void draw(Canvas canvas, int x, int y) {
        // Tier 0 shows sprite 110 instead of a figure.
        if (this.tier == 0) {
            state.images.sprites[110].draw(canvas, x, y, state.images.palette, 1);
        } else {
            // Drawing is clipped to a 240-wide band that ends at y - panelHeight, and the clip is
            // restored afterwards.
            canvas.clipRect(0.0F, 0.0F, 240.0F, (float) (y - this.panelHeight));
            state.drawUnit(canvas, x, y + 14 + this.panelHeight, 21, 0, this.panelHeight, -1, -1, -1, this.flag, -1, -1, this.valueA, this.extraValueA, this.extraValueB, -1);
            canvas.restore();
        }
    }

    /** The figure in the given action and frame, as Encounter draws a record (Unit2 draws its own). */
    public void draw(Canvas canvas, int x, int y, int action, int frame) {
        if (this.tier == 0) {
            // Tier 0 falls back to the sprite shown by the three-argument draw.
            this.draw(canvas, x, y);
        } else {
            state.drawUnit(canvas, x, y, action, frame, this.panelHeight, this.defensePower, this.speed, this.attackPower, this.flag, -1, -1, this.valueA, this.extraValueA, this.extraValueB, this.valueB);
        }
    }

    public final void drawLabel(Canvas canvas, int x, int y, int size, int overlay) {
        if (this.tier == 0) {
            state.images.sprites[110].draw(canvas, x, y, state.images.palette, 1);
        } else {
            byte offset = 0;
            // Data indexes 88, 89, 90 and 96 set a 7-pixel lift and fall through to the shared
            // drawing, which every other index reaches directly; the label uses size + 20.
            switch (this.dataIndex) {
                case 88:
                case 89:
                case 90:
                case 96:
                    offset = 7;
                default:
                    canvas.clipRect(0.0F, 0.0F, 240.0F, (float) (y - this.panelHeight));
                    state.drawUnit(canvas, x, y + 10 - offset, size + 20, 0, this.panelHeight, this.defensePower, -1, this.attackPower, this.flag, overlay, -1, this.valueA, this.extraValueA, this.extraValueB, this.valueB);
                    canvas.restore();
            }
        }
    }

    public final void refreshSlots(boolean useDefaults) {
        NpcRecord record = this.getData();
        // A mode 3 unit keeps its current slots unless useDefaults overwrites them from the
        // record.
        if (this.mode != 3) {
            this.primarySlot = this.secondarySlot = this.tertiarySlot = this.quaternarySlot = -1;
        }

        // For each slot, useDefaults first takes the record's id. Only if the slot is still -1,
        // and mode is not 3, is a random pet of kind 0, 3, 4 or 5 chosen that matches category and
        // tier. If no pet matches, the slot stays -1.
        if (useDefaults) {
            this.primarySlot = record.portraitId;
        }

        if (this.primarySlot == -1 && this.mode != 3) {
            Vector pets = state.findPets(0, this.category, this.tier);
            if (pets.size() != 0) {
                this.primarySlot = ((Pet) pets.elementAt(Game.random(pets.size()))).recordId;
            }
        }

        if (useDefaults) {
            this.secondarySlot = record.bodyId;
        }

        Vector candidates;
        if (this.secondarySlot == -1 && this.mode != 3) {
            candidates = state.findPets(3, this.category, this.tier);
            if (candidates.size() != 0) {
                this.secondarySlot = ((Pet) candidates.elementAt(Game.random(candidates.size()))).recordId;
            }
        }

        if (useDefaults) {
            this.tertiarySlot = record.hairId;
        }

        if (this.tertiarySlot == -1 && this.mode != 3) {
            candidates = state.findPets(4, this.category, this.tier);
            if (candidates.size() != 0) {
                this.tertiarySlot = ((Pet) candidates.elementAt(Game.random(candidates.size()))).recordId;
            }
        }

        if (useDefaults) {
            this.quaternarySlot = record.eyeId;
        }

        if (this.quaternarySlot == -1 && this.mode != 3) {
            candidates = state.findPets(5, this.category, this.tier);
            if (candidates.size() != 0) {
                this.quaternarySlot = ((Pet) candidates.elementAt(Game.random(candidates.size()))).recordId;
            }
        }

        // Tier 5 empties both extras, though useDefaults refills them from the record just below.
        if (this.tier == 5) {
            this.extraSlotA = this.extraSlotB = -1;
        }

        if (useDefaults) {
            this.extraSlotA = record.clothId;
            this.extraSlotB = record.accessoryId;
        }

        this.valueA = state.slotValue(this.primarySlot, this.era);
        this.attackPower = state.slotAttack(this.secondarySlot, this.era);
        this.valueB = state.slotBonus(this.secondarySlot, this.era);
        this.defensePower = state.slotDefense(this.tertiarySlot, this.era);
        this.speed = state.slotRange(this.quaternarySlot, this.era);
        this.extraValueA = state.slotExtraA(this.extraSlotA, this.era);
        this.extraValueB = state.slotExtraB(this.extraSlotB, this.era);
        // Mode 0 returns the chosen pets to state 1.
        if (this.mode == 0) {
            this.releaseSlots();
        }

        // Flag 0 is given only to units that are not mode 3 and are tier 2 or higher; all others
        // get -1.
        if (this.mode != 3 && this.tier >= 2) {
            this.flag = 0;
        } else {
            this.flag = -1;
        }

    }

    public final String displayName(boolean withSpace) {
        // Mode 3 returns the name alone. Otherwise the prefix (empty when null) is joined to the
        // name with no separator, and withSpace adds one trailing space.
        return this.mode == 3 ? this.name : (this.prefix == null ? "" : this.prefix) + this.name + (withSpace ? " " : "");
    }

    public final String formatPrefix(boolean withSpace) {
        // A null prefix gives an empty string, and mode 3 ignores withSpace.
        return this.prefix == null ? "" : (this.mode == 3 ? this.prefix : this.prefix + (withSpace ? " " : ""));
    }

    public final String formatBaseName(boolean withSpace) {
        return this.mode == 3 ? this.name : this.name + (withSpace ? " " : "");
    }

    /**
     * Counts every set title bit. With skipMarked, a bit is left out when its unitRecords entry
     * exists and has flag 2. Example: only index 37 set gives word 1, bit 5 and a count of 1.
     */
    public final int countFlagged(boolean skipMarked) {
        int count = 0;

        for (int word = 0; word < this.flags.length; ++word) {
            for (int bit = 0; bit < 32; ++bit) {
                if ((this.flags[word] & 1 << bit) != 0 && (!skipMarked || state.unitRecords[word * 32 + bit] == null || !state.unitRecords[word * 32 + bit].hasFlag(2))) {
                    ++count;
                }
            }
        }

        return count;
    }

    public final Pet getSlotItem(int slot) {
        // The slot numbering matches setSlot; an empty slot or a number outside 0..5 gives null.
        return slot == 0 && this.primarySlot != -1 ? state.petTable[this.primarySlot] : (slot == 1 && this.extraSlotA != -1 ? state.petTable[this.extraSlotA] : (slot == 2 && this.extraSlotB != -1 ? state.petTable[this.extraSlotB] : (slot == 3 && this.secondarySlot != -1 ? state.petTable[this.secondarySlot] : (slot == 4 && this.tertiarySlot != -1 ? state.petTable[this.tertiarySlot] : (slot == 5 && this.quaternarySlot != -1 ? state.petTable[this.quaternarySlot] : null)))));
    }

    public final boolean hasFlag(int index) {
        // Example: index 37 is word 1, bit 5; an index whose word lies past the array reads as
        // false.
        int word = index / 32;
        int bit = index % 32;
        return word < this.flags.length && (this.flags[word] & 1 << bit) != 0;
    }

    /** The unit already holds title index (unitRecords, hasFlag), so the yearly request pass skips it. */
    public final boolean hasPendingAt(int index) {
        return hasFlag(index);
    }

    public final void setFlag(int index) {
        // The global mark is set even when this unit has no word for the index.
        state.flagMarks[index] = 1;
        int word = index / 32;
        int bit = index % 32;
        if (word < this.flags.length) {
            int[] bits = this.flags;
            bits[word] |= 1 << bit;
            // The peaks only ever rise: peakFlags tracks total titles, and peakFlagsUnique tracks
            // titles whose record lacks flag 2.
            int count = this.countFlagged(false);
            if (count > state.peakFlags) {
                state.peakFlags = count;
            }

            count = this.countFlagged(true);
            if (count > state.peakFlagsUnique) {
                state.peakFlagsUnique = count;
            }
        }

    }
}
