package app.unit;

import app.game.Game;
import app.model.Activity;
import app.model.Festival;
import app.model.Job;
import app.model.NpcRecord;
import java.util.Vector;

import ralrarex.android.util.BitUtils;
import ralrarex.android.util.StringUtil;

/**
 * A unit that can breed, restore its saved links after loading, react to state events and compute
 * the sprite, frame and draw depth it is drawn with.
 */
public final class Unit2 extends Unit3
{
    /**
     * Shared by every instance, so it must be set before any method here runs.
     */
    private static Game game;

    public int buildCount;
    public int charId;
    public int attrValue;
    public Highlight owner;
    public MapTile cell;
    public MapTile nextCell;
    public int layer;
    public float posX;
    public float posY;
    /**
     * This field and the next three hold list indices saved for restoreLinks, with -1 meaning no
     * link.
     */
    private int cooldown3;
    private int healthPoints;
    private int armor;
    private int faith;
    /**
     * Pending [kind, id] pairs read by restoreLinks, which then sets this to null.
     */
    private ralrarex.android.util.ObjectList bonusList;
    public int level2;
    public float speed;
    public int group;
    public Building currentAction;
    public Building target;
    public Unit2 partner;
    public boolean active;
    public int timer;
    public int actionType;
    public int kind;
    public int level;
    public int counter;
    public int tileX;
    public int tileY;
    public int defense;
    public int health;
    public int[][] frameData;
    public ralrarex.android.util.ObjectList entries;
    public int equipIndex;
    public int actionId;
    public int homeIndex;
    public int agility;
    public int bonusStat;
    public ralrarex.android.util.ObjectList animation;
    private int spriteOverride;
    public int facing;
    public Unit2 leader;
    public Unit3 dam;
    public Unit3 follower;
    public Unit2[] children2;
    public int jobIndex;
    public int extraStat;
    public int[] cooldowns;
    public int flags2;

