/*
 * Parses a 25-column character row and copies its appearance ids into the cloth-slot fields units
 * read. The passed table index goes into characterId, x and id. value is the only state saved and
 * loaded, as a short, and reset rebuilds it from flag bit 1. Static tables turn ages into stage
 * indexes and names, and draw picks a layered portrait, a fixed frame or a faction emblem.
 * pickGivenName and pickSurname assemble names from the event definitions, filtered by sex and
 * flag bits, using round-robin counters kept in table.rng.
 */
package app.model;

import app.core.Game;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;
import ralrarex.android.ui.Canvas;
import ralrarex.android.util.DataIo;
import ralrarex.android.util.StringUtil;

public final class NpcRecord extends BaseRecord {
    /**
     * Saved through writeState as a short, so only the low 16 bits survive; for example 70000 is
     * stored as 4464.
     */
    public int value;
    public String name;
    public int kind;
    public int[] traits;
    public int age;
    public int height;
    public int weight;
    public int strength;
    public int portraitId = -1;
    public int bodyId = -1;
    public int hairId = -1;
    public int eyeId = -1;
    public int clothId = -1;
    public int accessoryId = -1;
    public int faction;
    public int sex;
    public int expression;
    public int[] tags;
    public int turns;
    public int delay;
    public int bonus;
    public int rank;
    public int weight2;
    public int stamina;
    /** The record's index in the character table (npcs), as new Unit2(mode, index) takes it. */
    public int characterId;
    public int x;
    /** characterId as the pet table (Game.petTypes) names it. */
    public int id;
    /** The six cloth slots a unit starts with, under Unit3's slot names (see Unit3's record copy). */
    public int primarySlot;
    public int secondarySlot;
    public int tertiarySlot;
    public int quaternarySlot;
    public int extraSlotA;
    public int extraSlotB;
    /** The strength column as a unit copies it (Unit3.flag, drawn in the strength slot). */
    public int flag;
    /** As the hourly stock pass reads the record; no column feeds these. regen is {hours a step, stock a step, cap}. */
    public int enabled;
    public int unlockLevel;
    public int[] regen = new int[3];
    public int regenTimer;
    public int stock;

    public static Game table;

    /**
     * Index 2 matches the sex value for which both name pickers skip generation and return the
     * record's own name.
     */
    public static final String[] genders = new String[]{"男", "女", "双方"};

    /**
     * Read by getGenderOffset with its second argument as the index, which must lie in 0..5.
     */
    public static final int[] genderOffsets = new int[]{0, -3, -3, 0, 0, -3};

    public static final int[] ageCodes = new int[]{3, 4, 1, 0, 0, 5};

    public static final String[] ageNames = new String[]{"婴儿", "幼儿", "儿童", "学生", "成人", "年长"};

    /**
     * Ascending lower bounds. Both age lookups scan from the top and stop at the first bound the
     * age reaches; age 3 stops at index 3 (bound 2), and any age of 13 or more stops at 5.
     */
    public static final int[] ageThresholds = new int[]{0, 0, 1, 2, 5, 13};

    public NpcRecord() {
    }

    /**
     * Expects 25 tab-separated columns; the first column replaces the passed id as recordId.
     */
    public NpcRecord(int id, String line) {
        this.recordId = id;
        if (table == null) {
            table = Game.create();
        }
        String[] parts = StringUtil.split(line, "\t", true);
        this.recordId = Integer.parseInt(parts[0]);
        this.name = parts[1];
        this.kind = Integer.parseInt(parts[2]);
        this.traits = Game.parseIntArray(parts[3]);
        this.age = Integer.parseInt(parts[4]);
        this.height = Integer.parseInt(parts[5]);
        this.weight = Integer.parseInt(parts[6]);
        this.strength = Integer.parseInt(parts[7]);
        this.portraitId = Integer.parseInt(parts[8]);
        this.bodyId = Integer.parseInt(parts[9]);
        this.hairId = Integer.parseInt(parts[10]);
        this.eyeId = Integer.parseInt(parts[11]);
        this.clothId = Integer.parseInt(parts[12]);
        this.accessoryId = Integer.parseInt(parts[13]);
        this.faction = Integer.parseInt(parts[14]);
        this.sex = Integer.parseInt(parts[15]);
        this.expression = Integer.parseInt(parts[16]);
        this.tags = Game.parseIntArray(parts[17]);
        this.turns = Integer.parseInt(parts[18]);
        this.delay = Integer.parseInt(parts[19]);
        this.bonus = Integer.parseInt(parts[20]);
        this.rank = Integer.parseInt(parts[21]);
        this.weight2 = Integer.parseInt(parts[22]);
        this.stamina = Integer.parseInt(parts[23]);
        this.flags = Integer.parseInt(parts[24]);
        // The passed id is the table position and the first column is the recordId, so the two can
        // differ; all three fields take the position.
        this.characterId = this.x = this.id = id;
        // The six appearance columns and strength are copied once here, so later edits to
        // portraitId and the rest do not reach the slot fields.
        this.primarySlot = this.portraitId;
        this.secondarySlot = this.bodyId;
        this.tertiarySlot = this.hairId;
        this.quaternarySlot = this.eyeId;
        this.extraSlotA = this.clothId;
        this.extraSlotB = this.accessoryId;
        this.flag = this.strength;
    }

