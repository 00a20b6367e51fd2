/*
 * Runs a timed strip in which a trainer walks past generated monster and item steps to a finish,
 * then applies an outcome. The constructor builds the steps and leaves the encounter idle;
 * setPhase(7) slides it in, and update, called once per tick, drives the phases from wait through
 * walking and pauses to slide-out and phase 10, where setPhase applies the result and clears the
 * game's active encounter. draw renders the current phase; save and load share one field order.
 */
package app.unit;

import app.core.MainScreen;
import app.core.StatusOverlay;
import app.core.Game;
import app.model.NpcRecord;
import app.model.UnitRecord;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import ralrarex.android.ui.Canvas;
import ralrarex.android.util.BitUtils;
import ralrarex.android.util.DataIo;
import ralrarex.android.util.StringUtil;

public final class Encounter {

    private static Game gameInstance;
    /**
     * Copied from the first three game counters when the steps are built and kept through save and
     * load; nothing in this class reads them back.
     */
    public int randomSeedA;
    public int randomSeedB;
    public int randomSeedC;
    public Unit2 trainer;
    public Creature creature;
    /** The trainer and creature under the names the map and unit code read them by; set with them. */
    public Unit2 target, unit;
    public Creature player;
    public UnitRecord species;
    public int tick; // counter
    public Vector steps; // Element: int[type, x, data, amount, flags]
    /**
     * At phase 10, true applies the species rewards to the trainer and false removes the creature;
     * false also marks one monster step.
     */
    public boolean playerSide;
    public int phase; // 0 wait, 1 walk, 2 monster, 3 item, 4 finish, 6 marked monster, 7 slide in, 8 slide out, 9 idle, 10 done
    public int cursor; // walker x
    public int slide; // vertical offset

    public Encounter() {
        if (gameInstance == null) {
            gameInstance = Game.getInstance();
        }
    }

    public Encounter(Unit2 trainer, Creature creature, boolean playerSide) {
        if (gameInstance == null) {
            gameInstance = Game.getInstance();
        }
        this.trainer = trainer;
        this.creature = creature;
        this.target = this.unit = trainer;
        this.player = creature;
        this.species = gameInstance.unitRecords[creature.template.reward];
        tick = 0;
        steps = new Vector();
        this.playerSide = playerSide;
        // Phase 9 is idle, so update does nothing until setPhase(7) starts the slide-in; slide 35
        // is the fully offset position.
        phase = 9;
        cursor = 20;
        slide = 35;
        buildSteps(playerSide);
    }

    /**
     * Builds start marker (x 20), monster and item steps at rising x, finish (206) and goal (223).
     * The monster count is clamped between species.level and species.hp; the item count is
     * random(defense) raised to at least species.attack.
     */
    private void buildSteps(boolean addSpeciesStep) {
        int count_Species;
        int count_Enemies;
        int i, mapX, seq;
        int newHp = species.hp - species.level;
        count_Species = gameInstance.max(gameInstance.random(newHp) + species.level, species.level);
        count_Species = gameInstance.min(count_Species, species.hp);

        count_Enemies = gameInstance.random(species.defense);
        if (count_Enemies < species.attack) {
            count_Enemies = species.attack;
        }

        // With addSpeciesStep false, rand2 picks which monster, in creation order, gets flag bit
        // 1, the step that ends the walk through phase 6; -1 marks none.
        int rand2 = -1;
        if (!addSpeciesStep) {
            rand2 = gameInstance.random(count_Species);
        }

        steps.addElement(new int[]{3, 20, -1, 0, 0}); // start marker
        // Example: 4 monsters and 2 items give d = 203 / 7 = 29, so each step lands 14 plus
        // random(14) pixels after the previous one.
        int d = (206 - 3) / (count_Species + count_Enemies + 1);
        int j = 0;
        int k = 0;
        mapX = 20;
        for (i = 0; i < count_Species + count_Enemies; i++) {
            mapX += (d / 2) + gameInstance.random(d / 2);
            // Pulled back one pixel so no monster or item sits at the finish marker's x.
            if (mapX == 206) {
                mapX--;
            }
            // A coin flip picks the kind, switched once its quota is full; as the loop runs
            // exactly count_Species + count_Enemies times, both quotas end exactly filled.
            seq = gameInstance.random(2);
            if (seq == 0 && j >= count_Species) {
                seq = 1;
            } else if (seq == 1 && k >= count_Enemies) {
                seq = 0;
            }
            if (seq == 0) {
                int id = species.tags[gameInstance.random(species.tags.length)];
                int cond = 0;
                if (!addSpeciesStep && j == rand2) {
                    cond = 1;
                }
                steps.addElement(new int[]{0, mapX, id, 0, cond}); // Monster Step
                j++;
            } else {
                int payout = gameInstance.random(5) + 1;
                steps.addElement(new int[]{1, mapX, 0, payout, 0}); // Item Step
                k++;
            }
        }
        steps.addElement(new int[]{2, 206, -1, 0, 0}); // finish marker

        // The goal at 223 lies past the finish at 206, so walking never stops on it; it only shows
        // the faction icon of the NPC at index species.cost.
        NpcRecord lastForEnemy = gameInstance.npcs[species.cost];
        steps.addElement(new int[]{4, 223, lastForEnemy.faction, 0, 0}); // goal marker
        randomSeedA = gameInstance.counters.values[0];
        randomSeedB = gameInstance.counters.values[1];
        randomSeedC = gameInstance.counters.values[2];
    }