    /**
     * Creates a child of this unit and its leader, registers it with the game and the owner, and
     * adds it to both parents' shared child list. The leader must be set, or the parent stats
     * cannot be read.
     */
    public final Unit2 breed()
    {
        Unit2 baby;
        Unit2 mama;
        Unit2 papa;
        final int atk;
        final int def;
        final int rng;
        final int spd;
        int avgAtk;
        int avgDef;
        int avgRng;
        int avgSpd;
        int attempt;
        int x;
        int roll;

        Vector v = game.getNpcRecords();
        x = Game.randomInt(v.size());
        baby = new Unit2(0, ((NpcRecord) v.elementAt(x)).characterId);
        
        baby.category = Game.randomInt(2);
        // Up to three draws look for a name no other unit of the owner uses. After three clashes
        // the last name drawn is kept, even if it is a duplicate. Without an owner the first draw
        // is taken.
        attempt = 0;
        while (attempt < 3)
        {
            baby.name = baby.getData().getEntry(baby.category);
            x = 1;
            if (owner != null)
                for (int i = 0; i < owner.units.size(); i += 1)
                    if (owner.units.elementAt(i) != baby &&
                        ((Unit2) owner.units.elementAt(i)).name.equals(baby.name))
                    {
                        x = 0;
                        break;
                    }
            if (x != 0)
                break;
            attempt += 1;
        }
        
        baby.prefix = this.prefix;

        // Category 0 makes this unit the mother and the leader the father. Any other category
        // swaps them.
        if (this.category == 0)
        {
            mama = this;
            papa = this.leader;
        }
        else
        {
            mama = this.leader;
            papa = this;
        }
        baby.dam = mama;
        baby.follower = papa;
        
        atk = mama.getAttack(false) + papa.getAttack(false);
        def = mama.getBuildCount(false) + papa.getBuildCount(false);
        rng = mama.getPopulationBonus(false) + papa.getPopulationBonus(false);
        spd = mama.getStatTotal(false) + papa.getStatTotal(false);
        // Integer halving truncates, so parents with 101 and 100 give 100.
        avgAtk = atk / 2;
        avgDef = def / 2;
        avgRng = rng / 2;
        avgSpd = spd / 2;
        baby.baseAttack = avgAtk;
        baby.baseDefense = avgDef;
        baby.baseRange = avgRng;
        baby.baseSpeed = avgSpd;

        // each stat drifts further away from the mean of the four
        x = (baby.baseAttack + baby.baseDefense + baby.baseRange + baby.baseSpeed) / 4;
        // The mean is taken once before any stat moves, so every stat is compared with the same
        // value. Example: attack 200 above the mean with a roll of 5 becomes 115 * 200 / 100 =
        // 230, capped at 999. Speed 50 below the mean with a roll of 5 becomes 85 * 50 / 100 = 42,
        // never below 1. A stat equal to the mean is left as it is.
        roll = Game.randomInt(20);
        if (baby.baseAttack > x)
            baby.baseAttack = Game.min((110 + roll) * baby.baseAttack / 100, 999);
        else if (baby.baseAttack < x)
            baby.baseAttack = Game.max((80 + roll) * baby.baseAttack / 100, 1);
        roll = Game.randomInt(20);
        if (baby.baseDefense > x)
            baby.baseDefense = Game.min((110 + roll) * baby.baseDefense / 100, 999);
        else if (baby.baseDefense < x)
            baby.baseDefense = Game.max((80 + roll) * baby.baseDefense / 100, 1);
        roll = Game.randomInt(20);
        if (baby.baseRange > x)
            baby.baseRange = Game.min((110 + roll) * baby.baseRange / 100, 999);
        else if (baby.baseRange < x)
            baby.baseRange = Game.max((80 + roll) * baby.baseRange / 100, 1);
        roll = Game.randomInt(20);
        if (baby.baseSpeed > x)
            baby.baseSpeed = Game.min((110 + roll) * baby.baseSpeed / 100, 999);
        else if (baby.baseSpeed < x)
            baby.baseSpeed = Game.max((80 + roll) * baby.baseSpeed / 100, 1);

        // Each entry is the sum of both parents, capped at 900. Both parents' arrays must be at
        // least as long as the child's.
        for (int i = 0; i < baby.cooldowns.length; i += 1)
        {
            baby.cooldowns[i] = mama.cooldowns[i] + papa.cooldowns[i];

            if (baby.cooldowns[i] > 900)
                baby.cooldowns[i] = 900;
        }

        baby.attachTo(this.owner);
        
        game.units.addElement(baby);
        // Event 9 resets the timer and the animation before the first position refresh.
        baby.handleEvent(9);
        baby.refreshPosition();
        baby.flags2 = BitUtils.andNot(baby.flags2, 512);
        baby.flags2 = BitUtils.or(baby.flags2, 8);
        
        // The array grows by one with the child appended, and the leader is given the same array,
        // so both parents share one list.
        Vector c2 = new Vector();
        for (int i = 0; i < this.children2.length; i += 1)
            c2.addElement(this.children2[i]);
        this.children2 = new Unit2[c2.size() + 1];
        for (int i = 0; i < c2.size(); i += 1)
            this.children2[i] = (Unit2) c2.elementAt(i);
        this.children2[this.children2.length - 1] = baby;
        this.leader.children2 = this.children2;

        game.fireEvent(164, String.valueOf(game.registerUnit(owner)), null);
        game.fireEvent(2, null, new int[] { baby.uid });
        // The exact match makes this fire only when the second child arrives.
        if (this.children2.length == 2)
            game.fireEvent(167, null, null);

        return baby;
    }

    public final int getAge()
    {
        // Counts inclusively. With values[0] at 10 and agility at 7 the age is 4.
        return game.settings.values[0] - this.agility + 1;
    }

    /**
     * Counts the cooldown slots that are not -1.
     */
    public final int countTraits()
    {
        int sum = 0;

        for (int i = 0; i < cooldowns.length; i += 1)
        {
            if (cooldowns[i] != -1)
                sum += 1;
        }

        return sum;
    }

    /**
     * The shop's base power plus the amount of every flag record whose flag this unit has.
     */
    public final int getPower()
    {
        int power = getShop().getBasePower();

        for (int i = 0; i < game.flagRecords.length; i += 1)
        {
            if (hasFlag(i))
                power += game.flagRecords[i].amount;
        }

        return power;
    }