    /**
     * A first argument of 2 returns 0 whatever b is; otherwise b picks the offset, so b = 1 gives
     * -3 and b = 3 gives 0.
     */
    public static int getGenderOffset(int a, int b) {
        if (a == 2) {
            return 0;
        }
        return genderOffsets[b];
    }

    /**
     * Age 1 stops at index 2 and age 4 at index 3. Age 0 skips index 1 and ends at 0. Only a
     * negative age runs out of indexes, and it returns 6, one past the last name in ageNames.
     */
    public static int getAgeIndex(int age) {
        int i = ageThresholds.length - 1;
        while (true) {
            if (i < 0) {
                return 6;
            }
            // index 1 is never returned; it falls through to index 0
            if (i == 1) {
                i--;
            }
            if (age >= ageThresholds[i]) {
                break;
            }
            i--;
        }
        return i;
    }

    /**
     * Unlike getAgeIndex this scan can stop at index 1, so age 0 yields ageNames[1] rather than
     * ageNames[0]. A negative age falls back to ageNames[0].
     */
    public static String getAgeName(int age) {
        int i = ageThresholds.length - 1;
        while (true) {
            if (i < 0) {
                return ageNames[0];
            }
            if (age >= ageThresholds[i]) {
                break;
            }
            i--;
        }
        return ageNames[i];
    }

    /**
     * Uses the height column, not age, as the index. Zero or less gives 0; otherwise height must
     * be at most 5 to stay inside ageThresholds.
     */
    public final int getAgeThreshold() {
        return this.height <= 0 ? 0 : ageThresholds[this.height];
    }

    /**
     * Overwrites any saved count with 1 when flag bit 1 is set and 0 otherwise.
     */
    public final void refreshFlags() {
        this.value = 0;
        if (hasFlag(1)) {
            this.value = 1;
        }
    }

    /** A new game's state (Game.newGame): refreshFlags. */
    public final void reset() {
        refreshFlags();
    }

    public final void setValue(int v) {
        this.value = v;
    }

    /** Adds to value, the character's saved count (a pet of its kind gained, a unit's step 13). */
    public final void add(int n) {
        this.value += n;
    }

    public final void addCount(int n) {
        add(n);
    }

    /**
     * Reads back exactly the single short that writeState writes, so both must stay in step for a
     * save to load.
     */
    public final void readState(InputStream in) {
        this.value = DataIo.readShort(in);
    }

    public final void writeState(OutputStream out) throws IOException {
        DataIo.writeShort(out, (short) this.value);
    }

    /**
     * Faction -1 draws the layered character from the part lookups, but only when hairId is not
     * -1. Factions -2 and -3 draw fixed frames 96 and 100 at point (186, 179). Any other faction
     * is delegated to drawFaction.
     */
    public final void draw(Canvas canvas, int x, int y, int z) {
        if (this.faction == -1) {
            if (this.hairId != -1) {
                table.drawCharacter(canvas, x, y, z, 0, this.expression,
                        table.hairPart(this.hairId, this.sex), table.eyePart(this.eyeId, this.sex),
                        table.bodyPart(this.bodyId, this.sex), this.strength, -1, -1,
                        table.portraitPart(this.portraitId, this.sex),
                        table.clothPart(this.clothId, this.sex),
                        table.accessoryPart(this.accessoryId, this.sex),
                        table.bodyOutline(this.bodyId, this.sex));
            }
        } else if (this.faction == -2) {
            table.images.frames[96].draw(canvas, 186.0f, 179.0f, table.images.palette,
                    0 % table.images.frames[96].frameCount());
        } else if (this.faction == -3) {
            table.images.frames[100].draw(canvas, 186.0f, 179.0f, table.images.palette,
                    0 % table.images.frames[100].frameCount());
        } else {
            table.drawFaction(canvas, this.faction);
        }
    }