    /**
     * Scans in list order and returns the first step that sits exactly at the cursor or is a
     * finish (type 2) the cursor has reached or passed; null if none. While walking, the cursor
     * rises before each lookup, so the start marker at 20 is never returned.
     */
    private int[] findCurrentStep() {
        for (int i = 0; i < steps.size(); i++) {
            int[] elem = (int[]) steps.elementAt(i);
            if (cursor == elem[1]) {
                return elem;
            }
            if (!(elem[0] != 2 || cursor < elem[1])) {
                return elem;
            }
        }
        return null;
    }

    public final void update() {
        int i;
        // tick counts from the last setPhase, which resets it to 0; the 20- and 40-tick waits
        // compare against it.
        tick = (tick + 1) % Integer.MAX_VALUE;
        if (phase != 9) { // idle
            if (phase == 0) { // waiting to start
                if (tick > 20) {
                    setPhase(1);
                }
            } else if (phase == 1) { // walking
                // One pixel per tick; type 3 and 4 steps leave the walk running.
                cursor++;
                i = cursor;
                int[] step = findCurrentStep();
                if (step != null) {
                    if (step[0] == 0) { // Step Monster at x
                        setPhase(2);
                    } else if (step[0] == 1) { // Step Item at x
                        setPhase(3);
                    } else if (step[0] == 2) { // Step Finish at x
                        setPhase(4);
                    }
                }
            } else if (phase == 2) { // at a monster
                // After 40 ticks the monster step is checked for bit 1: an unmarked one gets bit
                // 2, drawn as passed, and walking resumes; the marked one leads to phase 6.
                if (tick > 40) {
                    i = cursor;
                    int[] step = findCurrentStep();
                    if (step == null || !BitUtils.testBits(step[4], 1)) {
                        setPhase(1);
                        step[4] |= 2;
                    } else {
                        setPhase(6);
                    }
                }
            } else if (phase == 3) { // picking up an item
                // The item is credited only on tick 15: bit 2 is set, step[3] goes to the game and
                // an effect shows it; walking resumes after tick 40.
                if (tick == 15) {
                    i = cursor;
                    int[] step = findCurrentStep();
                    step[4] |= 2;
                    gameInstance.addItem(step[3]);
                    gameInstance.showEffect(0, 5, step[3]);
                } else if (tick > 40) {
                    i = cursor;
                    findCurrentStep();
                    setPhase(1);
                }
            } else if (phase == 6) { // marked monster
                if (tick > 40) {
                    setPhase(8);
                }
            } else if (phase == 4) { // at the finish
                if (tick > 40) {
                    setPhase(8);
                }
            } else if (phase == 7) { // slide in
                // Two pixels per tick, so 35 goes negative after 18 ticks; the clamp leaves slide
                // at exactly 0 before the wait.
                slide -= 2;
                if (slide < 0) {
                    slide = 0;
                    setPhase(0);
                }
            } else if (phase == 8) { // slide out
                slide += 2;
                if (slide > 35) {
                    slide = 35;
                    setPhase(10);
                }
            }
        }
    }