    /**
     * With calc set, the equipment bonus is added before the cap of 999 is applied. No lower bound
     * is applied.
     */
    public final int getAttack(boolean calc)
    {
        final int result = 999;
        int attack = this.baseAttack;
        if (calc)
            attack += getEquipDefense();
        return attack <= result ? attack : result;
    }

    /**
     * Turns the saved indices and [kind, id] pairs back into object references. The buildings,
     * units and highlights must already be loaded. This can run only once per load, because
     * bonusList is nulled at the end and a second call would fail on it.
     */
    public final void restoreLinks()
    {
        currentAction = null;
        target = null;
        partner = null;
        owner = null;
        if (cooldown3 != -1)
        {
            currentAction = (Building) game.world.buildings.elementAt(cooldown3);
            // In era 3 the unit re-registers with its building, and the contains check keeps it
            // from being listed twice.
            if (era == 3
                && currentAction != null
                && !currentAction.linked.contains(this))
                currentAction.linked.add(this);
        }
        if (healthPoints != -1)
            target = (Building) game.world.buildings.elementAt(healthPoints);
        if (armor != -1)
            partner = (Unit2) game.units.elementAt(armor);
        if (faith != -1)
            owner = (Highlight) game.highlights.elementAt(faith);

        Vector child = new Vector();
        Vector blabla = new Vector();
        // Kinds are 0 leader, 1 dam, 2 follower, 3 child units and 4 slot children. Kind 4 looks
        // up a Unit3 first and falls back to a unit. Ids that do not resolve are dropped for kinds
        // 3 and 4.
        for (int i = 0; i < bonusList.size; i += 1)
        {
            int[] data = (int[]) bonusList.elements[i];
            int kt = data[0];
            int id = data[1];
            if (kt == 0)
                leader = game.getUnit(id);
            else if (kt == 1)
                dam = game.getUnit3(id);
            else if (kt == 2)
                follower = game.getUnit3(id);
            else if (kt == 3)
            {
                Unit2 u = game.getUnit(id);
                if(u != null)
                    blabla.addElement(u);
            }
            else if (kt == 4)
            {
                Unit3 b = game.getUnit3(id);
                if (b == null)
                    b = game.getUnit(id);
                if(b != null)
                    child.addElement(b);
            }
        }

        // Slot children always have three slots, and unused slots stay null.
        children = new Unit3[3];
        for(int i = 0; i < children.length; i ++)
            children[i] = null;
        for (int i = 0; i < child.size(); i += 1)
        {
            Unit3 u = (Unit3) child.elementAt(i);
            children[i] = u;
        }

        children2 = new Unit2[blabla.size()];
        for (int i = 0; i < blabla.size(); i += 1)
        {
            Unit2 u = (Unit2) blabla.elementAt(i);
            children2[i] = u;
        }

        // homeIndex is left unchanged when no slot matches.
        if (game.settings.values[39] < 3
            && actionId != -1)
        {
            Activity fe = game.unitTypes[actionId];

            // Price 1 takes the first filled slot whose rank is -1.
            if(fe.price == 1)
            {
                for (int i = 0; i < children.length; i += 1)
                {
                    if (children[i] != null && children[i].rank == -1)
                    {
                        homeIndex = i;
                        break;
                    }
                }
            }
            else if(fe.price == 2)
            {
                // start at a random slot and walk round the slots once
                int x = Game.randomInt(3);
                for(int i = 0; i < children.length; i ++)
                {
                    if (children[x] != null && children[x].rank != -1)
                    {
                        homeIndex = x;
                        break;
                    }
                    // Adding the length keeps the result non-negative. From slot 2 this wraps to
                    // slot 0.
                    x = (x + 1 + children.length) % children.length;
                }
            }
        }

        // When both of the first two slots are empty, the slots are dropped entirely and the
        // partners are rebuilt.
        if(this.mode == 0 && this.tier == 4 && this.children.length > 0)
        {
            boolean changed = false;
            for(int i = 0; i < this.children.length; i ++)
            {
                if(i >= 2)
                {
                    break;
                }
                if(this.children[i] != null)
                {
                    changed = true;
                    break;
                }
            }
            if(!changed)
            {
                this.children = new Unit3[0];
                this.initPartners();
            }
        }

        bonusList.clear();
        bonusList = null;
    }