    /** A given name for a newborn of the sex (0 or 1), drawn as pickGivenName draws it. */
    public final String getEntry(int sex) {
        return pickGivenName(sex);
    }

    /**
     * Returns the record's own name when its sex is 2 or no rng exists. Otherwise it gathers event
     * definitions whose min is 2 or the requested sex: flag 8 marks first parts and flag 16 second
     * parts. The first part is picked round-robin by rng.values[25] modulo the candidate count, so
     * at least one flag-8 candidate must exist. The counter then advances, wrapping below
     * Integer.MAX_VALUE.
     */
    public final String pickGivenName(int sex) {
        if (this.sex == 2) {
            return this.name;
        }
        if (table.rng == null) {
            return this.name;
        }
        Vector firsts = new Vector();
        Vector seconds = new Vector();

        for (int i = 0; i < table.eventDefs.length; i++) {
            Event event = table.eventDefs[i];
            if (event != null && (event.min == 2 || event.min == sex)) {
                if (event.hasFlag(8)) {
                    firsts.addElement(event);
                }
                if (event.hasFlag(16)) {
                    seconds.addElement(event);
                }
            }
        }

        Event first = (Event) firsts.elementAt(table.rng.values[25] % firsts.size());
        String name = "" + first.name;
        table.rng.values[25] = (table.rng.values[25] + 1) % Integer.MAX_VALUE;

        // Flag 64 on the first part means no second part is added. Otherwise the search starts at
        // a random candidate and tries each one once. An empty second part is accepted unless the
        // first has flag 32, and a non-empty one only if the joined name has at most 4 characters;
        // a 2-character first and a 3-character second make 5, so that second is skipped. If
        // nothing fits, the first part alone is returned.
        if (!first.hasFlag(64) && seconds.size() != 0) {
            int start = Game.random(seconds.size());

            for (int j = 0; j < seconds.size(); j++) {
                Event second = (Event) seconds.elementAt(start);
                if (second.name.length() == 0) {
                    if (!first.hasFlag(32)) {
                        return name + second.name;
                    }
                } else if (name.length() + second.name.length() <= 4) {
                    return name + second.name;
                }

                // Steps circularly through the candidates: with 3 candidates, index 2 moves to 0.
                start = (start + 1 + seconds.size()) % seconds.size();
            }
        }

        return name;
    }

    /**
     * Works like pickGivenName but uses flag 2 for first parts, flag 4 for second parts, counter
     * rng.values[24], and a 3-character limit on the joined name.
     */
    public final String pickSurname(int sex) {
        if (this.sex == 2) {
            return this.name;
        }
        if (table.rng == null) {
            return this.name;
        }
        Vector firsts = new Vector();
        Vector seconds = new Vector();

        for (int i = 0; i < table.eventDefs.length; i++) {
            Event event = table.eventDefs[i];
            if (event != null && (event.min == 2 || event.min == sex)) {
                if (event.hasFlag(2)) {
                    firsts.addElement(event);
                }
                if (event.hasFlag(4)) {
                    seconds.addElement(event);
                }
            }
        }

        Event first = (Event) firsts.elementAt(table.rng.values[24] % firsts.size());
        String name = "" + first.name;
        table.rng.values[24] = (table.rng.values[24] + 1) % Integer.MAX_VALUE;

        if (!first.hasFlag(64) && seconds.size() != 0) {
            int start = Game.random(seconds.size());

            for (int j = 0; j < seconds.size(); j++) {
                Event second = (Event) seconds.elementAt(start);
                if (second.name.length() == 0) {
                    if (!first.hasFlag(32)) {
                        return name + second.name;
                    }
                } else if (name.length() + second.name.length() <= 3) {
                    return name + second.name;
                }

                // Same circular step as in pickGivenName, so each second part is tried exactly
                // once per call.
                start = (start + 1 + seconds.size()) % seconds.size();
            }
        }

        return name;
    }
}