    /**
     * Every call resets tick. Without a creature or trainer the encounter is just dropped;
     * otherwise only phase 10 acts, applying the outcome, clearing the active encounter and
     * showing screen 10 with menu item 10 reset to 0.
     */
    public final void setPhase(int newPhase) {
        phase = newPhase;
        tick = 0;
        if (creature == null || trainer == null) {
            gameInstance.activeEncounter = null;
            gameInstance.syncEncounter();
        } else {
            if (phase != 9 && phase != 7 && phase == 10) {
                if (playerSide) {
                    // Player side: the trainer gets the species flag, a message built from its
                    // prefix, event 13 and the species' passive effects on its uid.
                    trainer.setFlag(species.recordId);
                    String text = StringUtil.format("<co=FFFF00><0></co>\u83b7\u5f97\u65b0\u7684\u79f0\u53f7</co>", trainer.formatPrefix(true));
                    gameInstance.showMessage(text);
                    gameInstance.fireEvent(13, null, new int[]{creature.template.tick1, trainer.uid});
                    gameInstance.applyEffects(species.passiveMatrix, true, String.valueOf(species.rarity), new int[]{trainer.uid}, 0);

                    // Unless species.speed is -1, each trainer loses at most one queued creature
                    // with this template; breaking right after removeAt avoids reading indices the
                    // removal shifted.
                    if (species.speed != -1) {
                        // Remove this quest's creature from every trainer's queue
                        for (int i = 0; i < gameInstance.trainers.size(); i++) {
                            Unit2 otherTrainer = (Unit2) gameInstance.trainers.elementAt(i);
                            for (int otherCreatureI = 0; otherCreatureI < otherTrainer.actionQueue.size; otherCreatureI++) {
                                Creature otherCreature = (Creature) otherTrainer.actionQueue.elements[otherCreatureI];
                                if (otherCreature.template.recordId == creature.template.recordId) {
                                    otherTrainer.actionQueue.removeAt(otherCreatureI);
                                    break;
                                }
                            }
                        }
                    }
                    species.slot = gameInstance.counters.values[0];
                } else if (creature != null) {
                    // Other side: event 12, then event 3 with trainer name and quest name joined
                    // by a tab, and the creature leaves the trainer's queue.
                    gameInstance.fireEvent(12, null, new int[]{creature.template.tick2, trainer.uid});
                    gameInstance.fireEvent(3, trainer.displayName(true) + "\t" + creature.template.name, null);
                    trainer.actionQueue.remove(creature);
                }
                gameInstance.activeEncounter = null;
                gameInstance.syncEncounter();
                gameInstance.menu.items[10].setSelected(0);
                gameInstance.showScreen(10);
            }
        }
    }

    /**
     * Reads in save's order. The trainer is found by uid before its queue is searched for the
     * creature's instanceId, so trainers and their queues must be loaded first; species is indexed
     * by the saved recordId, so a record's id must equal its index.
     */
    public final void load(InputStream gis) {
        int i = DataIo.readInt(gis);
        trainer = gameInstance.findById(i);
        i = DataIo.readInt(gis);
        if (i != -1) {
            for (int ii = 0; ii < trainer.actionQueue.size; ii++) {
                Creature creatureWalker = (Creature) trainer.actionQueue.elements[ii];
                if (creatureWalker.instanceId == i) {
                    creature = creatureWalker;
                    break;
                }
            }
        }
        target = unit = trainer;
        player = creature;
        int idx = DataIo.readInt(gis);
        if (idx != -1) {
            species = gameInstance.unitRecords[idx];
        }
        cursor = DataIo.readInt(gis);
        slide = DataIo.readInt(gis);
        tick = DataIo.readInt(gis);
        int stepsCount = DataIo.readByte(gis);
        steps = new Vector();
        for (int k = 0; k < stepsCount; k++) {
            int[] tmp = new int[5];
            tmp[0] = DataIo.readShort(gis);
            tmp[1] = DataIo.readShort(gis);
            tmp[2] = DataIo.readShort(gis);
            tmp[3] = DataIo.readShort(gis);
            tmp[4] = DataIo.readShort(gis);
            steps.addElement(tmp);
        }
        playerSide = DataIo.readBoolean(gis);
        phase = DataIo.readByte(gis);
        randomSeedA = DataIo.readInt(gis);
        randomSeedB = DataIo.readInt(gis);
        randomSeedC = DataIo.readInt(gis);
    }