    /**
     * Stores the event as the unit's kind and applies its side effects. The group frame counter
     * always restarts at 0.
     */
    public final void handleEvent(int fe)
    {
        this.group = 0;
        
        // A unit that cannot be targeted is snapped to a clamped tile position.
        if (!this.canBeTargeted())
        {
            int[] tile = game.getTileCoords((int) this.posX, (int) this.posY);
            int[] pos = game.clampToMap(tile[0], tile[1]);
            this.posX = pos[0];
            this.posY = pos[1];
        }

        if (fe == 7 || fe == 8
            || fe == 9
            || fe == 4
            || fe == 19)
            this.timer = 0;
            
        if(fe == 9)
            this.resetAnimation();

        // Flag 64 limits this experience gain to once per flag lifetime in mode 0. In mode 3
        // below, the gain has no guard and happens on every event 8. Both paths need currentAction
        // to be set.
        if (fe == 8 && this.mode == 0 && !BitUtils.testBits(this.flags2, 64))
        {
            Building b = game.world.getBuildingAt(this.currentAction.column, this.currentAction.row);
            if (b == null)
                b = this.currentAction;

            this.flags2 |= 0x40;

            this.facing = 0;
            this.orderToggle(24, false);
            this.queueIdle(9);
            b.getType().gainExp();
        }

        if (fe == 8 && this.mode == 3)
        {
            Building b = game.world.getBuildingAt(this.currentAction.column, this.currentAction.row);
            if (b == null)
                b = this.currentAction;

            b.getType().gainExp();
        }

        // Kind is stored before the checks below, which read it.
        this.kind = fe;
            
        // isEventDone makes event 194 fire only the first time.
        if (fe == 9 && this.target == null
            && !game.isEventDone(194))
            game.fireEvent(194, null, null);

        if (this.kind == 15)
        {
            if (this.actionId != -1)
            {
                Activity act = game.unitTypes[this.actionId];
                if (act.price == 0)
                {
                    // practising raises the job's experience, and its level past each threshold
                    Job job = game.jobs[this.jobIndex];
                    // The modulo resets experience to 0 instead of reaching Integer.MAX_VALUE. For
                    // example, MAX_VALUE - 1 plus one gives 0.
                    job.exp = (job.exp + 1) % Integer.MAX_VALUE;
                    // The level is 1 plus the count of leading thresholds reached. The count stops
                    // at the first threshold not met. With thresholds {10, 30} and 30 experience
                    // the level is 3.
                    int jobLevel = 1;
                    for (int i = 0; i < job.thresholds.length && job.exp >= job.thresholds[i]; i += 1)
                        jobLevel += 1;
                    // The notice is shown only on a level change. Level 10 uses hub slot 6 instead
                    // of 5.
                    if (jobLevel != job.level)
                    {
                        String message = StringUtil.format("\u804c\u4e1a<co=FFFF00>\u300e<0>\u300f</co>\u7684Lv<1>\u6700\u591a",
                            job.name + "\t" + jobLevel);
                        Job.hub.show(message);
                        if (jobLevel != 10)
                            Job.hub.set(5, job.name + "\t" + jobLevel, null);
                        else
                            Job.hub.set(6, job.name, null);
                        if (!Job.hub.isSet(206))
                            Job.hub.set(206, null, null);
                    }
                    job.level = jobLevel;
                }
            }

            if(game.selection != null && game.selection.unit == this)
            {
                game.selection.dispatch(7);

                this.flags2 = BitUtils.andNot(this.flags2, 67108864);
            }

            // Leaving kind 15 removes this unit from its target's linked list, so the target no
            // longer counts it.
            this.clearTargets();
            if (this.target != null)
            {
                this.target.linked.remove(this);
                this.target = null;
            }
        }
    }

