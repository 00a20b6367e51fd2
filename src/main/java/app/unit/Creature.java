/*
 * Models a creature tied to a quest record and held in trainers' action queues, and computes
 * ratings that mix unit stats with badge and reward bonuses. Building one from a quest record
 * draws a fresh id from a shared game counter and points template, info and order at that record,
 * while load restores the same fields from a stream. startEncounter hands the creature to a new
 * Encounter, and notifyMerge reports a unit pair as a game event.
 */
package app.unit;

import app.core.Game;
import app.model.Badge;
import app.model.QuestRecord;
import app.model.Reward;
import app.model.UnitRecord;

import java.io.InputStream;

import ralrarex.android.util.DataIo;

public final class Creature {

    /**
     * Set by the first constructor call; notifyMerge reads it too, so it relies on some Creature
     * having been built first.
     */
    private static Game gameInstance;
    public int instanceId;
    public QuestRecord template;
    /** The same quest record as template (kept with it), as the unit reads its status and kind. */
    public QuestRecord info;
    public QuestRecord order;
    public int experience;
    public int loyalty;
    public boolean isNew;

    public Creature() {
        if (gameInstance == null) {
            gameInstance = Game.getInstance();
        }
    }

    public Creature(QuestRecord pquest) {
        if (gameInstance == null) {
            gameInstance = Game.getInstance();
        }
        assignUniqueId();
        template = pquest;
        info = order = template;
        experience = 0;
        loyalty = 0;
    }

    /**
     * Two capped stat terms are summed, then the rank, badge and reward bonuses are added and the
     * total is capped at 100. Example: maxOwnedUnique 30 gives 60, scaled to 12; baseSpeed 250
     * adds 12 more, so the second term is 24 and value is 36 before bonuses.
     */
    public static int computeRating(Unit2 u1, Unit2 u2, Badge penemy, Reward reward) {
        int per = 20;
        int prob = u1.maxOwnedUnique * 100 / 50;
        prob = prob * per / 100;
        if (prob > per) {
            prob = per;
        }
        int value = prob + 0;
        // the speed term also carries the capped first term
        prob = prob + u1.baseSpeed * 100 / 500 * 25 / 100;
        if (prob > 25) {
            prob = 25;
        }
        value += prob;
        if (u2 != null) {
            value += u2.getRankBonus();
        }
        if (penemy != null && u2 != null) {
            value = value + penemy.icons[u2.cost];
        }
        if (reward != null) {
            value += reward.min;
        }
        if (value > 100) {
            value = 100;
        }
        return value;
    }

    /**
     * The id is the counter's value on entry; the loop then steps counter slot 31 on, wrapping
     * below Integer.MAX_VALUE, until its value matches no queued creature's id, leaving it ready
     * for the next creature.
     */
    private void assignUniqueId() {
        isNew = true;
        instanceId = gameInstance.counters.values[31];
        // Advance the counter to the next id that no creature uses yet
        boolean unique;
        do {
            gameInstance.counters.values[31] = (gameInstance.counters.values[31] + 1) % Integer.MAX_VALUE;
            unique = true;
            for (int i = 0; i < gameInstance.trainers.size() && unique; i++) {
                Unit2 trainer = (Unit2) gameInstance.trainers.elementAt(i);
                for (int j = 0; j < trainer.actionQueue.size; j++) {
                    Creature creature = (Creature) trainer.actionQueue.elements[j];
                    if (creature.instanceId == gameInstance.counters.values[31]) {
                        unique = false;
                    }
                }
            }
        } while (!unique);
    }

    /**
     * The first uid is the player's when its category is 0 and the enemy's otherwise; the third
     * uid is always the player's.
     */
    public static void notifyMerge(Unit2 player, Unit2 enemy) {
        Unit2 u1 = player;
        Unit2 u2 = enemy;
        if (player.category != 0) {
            u1 = enemy;
            u2 = player;
        }
        gameInstance.fireEvent(1, null, new int[]{u1.uid, u2.uid, player.uid});
    }

    /**
     * Four terms, each a unit stat as a percent of the species record's matching field scaled to
     * at most 20, are summed (at most 80), then scaled by the record's reach percent before the
     * badge bonus and the cap at 100. Example: terms 10, 20, 15 and 5 sum to 50; reach 80 makes it
     * 40.
     */
    public final int computeBaseRating(Unit2 u, Badge penemy) {
        int creatureStatRating = 20;
        UnitRecord unit = gameInstance.unitRecords[template.reward];
        int chance = u.baseAttack * 100 / unit.height;
        chance = chance * creatureStatRating / 100;
        if (chance > creatureStatRating) {
            chance = creatureStatRating;
        }
        int value = chance + 0;
        chance = u.baseRange * 100 / unit.cooldown;
        chance = chance * creatureStatRating / 100;
        if (chance > creatureStatRating) {
            chance = creatureStatRating;
        }
        value += chance;

        chance = u.baseDefense * 100 / unit.duration * creatureStatRating / 100;
        if (chance > creatureStatRating) {
            chance = creatureStatRating;
        }
        value += chance;
        chance = u.baseSpeed * 100 / unit.radius * creatureStatRating / 100;
        if (chance > creatureStatRating) {
            chance = creatureStatRating;
        }
        value = (value + chance) * unit.reach / 100;
        if (penemy != null) {
            value = value + penemy.icons[u.cost];
        }
        return value < 100 ? value : 100;
    }

    /**
     * Only difficulty-1 templates start one; it replaces any active encounter and begins idle.
     */
    public final void startEncounter(Unit2 trainer, boolean playerSide) {
        if (template.difficulty == 1) {
            gameInstance.activeEncounter = new Encounter(trainer, this, playerSide);
            gameInstance.syncEncounter();
        }
    }

    /**
     * Reads id, template index, experience, loyalty as a byte, then isNew; index -1 leaves
     * template, info and order unchanged.
     */
    public final void load(InputStream gis) {
        instanceId = DataIo.readInt(gis);
        int i = DataIo.readInt(gis);
        if (i != -1) {
            template = gameInstance.questTemplates[i];
            info = order = template;
        }
        experience = DataIo.readInt(gis);
        loyalty = DataIo.readByte(gis);
        isNew = DataIo.readBoolean(gis);
    }

}