    /**
     * A missing trainer, creature or species is written as -1; load skips the creature and species
     * lookups for -1.
     */
    public final void save(OutputStream gos) throws IOException {
        DataIo.writeInt(gos, trainer != null ? trainer.uid : -1);
        DataIo.writeInt(gos, creature != null ? creature.instanceId : -1);
        DataIo.writeInt(gos, species != null ? species.recordId : -1);
        DataIo.writeInt(gos, cursor);
        DataIo.writeInt(gos, slide);
        DataIo.writeInt(gos, tick);
        // The step count is written as a byte and each step field as a short, so both must fit
        // those widths to load back unchanged.
        DataIo.writeByte(gos, (byte) steps.size());
        for (int i = 0; i < steps.size(); i++) {
            int[] tmp = (int[]) steps.elementAt(i);
            DataIo.writeShort(gos, (short) tmp[0]);
            DataIo.writeShort(gos, (short) tmp[1]);
            DataIo.writeShort(gos, (short) tmp[2]);
            DataIo.writeShort(gos, (short) tmp[3]);
            DataIo.writeShort(gos, (short) tmp[4]);
        }
        DataIo.writeBoolean(gos, playerSide);
        DataIo.writeByte(gos, (byte) phase);
        DataIo.writeInt(gos, randomSeedA);
        DataIo.writeInt(gos, randomSeedB);
        DataIo.writeInt(gos, randomSeedC);
    }