    /**
     * Fills frameData[0] for drawing. When no tile is under the unit, buildCount is set to 0 and
     * nothing more is computed. buildCount is set to 1 only when every step finishes.
     */
    public final void updateSprite(int offsetX, int offsetY, int tileIdxX, int tileIdxY)
    {
        try
        {
            final boolean underwater = BitUtils.testBits(this.flags2, 536870912);

            final int x = this.averageX();
            final int y = this.averageY();

            // frameData[0]: [2] draw depth, [3] sprite, [4] frame, [5] and [6] screen position
            int[] data = frameData[0];
            data[1] = -1;
            data[0] = 1;
            data[5] = x + offsetX;
            data[6] = y + offsetY - this.level2;

            MapTile tile = game.world.getTileAt(this.posX, this.posY);
            if (tile == null) {
                buildCount = 0;
                return;
            }
            
            if (tile.hasCenterFlag(2))
                data[2] = y + offsetY + 3;    
            else
                data[2] = tile.screenY + 10 + (y - tile.screenY) / 2 + offsetY;

            int dist = Game.tileDistance(x, y) - Game.tileDistance(tile.screenX, tile.screenY);
            // Depth steps 40 per third of a tile. The sub-tile term is capped at 39 so it never
            // reaches the next step. Example: column offset 1, row offset 0, dist 5 gives 160 + 80
            // + 30 + 0 = 270.
            data[2] = ((tile.col - tileIdxX) * 3 + 1) * 40
                + ((tile.row - tileIdxY) * 3 + 2) * 40
                + ((dist + 10) * 2 >= 40 ? 39 : (dist + 10) * 2)
                + (tile.row - tileIdxY) * 120;

            data[3] = facing + 0;
            if (underwater)
                data[3] = facing + 164;
            data[4] = this.group;

            // On the listed two-by-two centre buildings, a unit inside the block that ends at the
            // anchor takes the anchor's depth with the top sub-offset of 39, so its order against
            // the building is the same on every tile.
            if(tile.centerSlot != null && this.tileX != -1)
            {
                int buildX = tile.col;
                int buildY = tile.row;
                if(tile.centerSlot.index != -1)
                    buildX = tile.centerSlot.index;
                if(tile.centerSlot.turn != -1)
                    buildY = tile.centerSlot.turn;

                if(game.world.tiles[buildY][buildX] != null)
                {
                    Festival u = game.world.tiles[buildY][buildX].getCenterType();
                    if(u != null
                        && u.columns * u.rows == 4
                        && game.world.tiles[this.tileY][this.tileX] == game.world.tiles[buildY][buildX]
                        && (u.typeId == 145
                            || u.typeId == 250
                            || u.typeId == 146
                            || u.typeId == 143))
                    {
                        int[] c = game.getTileCoords((int)this.posX, (int)this.posY);
                        if(c[0] >= buildX - 1 && c[1] >= buildY - 1
                            && c[0] <= buildX && c[1] <= buildY)
                        {
                            data[2] = ((buildX - tileIdxX) * 3 + 1) * 40
                                + ((buildY - tileIdxY) * 3 + 2) * 40
                                + 39
                                + (buildY - tileIdxY) * 120;
                        }
                    }
                }
            }

            // A sprite override replaces every kind-based choice below.
            if(this.spriteOverride != -1)
            {
                data[3] = this.spriteOverride;
            }
            else
            {
                int bk = facing;

                if(kind == 6)
                {
                    data[3] = 7;
                }
                else if(kind == 8)
                {
                    data[4] = 0;

                    if(this.mode == 3)
                    {
                        data[3] = 13;
                    }
                    else if(this.era == 1 || this.era == 5)
                    {
                        if(this.currentAction != null && this.currentAction.getStatus() == 0)
                        {
                            data[3] = 13;
                            data[6] -= 9;
                            data[5] -= 5;
                        }
                        else
                        {
                            data[3] = 14;
                            data[6] -= 9;
                            data[5] += 5;
                        }
                    }
                    else
                    {
                        data[3] = 31;
                        data[4] = group;
                    }

                    // Target types without attribute 8 hide the unit, shown by sprite -1.
                    if(this.currentAction != null)
                    {
                        Festival u = this.currentAction.getType();
                        if(u != null && !u.hasAttribute(8))
                        {
                            data[3] = -1;
                        }
                    }
                }
                else if(kind == 23)
                {
                    bk = bk + 12;
                    data[3] = bk;
                }
                else if(kind == 22)
                {
                    data[3] = bk + 12;

                    if(tileX != -1)
                    {
                        if(game.world.tiles[this.tileY][this.tileX].centerSlot != null)
                        {
                            if(game.world.tiles[this.tileY][this.tileX].centerSlot.index == -1)
                                bk += 168;
                            else
                                bk += 172;
                            data[3] = bk;
                        }
                    }
                }
                else if(kind == 7 && this.target != null)
                {
                    Festival u = null;
                    if(this.target != null)
                        u = this.target.getType();

                    // The count is at least 1, so dividing by it below is safe from zero.
                    int animCt = 1;
                    if (this.equipIndex == -1)
                        animCt = 1;
                    else if (game.animations[this.equipIndex] == null)
                        animCt = 1;
                    else
                        animCt = game.animations[this.equipIndex].frameCount;
                    if(animCt == 0)
                        animCt = 1;

                    data[4] = group / animCt;
                    data[3] = bk + 20;
                    if(underwater)
                        data[3] = facing + 160;
                    data[4] = 0;

                    if (this.equipIndex != -1)
                    {
                        if (game.animations[this.equipIndex] == null)
                        {
                            data[3] = facing + 0;
                            if (underwater)
                                data[3] = facing + 164;
                        }
                        else
                        {
                            if(u != null)
                            {
                                // A target in status 3 picks a fixed pose, and the equipment's
                                // frame offset is added to it.
                                if(u.variant == 8
                                    && this.target.getStatus() == 3)
                                    bk = 2;
                                else if(u.variant == 6
                                    && this.target.getStatus() == 3)
                                    bk = 0;
                                else if(u.variant == 11
                                    && this.target.getStatus() == 3)
                                    bk = 1;
                                else if(u.variant == 42
                                    && this.target.getStatus() == 3)
                                    bk = 1;
                                else if(u.variant == 58
                                    && this.target.getStatus() == 3)
                                    bk = 1;
                                else if(u.variant == 45
                                    && this.target.getStatus() == 3)
                                    bk = 3;
                                else if(u.variant == 57
                                    && this.target.getStatus() == 3)
                                    bk = 3;
                                else if(u.variant == 56
                                    && this.target.getStatus() == 3)
                                    bk = 3;
                                else if(u.variant == 15
                                    && this.target.getStatus() == 3)
                                    bk = 3;
                            }

                            data[3] = bk + game.animations[this.equipIndex].frameOffset;

                            // In sprites 100 to 140 the frame runs at half the timer speed. Frames
                            // 4 and above fold into 4 to 11: frame 4 gives 8 and frame 13 gives 9.
                            if (data[3] >= 100 && data[3] <= 140
                                && game.animations[this.equipIndex].frameCount != 0)
                            {
                                int frame = (timer / 2) % game.animations[this.equipIndex].frameCount;
                                if (frame >= 4)
                                    frame = frame % 8 + 4;
                                data[4] = frame;
                            }
                            else
                                data[4] = timer / 8;

                            // In sprites 32 to 35 the last 8 ticks of the frame length play the
                            // sprite's tail. Example: 20 frames, length 60 and timer 56 give frame
                            // 16. Earlier, once the timer reaches 8 before the end of the frames,
                            // the frame holds at the count minus 9.
                            if (data[3] >= 32 && data[3] <= 35)
                            {
                                data[3] = game.animations[this.equipIndex].frameOffset + this.target.getStatus();
                                if (timer >=
                                    game.animations[this.equipIndex].frameLength - 8)
                                    data[4] = game.sprites.frames[data[3]].frameCount()
                                        - (game.animations[this.equipIndex].frameLength - timer);
                                else if (timer >= game.sprites.frames[data[3]].frameCount() - 8)
                                    data[4] = game.sprites.frames[data[3]].frameCount() - 9;
                            }
                        }
                    }

                    if(u != null)
                    {
                        if (u.typeId == 141)
                            data[2] -= 10;
                        else if (u.variant == 41
                            || u.variant == 65
                            || u.variant == 28
                            || u.variant == 22)
                        {
                            if (this.target.getStatus() == 2)
                                data[2] += 30;
                            else if(u.variant == 22
                                && this.target.getStatus() == 1)
                                data[2] += 30;
                            else if(u.variant == 65
                                && this.target.getStatus() == 1)
                                data[2] += 30;
                            else if(u.variant == 41
                                && this.target.getStatus() == 1)
                                data[2] += 30;
                        }
                        else if (u.variant == 38)
                        {
                            if (this.target.getStatus() == 0)
                                data[2] += 300;
                            else
                                data[2] += 40;
                        }
                        else if (u.variant == 49)
                        {
                            data[2] += 15;
                        }
                        else if(u.variant == 12)
                        {
                            if(this.target.getStatus() == 1)
                                data[2] += 20;
                        }
                        else if(u.variant == 2)
                        {
                            // Status 0 gives sprite 106 and status 2 gives 104.
                            data[3] = 104 + (this.target.getStatus() + 2) % 4;
                            if(u.typeId == 130
                                && this.target.getStatus() == 2)
                                data[2] += 20;
                            if(this.target.getStatus() == 1)
                                data[2] += 20;
                        }
                    }

                    if(this.mode == 3)
                    {
                        data[3] = facing + 12;
                        data[4] = 0;
                    }

                    if(u != null && !u.hasAttribute(8))
                    {
                        data[3] = -1;
                    }
                }
                else if(kind == 4)
                {
                    // Groups 5 to 14 use the +16 set, and all other groups use +20.
                    if(5 <= group && group < 15)
                        data[3] = bk + 16;
                    else
                        data[3] = bk + 20;
                }
                else if(kind == 9)
                {
                    if(this.mode == 3)
                    {
                        data[3] = facing + 12;
                        data[4] = 0;
                    }
                    else if (this.era == 3)
                    {

                    }
                    else if (this.era == 4)
                    {
                        data[3] = facing + 12;
                        data[4] = 0;
                    }
                    else if(this.currentAction != null && this.currentAction.flagged)
                    {
                        MapTile t = game.world.tiles[this.currentAction.row][this.currentAction.column];
                        if(t == null)
                        {
                            data[3] = facing + 0;
                        }
                        else
                        {
                            data[5] = t.screenX + offsetX;
                            data[6] = t.screenY + offsetY;
                            data[3] = 5;
                            if(this.currentAction.getStatus() == 3)
                                data[3] = 24;
                            data[4] = 6;
                            data[2] = data[2] - 40;
                        }
                    }
                    else
                    {
                        data[5] = tile.screenX + offsetX;
                        data[6] = tile.screenY + offsetY;
                        data[3] = 5;
                        data[4] = 7;
                        data[2] = data[2];
                    }
                }
                else if(kind == 19)
                {
                    data[3] = bk + 12;
                    data[4] = 0;
                }
                else if(kind != 16 && kind != 0)
                {
                    if(kind == 15)
                        data[3] = -1;
                    else if (kind == 20)
                    {
                        data[3] = bk + 88;
                    }
                    else if(kind == 21)
                    {
                        data[3] = 21;
                        data[2] -= 10;
                    }
                    else if(kind == 24)
                    {
                        data[3] = bk + 20;
                    }
                }
            }

            // The frame index is wrapped into the sprite's range. The anchor is taken from the
            // first cel of type 0 or 1, relative to the offsets. A missing sprite falls back to
            // the plain facing sprite.
            if(data[3] != -1)
            {
                if(game.sprites.frames[data[3]] != null)
                {
                    data[4] = data[4] % game.sprites.frames[data[3]].frameCount();
                    int[][] frames = game.sprites.frames[data[3]].getFrame(data[4]);
                    for(int i = 0; i < frames.length; i += 1)
                    {
                        int cel = frames[i][1];
                        if(cel == 0 || cel == 1)
                        {
                            this.charId = data[5] - offsetX + frames[i][6] + frames[i][4] / 2;
                            this.attrValue = data[6] - offsetY + frames[i][7] - this.panelHeight;
                            break;
                        }
                    }
                }
                else
                {
                    data[3] = facing + 0;
                    if(underwater)
                        data[3] = facing + 164;
                }
            }

            this.buildCount = 1;
        }
        catch (Exception e)
        {

        }
    }

    /**
     * Sets bit 8 of settings value 6 before adding the callback. The same callback can be added
     * more than once.
     */
    public final void attachListener(Player callback)
    {
        if (!BitUtils.testBits(game.settings.values[6], 8))
        {
            game.settings.values[6] = BitUtils.or(
                game.settings.values[6],
                8
            );
        }

        this.animation.add(callback);
    }
}