    public final void draw(Canvas g, int x, int y) {
        // slide pushes the strip down: 35 is the hidden offset, 0 fully shown.
        y += slide;
        MainScreen l = MainScreen.getInstance();
        int iBorderWidth = 0;
        // In layout mode 2 the bar comes off twice: sw loses bar + 3 and iBorderWidth is bar, so
        // clipWidth = centerX − 2·bar − 3.
        int sw = l.getCenterX();
        if (StatusOverlay.getInstance().getLayoutMode() == 2) {
            sw -= l.getBarWidth() + 3;
            iBorderWidth = l.getBarWidth() + 0;
        }
        int clipWidth = sw - iBorderWidth;
        l.getCenterY();
        g.save();
        g.clipRect(x, 0.0F, clipWidth, l.getCenterY());
        int k = MainScreen.getInstance().getScale();
        float f = 0;
        // Ground tiles, 30 pixels apart, shifted by the accumulated fraction
        for (int m = 0; m < clipWidth; m += 30) {
            // f sums the scaled tile width; when its tenths digit is 1 to 4 the next tile starts
            // one pixel earlier, so tiles overlap. Example: scale 101 gives f ≈ 30.3, so the
            // second tile is drawn 29 pixels on.
            f += k * 30 / 100.0;
            int fraction = (int) (f * 10) % 10;
            if (fraction != 0 && fraction < 5) {
                m--;
            }
            gameInstance.sprites.frames[22].draw(g, x + m, y, gameInstance.sprites.image, species.category);
        }

        // Draw the steps
        int oldOX = g.getOriginX();
        int oldOY = g.getOriginY();
        // Step and walker x values are relative to this origin, 120 pixels left of centerX / 2.
        g.setOrigin(l.getCenterX() / 2 - 120, oldOY);
        for (int i = 0; i < steps.size(); i++) {
            int[] step = (int[]) steps.elementAt(i);
            // The start marker is not drawn; monsters and items use frame set 23 with step[2] as
            // the frame and variant 1 once bit 2 is set, and the goal uses the small sprites with
            // the faction.
            if (step[0] != 3) {
                if (step[0] == 0) {
                    int fx = 0;
                    if (BitUtils.testBits(step[4], 2)) {
                        fx = 1;
                    }
                    gameInstance.sprites.frames[23].drawFrame(g, step[1], y, gameInstance.sprites.image, step[2], fx);
                } else if (step[0] == 1) {
                    int fx = 0;
                    if (BitUtils.testBits(step[4], 2)) {
                        fx = 1;
                    }
                    gameInstance.sprites.frames[23].drawFrame(g, step[1], y, gameInstance.sprites.image, step[2], fx);
                } else if (step[0] == 4) {
                    gameInstance.smallSprites.frames[50].draw(g, step[1], y, gameInstance.smallSprites.image, step[2]);
                }
            }
        }

        // Draws the walker.
        if (phase == 1) { // walking
            int frameCount = gameInstance.sprites.frames[1].getFrameCount();
            gameInstance.drawUnit(g, cursor, y, 1, tick % frameCount, trainer.panelHeight, trainer.defensePower, trainer.speed, trainer.attackPower, trainer.flag, -1, -1, trainer.valueA, trainer.extraValueA, trainer.extraValueB, trainer.valueB);
        } else if (phase == 2) { // at a monster
            int index = 41;
            int frameCount = gameInstance.sprites.frames[index].getFrameCount();
            int frame = tick % frameCount;
            gameInstance.drawUnit(g, cursor, y, index, frame, trainer.panelHeight, trainer.defensePower, trainer.speed, trainer.attackPower, trainer.flag, -1, -1, trainer.valueA, trainer.extraValueA, trainer.extraValueB, trainer.valueB);
        } else if (phase == 3) { // picking up an item
            int index = 41;
            // The amount appears from tick 15, when update credits it, and rises half a pixel per
            // tick: at tick 40 it is 42 pixels above y.
            if (tick >= 15) {
                int i = cursor;
                int[] item = findCurrentStep();
                int itemY = y - 22 - (tick / 2); // rises as the tick grows
                gameInstance.drawIcon(g, cursor - 10 + 12, itemY, 0);
                gameInstance.drawNumber(g, 4, (long) item[3], cursor + 8 + 12, itemY + 3);
            }
            int frameCount = gameInstance.sprites.frames[index].getFrameCount();
            int frame = tick % frameCount;
            gameInstance.drawUnit(g, cursor, y, index, frame, trainer.panelHeight, trainer.defensePower, trainer.speed, trainer.attackPower, trainer.flag, -1, -1, trainer.valueA, trainer.extraValueA, trainer.extraValueB, trainer.valueB);
        } else if (phase == 4) { // at the finish
            // Two frames alternate every 10 ticks, and the badge bobs 0 or 1 pixel every 5 ticks.
            int frame = tick / 10 % 2 == 0 ? 58 : 21;
            gameInstance.drawUnit(g, cursor, y, frame, 0, trainer.panelHeight, trainer.defensePower, trainer.speed, trainer.attackPower, trainer.flag, 2, -1, trainer.valueA, trainer.extraValueA, trainer.extraValueB, trainer.valueB);
            gameInstance.drawBadge(g, cursor, y - 27 + (tick / 5 % 2), 24);
        } else if (phase == 6) { // marked monster
            int frame = tick / 10 % 2 == 0 ? 50 : 21;
            gameInstance.drawUnit(g, cursor, y, frame, 0, trainer.panelHeight, trainer.defensePower, trainer.speed, trainer.attackPower, trainer.flag, 0, -1, trainer.valueA, trainer.extraValueA, trainer.extraValueB, trainer.valueB);
            gameInstance.drawBadge(g, cursor, y - 27 + (tick / 5 % 2), 2);
        } else if (phase == 8) { // slide out
            int frame = 22;
            int direction;
            // Slide-out frames and direction depend on the side: 59/22 facing 2 for the player,
            // 51/22 facing 0 otherwise.
            if (playerSide) {
                direction = 2;
                if (tick / 10 % 2 == 0) {
                    frame = 59;
                }
            } else {
                direction = 0;
                if (tick / 10 % 2 == 0) {
                    frame = 51;
                }
            }
            gameInstance.drawUnit(g, cursor, y, frame, 0, trainer.panelHeight, trainer.defensePower, trainer.speed, trainer.attackPower, trainer.flag, direction, -1, trainer.valueA, trainer.extraValueA, trainer.extraValueB, trainer.valueB);
        } else {
            gameInstance.drawUnit(g, cursor, y, 21, 0, trainer.panelHeight, trainer.defensePower, trainer.speed, trainer.attackPower, trainer.flag, -1, -1, trainer.valueA, trainer.extraValueA, trainer.extraValueB, trainer.valueB);
        }

        g.setOrigin(oldOX, oldOY);
        g.restore();
    }

    /**
     * After buildSteps this equals the monster count, the marked monster included.
     */
    public final int countMonsterSteps() {
        int n = 0;
        for (int i = 0; i < steps.size(); i++) {
            if (((int[]) steps.elementAt(i))[0] == 0) { // Monster step
                n++;
            }
        }
        return n;
    }

    /**
     * Idle (9) and done (10) are inactive; every other phase, slide-in and slide-out included, is
     * active.
     */
    public final boolean isActive() {
        return phase != 9 && phase != 10;
    }

    /** setPhase under the names the map and unit code call (7 slides the encounter in). */
    public final void setState(int newPhase) {
        setPhase(newPhase);
    }

    /**
     * Same as setState: resets the tick and, with 10, ends the encounter.
     */
    public final void dispatch(int newPhase) {
        setPhase(newPhase);
    }
}
