package app.screen;

import app.game.Game;
import app.model.Building;
import app.model.Building2;
import app.model.EventRecord;
import app.model.Npc;
import app.model.NpcRecord;
import app.model.StageRecord;
import app.model.Unit;
import app.model.UnitRecord;
import app.unit.Creature;
import app.unit.District;
import app.unit.MapTile;
import app.unit.Progress;
import app.unit.Unit2;
import app.unit.Unit3;
import ralrarex.android.util.BitUtils;
import ralrarex.android.util.StringUtil;

/**
 * advanceTime drives the calendar: time of day in values[3], day index in values[2], month in
 * values[1] and year in values[0].
 */
public final class MapScreen extends BaseScreen {

    public int actionIndex = -1;

    private int actionTimer2;

    private Game game = Game.create();

    public int baseX;

    public boolean monthChanged;

    public int animStep;

    public int busyTimer = -1;

    private int stage;

    public int viewMode;

    public long lastTickTime;

    // Advances the in-game clock by dt seconds and runs the calendar-driven events.
    private void advanceTime(final int dt) {
        // stage is overwritten at each checkpoint, so after an exception it holds the last step
        // reached.
        this.stage = 1000;
        final int prevTime = this.game.state.values[3];
        final int prevYear = this.game.state.values[0];
        final int prevMonth = this.game.state.values[1];
        this.stage = 1010;
        this.game.state.values[3] += dt;
        // The loop lets dt span several days. Two days make a month and four months a year, so
        // values[2] stays in 0..1 and values[1] in 0..3. Example: from time 80000 with dt 10000,
        // the time becomes 3600 and the day advances by one.
        while (this.game.state.values[3] >= 86400) {
            this.game.state.values[2]++;
            this.game.state.values[3] -= 86400;
            if (this.game.state.values[2] >= 2) {
                this.game.state.values[1]++;
                if (this.game.state.values[1] >= 4) {
                    this.game.state.values[0]++;
                    this.game.state.values[1] = 0;
                }
                this.game.state.values[2] = 0;
            }
        }
        // Only the start and end months are compared. A step covering a whole year leaves the
        // month unchanged, so the month-change blocks are skipped while the year blocks still run.
        if (prevMonth != this.game.state.values[1]) {
            // This method only ever sets the flag, never clears it.
            this.monthChanged = true;
        }
        this.stage = 1020;
        if (prevYear != this.game.state.values[0]) {
            this.resetCursor();
            this.stage = 1030;
            boolean hasExamTakers = false;
            for (int i = 0; i < this.game.units.size(); ++i) {
                Unit2 u = (Unit2)this.game.units.elementAt(i);
                if (u.owner != null) {
                    // The age is tested before ageUp below, so this matches units that held this
                    // age during the year that just ended.
                    if (u.kind == 0 && u.ageGroup == 3 && u.age == NpcRecord.ageThresholds[2]) {
                        hasExamTakers = true;
                    }
                    u.ageUp();
                    // Clearing this bit lets the month-2 block pick the unit again. That block
                    // sets the bit after queuing command 61.
                    u.flags = BitUtils.andNot(u.flags, 33554432);
                }
            }
            this.stage = 1040;
            for (int i = 0; i < this.game.districts.size(); ++i) {
                final District district = (District)this.game.districts.elementAt(i);
                for (int j = 0; j < district.dueRent.length; ++j) {
                    district.dueRent[j] = 0;
                }
                // Only slot 0 of these per-month arrays is cleared here. The slot for the current
                // month is overwritten when that month's rent or weight is recorded.
                district.paidRent[0] = 0;
                district.monthlyWeight[0] = 0;
            }
            this.stage = 1050;
            this.game.showMessage("居民的年龄上升了");
            if (hasExamTakers) {
                this.game.showMessage("今年考试的孩子们…");
            }
        }
        this.stage = 1060;
        this.stage = 1070;
        if (prevMonth != this.game.state.values[1]) {
            this.stage = 1080;
            if (BitUtils.testBits(this.game.state.values[6], 2)) {
                for (int i = 0; i < this.game.districts.size(); ++i) {
                    final District district = (District)this.game.districts.elementAt(i);
                    // The firstElement calls below need a non-empty resident list, hence this
                    // skip.
                    if (district.residents.size() == 0) {
                        continue;
                    }
                    if (!BitUtils.testBits(district.flags, 8)) {
                        final Unit3 u2 = (Unit2)district.residents.firstElement();
                        int sum = 0;
                        if (u2.children != null) {
                            for (int k = 0; k < u2.children.length; ++k) {
                                if (u2.children[k] == null) {
                                    continue;
                                }
                                sum += u2.children[k].rank;
                            }
                        }
                        final int total = sum + 0;
                        final boolean linked = district.isLinked();
                        // Flag 8 makes this fire once per district. A linked district gets event
                        // 224 instead of 18.
                        if (total >= 100 || linked) {
                            district.flags = BitUtils.or(district.flags, 8);
                            if (linked) {
                                this.game.fireEvent(224, null, null);
                            } else {
                                this.game.fireEvent(18, district.getName(), null);
                            }
                        }
                    }
                    if (!BitUtils.testBits(district.flags, 2) || BitUtils.testBits(district.flags, 4) || BitUtils.testBits(district.flags, 16)) {
                        continue;
                    }
                    final Unit2 u3 = (Unit2)district.residents.firstElement();
                    if (this.game.state.values[1] != u3.birthMonth || this.game.state.values[0] - u3.birthYear <= 0) {
                        continue;
                    }
                    // Flag 16 limits event 19 to once per district. The month must match the head
                    // resident's birth month, and the year must be past its birth year.
                    district.flags = BitUtils.or(district.flags, 16);
                    this.game.fireEvent(19, district.getName(), null);
                }
            }
            this.stage = 1090;
            // In the last month of the year, units at the two leaving ages drop every request
            // except the one the pending order holds. The hour-4 block also gives these ages no
            // new requests in this month.
            if (this.game.state.values[1] == 3) {
                for (int i = 0; i < this.game.units.size(); ++i) {
                    final Unit2 u4 = (Unit2)this.game.units.elementAt(i);
                    if (u4.kind != 0) {
                        continue;
                    }
                    if (u4.ageGroup == 5) {
                        if (u4.age != NpcRecord.ageThresholds[5] + 2) {
                            continue;
                        }
                        // Walks backwards so removeAt does not shift an unchecked item into the
                        // current index.
                        for (int j = u4.requests.count - 1; j >= 0; --j) {
                            final Creature creat = (Creature)u4.requests.items[j];
                            if (this.game.pendingOrder != null && this.game.pendingOrder.creature == creat) {
                                continue;
                            }
                            u4.requests.removeAt(j);
                        }
                    } else {
                        if (u4.ageGroup != 3 || u4.age != NpcRecord.ageThresholds[4] - 1 || u4.enrollment == null) {
                            continue;
                        }
                        for (int j = u4.requests.count - 1; j >= 0; --j) {
                            final Creature creat = (Creature)u4.requests.items[j];
                            if (this.game.pendingOrder != null && this.game.pendingOrder.creature == creat) {
                                continue;
                            }
                            u4.requests.removeAt(j);
                        }
                    }
                }
            }
        }
        this.stage = 1100;
        // h1 and h2 are the whole hours of the previous and current time, used for the
        // hour-boundary checks below.
        final int t1 = Game.toTotalSeconds(prevTime);
        final int t2 = this.game.currentTime();
        final int h1 = t1 / 3600;
        final int h2 = t2 / 3600;
        this.stage = 1110;
        if (Game.isNight(t1) != Game.isNight(t2)) {
            this.animStep = 0;
        }
        this.stage = 1120;
        if (Game.isMorning(t2)) {
            this.stage = 1130;
            if (this.game.state.values[10] != 0) {
                this.resetCursor();
            }
            // Brightness rises by 4 per call and snaps to 255 once it reaches 160.
            this.game.state.values[21] += 4;
            if (this.game.state.values[21] >= 160) {
                this.game.state.values[21] = 255;
            }
            this.game.state.values[23] = 255;
        } else if (Game.isNight(t2)) {
            this.stage = 1140;
            if (this.game.state.values[10] != 0) {
                this.resetCursor();
            }
            // At night brightness drops from 255 straight to 160, then by 4 per call down to 96.
            // Example: the first night call goes 255, then 160, then 156.
            if (this.game.state.values[21] == 255) {
                this.game.state.values[21] = 160;
            }
            this.game.state.values[21] -= 4;
            if (this.game.state.values[21] < 96) {
                this.game.state.values[21] = 96;
            }
            // Hours 0..5 give values[23] the dimmer 160, and later night hours keep 255.
            if (h2 < 0 || h2 >= 6) {
                this.game.state.values[23] = 255;
            } else {
                this.game.state.values[23] = 160;
            }
        } else {
            this.stage = 1150;
            if (this.game.state.values[21] != 255) {
                this.resetCursor();
            }
            this.game.state.values[21] = 255;
            this.game.state.values[23] = 255;
        }
        this.stage = 1160;
        if (prevMonth != this.game.state.values[1]) {
            // usage[0] is zeroed at each month change and usage[1] at each year change.
            for (int i1 = 0; i1 < this.game.usage[0].length; i1++) {
				for (int i2 = 0; i2 < this.game.usage[0][i1].length; i2++) {
					this.game.usage[0][i1][i2] = 0L;
				}
			}
        }
        this.stage = 1170;
        if (prevYear != this.game.state.values[0]) {
            for (int i1 = 0; i1 < this.game.usage[1].length; i1++) {
				for (int i2 = 0; i2 < this.game.usage[1][i1].length; i2++) {
					this.game.usage[1][i1][i2] = 0L;
				}
			}
        }
        this.stage = 1180;
        // Runs only on passes where actionTimer2 is a multiple of 10.
        if (this.actionTimer2 % 10 == 0) {
            final int hour2 = this.game.currentTime() / 3600;
            final boolean paused = this.game.isFrozen();
            for (int i = 0; i < this.game.units.size(); ++i) {
                final Unit2 unit = (Unit2)this.game.units.elementAt(i);
                if (unit.owner != null) {
                    if (unit.action == 15) {
                        // Kind 1 units never act before 9 o'clock. Others wait for wakeHour,
                        // unless it is -1 or bit 16384 is set.
                        if (unit.kind != 1 || hour2 >= 9) {
                            if (BitUtils.testBits(unit.flags, 16384) || unit.wakeHour == -1 || hour2 >= unit.wakeHour) {
                                if (!BitUtils.testBits(unit.flags, 262144)) {
                                    // Units carrying bit 16384 act only at 8 o'clock while the
                                    // game is not frozen. The bit is cleared so event 153 and
                                    // command 70 happen once.
                                    if (BitUtils.testBits(unit.flags, 16384)) {
                                        if (paused || hour2 != 8) {
                                            continue;
                                        }
                                        unit.flags = BitUtils.andNot(unit.flags, 16384);
                                        this.game.fireEvent(153, null, null);
                                        final Command c = new Command(70);
                                        c.unit = unit;
                                        unit.attachOwner(unit.owner);
                                        queueCommand(c);
                                    }
                                    if (BitUtils.testBits(unit.flags, 1048576)) {
                                        unit.flags = BitUtils.andNot(unit.flags, 1048576);
                                    }
                                    if (this.game.pendingOrder == null || this.game.pendingOrder.unit != unit || !this.game.pendingOrder.isFinished()) {
                                        unit.act();
                                        // Event 100 fires only for the first unit that acts. The
                                        // subtype events below follow subtype + 83, so subtype 88
                                        // gives 171 and 99 gives 182, each fired once.
                                        if (!this.game.hasEvent(100)) {
                                            this.game.fireEvent(100, null, new int[] { unit.unitId });
                                        }
                                        if (unit.kind == 3) {
                                            switch (unit.subtype) {
                                            case 88: {
                                                if (!this.game.hasEvent(171)) {
                                                    this.game.fireEvent(171, null, new int[] { unit.unitId });
                                                    break;
                                                }
                                                break;
                                            }
                                            case 89: {
                                                if (!this.game.hasEvent(172)) {
                                                    this.game.fireEvent(172, null, new int[] { unit.unitId });
                                                    break;
                                                }
                                                break;
                                            }
                                            case 90: {
                                                if (!this.game.hasEvent(173)) {
                                                    this.game.fireEvent(173, null, new int[] { unit.unitId });
                                                    break;
                                                }
                                                break;
                                            }
                                            case 91: {
                                                if (!this.game.hasEvent(174)) {
                                                    this.game.fireEvent(174, null, new int[] { unit.unitId });
                                                    break;
                                                }
                                                break;
                                            }
                                            case 92: {
                                                if (!this.game.hasEvent(175)) {
                                                    this.game.fireEvent(175, null, new int[] { unit.unitId });
                                                    break;
                                                }
                                                break;
                                            }
                                            case 93: {
                                                if (!this.game.hasEvent(176)) {
                                                    this.game.fireEvent(176, null, new int[] { unit.unitId });
                                                    break;
                                                }
                                                break;
                                            }
                                            case 94: {
                                                if (!this.game.hasEvent(177)) {
                                                    this.game.fireEvent(177, null, new int[] { unit.unitId });
                                                    break;
                                                }
                                                break;
                                            }
                                            case 95: {
                                                if (!this.game.hasEvent(178)) {
                                                    this.game.fireEvent(178, null, new int[] { unit.unitId });
                                                    break;
                                                }
                                                break;
                                            }
                                            case 96: {
                                                if (!this.game.hasEvent(179)) {
                                                    this.game.fireEvent(179, null, new int[] { unit.unitId });
                                                    break;
                                                }
                                                break;
                                            }
                                            case 97: {
                                                if (!this.game.hasEvent(180)) {
                                                    this.game.fireEvent(180, null, new int[] { unit.unitId });
                                                    break;
                                                }
                                                break;
                                            }
                                            case 98: {
                                                if (!this.game.hasEvent(181)) {
                                                    this.game.fireEvent(181, null, new int[] { unit.unitId });
                                                    break;
                                                }
                                                break;
                                            }
                                            case 99: {
                                                if (!this.game.hasEvent(182)) {
                                                    this.game.fireEvent(182, null, new int[] { unit.unitId });
                                                    break;
                                                }
                                                break;
                                            }
                                            }
                                        }
                                        // Exits the unit loop, so at most one unit calls act() per
                                        // pass. Units turned away by the pending-order test do not
                                        // end the loop.
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        this.stage = 1190;
        if (this.game.isDaytime()) {
            // values[15] moves by one per call, toward 40 in daytime and toward 0 otherwise,
            // staying in 0..40.
            this.game.state.values[15] = Game.clamp(this.game.state.values[15] + 1, 0, 40);
        } else {
            this.game.state.values[15] = Game.clamp(this.game.state.values[15] - 1, 0, 40);
        }
        // True on day index 1, the second day of each month. Blocks gated on it run at most once a
        // month, and blocks gated on !dawn run on day 0.
        boolean dawn = this.game.state.values[2] == 1;
        this.stage = 1200;
        // The hour blocks below compare only the hour reached, h2. A step that jumps over an hour
        // skips that hour's block, and a step of exactly 24 hours leaves h1 equal to h2, so none
        // of them run.
        if (h1 != h2) {
            this.stage = 1210;
            if (BitUtils.testBits(this.game.state.values[6], 1)) {
                for (int i = 0; i < this.game.npcs.length; ++i) {
                    final Npc npc = this.game.npcs[i];
                    if (npc != null) {
                        if (npc.enabled != 0) {
                            if (npc.unlockLevel <= this.game.state.values[34]) {
                                if (npc.hasFlag(4)) {
                                    if (npc.enabled != 0 && npc.regen[1] != 0) {
                                        final int hpInterval = npc.regen[0];
                                        ++npc.regenTimer;
                                        // Example: regen {3, 5, 20} adds 5 stock on every third
                                        // hour boundary, capped at 20.
                                        if (npc.regenTimer >= hpInterval) {
                                            npc.stock += npc.regen[1];
                                            if (npc.stock > npc.regen[2]) {
                                                npc.stock = npc.regen[2];
                                            }
                                            final int n = npc.stock;
                                            npc.regenTimer = 0;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            this.stage = 1220;
            // Iterates backwards because finished entries are removed in place.
            for (int i = this.game.progressList.size() - 1; i >= 0; --i) {
                final Progress p = (Progress)this.game.progressList.elementAt(i);
                if (p.advance(h2)) {
                    String str = "";
                    if (p.stageIndex != -1) {
                        str = ((District)this.game.districts.elementAt(p.stageIndex)).getName();
                    }
                    this.game.fireTask(p.route.subtitle, true, str, new int[] { p.stageIndex, -1, -1 }, 0);
                    this.game.progressList.removeElementAt(i);
                    if (p.route.hasFlag(2)) {
                        Unit u5 = p.route.resolveUnit();
                        if (u5 != null) {
                            // Kinds 1..4 map to unitTable[254..257], which is kind + 253. Any
                            // other kind keeps the resolved unit.
                            int tmpUnit = u5.kind;
                            if (tmpUnit == 1) {
                                tmpUnit = 254;
                            } else if (tmpUnit == 2) {
                                tmpUnit = 255;
                            } else if (tmpUnit == 3) {
                                tmpUnit = 256;
                            } else if (tmpUnit == 4) {
                                tmpUnit = 257;
                            }
                            if (tmpUnit != u5.kind) {
                                u5 = this.game.unitTable[tmpUnit];
                            }
                        }
                        if (u5 != null) {
                            this.game.fireEvent(190, u5.name, null);
                        }
                        if (!this.game.hasEvent(124)) {
                            this.game.fireEvent(124, null, null);
                        }
                    }
                }
            }
            this.stage = 1230;
            // Upkeep and the weight snapshot happen at most once a month, at hour 1 of day 1.
            // monthlyWeight is indexed by month 0..3.
            if (h2 == 1 && dawn) {
                final int maint = this.game.maintenanceCost();
                if (maint > 0) {
                    this.game.payUpkeep(maint);
                    this.game.recordFund(1, 1, maint);
                    final String str2 = StringUtil.format("维持费 <0> 已提取", BaseScreen.formatAmount("万", maint));
                    this.game.showMessage(str2);
                }
                for (int i = 0; i < this.game.districts.size(); ++i) {
                    final District d2 = (District)this.game.districts.elementAt(i);
                    d2.monthlyWeight[this.game.state.values[1]] = d2.getCachedWeight();
                }
            }
            this.stage = 1240;
            if (h2 == 4) {
                final int[] borrows = new int[1];
                boolean found2 = false;
                for (int i = 0; i < this.game.unitRecords.length; ++i) {
                    final UnitRecord b2 = this.game.unitRecords[i];
                    if (b2 != null) {
                        if (b2.enabled != 0) {
                            if (b2.startYear == -1 || b2.lastYear != this.game.state.values[0]) {
                                if (b2.startYear == -1 || this.game.state.values[0] >= b2.startYear - 1) {
                                    // interval must be -1 or nonzero, since 0 would divide by
                                    // zero. Example: startYear 3 with interval 2 qualifies years
                                    // 2, 4 and 6.
                                    if (b2.interval == -1 || (this.game.state.values[0] - (b2.startYear - 1)) % b2.interval == 0) {
                                        for (int j = 0; j < this.game.units.size(); ++j) {
                                            final Unit2 u6 = (Unit2)this.game.units.elementAt(j);
                                            if (u6.kind != 0) {
                                                continue;
                                            }
                                            if (u6.hasPendingAt(i)) {
                                                continue;
                                            }
                                            if (BitUtils.testBits(u6.flags, 262144)) {
                                                continue;
                                            }
                                            // Mirrors the request purge above, so units at the two
                                            // leaving ages get no new requests in the last month.
                                            if (this.game.state.values[1] == 3) {
                                                if (u6.ageGroup == 5) {
                                                    if (u6.age == NpcRecord.ageThresholds[5] + 2) {
                                                        continue;
                                                    }
                                                } else if (u6.ageGroup == 3 && u6.age == NpcRecord.ageThresholds[4] - 1 && u6.enrollment != null) {
                                                    continue;
                                                }
                                            }
                                            borrows[0] = u6.unitId;
                                            if (!this.game.checkCondition(b2.condition, borrows)) {
                                                continue;
                                            }
                                            for (int k = 0; k < this.game.upgrades.length; ++k) {
                                                if (this.game.upgrades[k] != null) {
                                                    if (this.game.upgrades[k].count != 0) {
                                                        if (this.game.upgrades[k].kind == 1) {
                                                            if (this.game.upgrades[k].target == b2.target) {
                                                                // Setting costs[k] to 1 marks this upgrade as
                                                                // offered to the unit, so it is attached at most
                                                                // once. The break stops at the first matching
                                                                // upgrade for each unit.
                                                                if (u6.costs[k] == 0) {
                                                                    u6.attachListener(new Creature(this.game.upgrades[k]));
                                                                    u6.costs[k] = 1;
                                                                    found2 = true;
                                                                    break;
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                if (found2) {
                    this.game.showMessage("增加了一个新的咨询");
                }
            }
            if (h2 == 7) {
                if (this.game.pendingOrder != null && !this.game.pendingOrder.isFinished()) {
                    final int daysNeeded = this.game.pendingOrder.minDay;
                    // The +4 keeps the month non-negative for offsets down to -5. Example: offset
                    // 3 gives 0, and offset 1 gives 2. minDay is compared with the year and
                    // requiredStep with the day index.
                    final int monthTarget = (this.game.pendingOrder.offset + 1 + 4) % 4;
                    final int service = this.game.pendingOrder.requiredStep;
                    if (this.game.state.values[0] >= daysNeeded && this.game.state.values[1] >= monthTarget && this.game.state.values[2] == service) {
                        this.game.pendingOrder.setStep(7);
                        if (this.game.pendingOrder.unit != null) {
                            this.game.pendingOrder.unit.flags = BitUtils.andNot(this.game.pendingOrder.unit.flags, 67108864);
                        }
                    }
                }
                // Runs whether or not the order finished. An order missing either its unit or its
                // creature is dropped.
                if (this.game.pendingOrder != null) {
                    final boolean noUnit = this.game.pendingOrder.unit == null;
                    final boolean noCreat = this.game.pendingOrder.creature == null;
                    if (noUnit) {
                        this.game.pendingOrder = null;
                    }
                    if (noCreat) {
                        this.game.pendingOrder = null;
                    }
                }
            }
            this.stage = 1250;
            if (h2 == 8 && !dawn) {
                for (int i = 0; i < this.game.units.size(); ++i) {
                    final Unit2 src = (Unit2)this.game.units.elementAt(i);
                    if (src.kind == 0) {
                        final int salary = src.calcSalary();
                        src.receiveSalary(salary);
                        // The popup is set only when none is showing, so an active popup is not
                        // replaced.
                        if (salary > 0 && src.popupState == 0) {
                            src.popupState = 1;
                            src.popupType = 7;
                            src.popupValue = salary;
                            src.popupTimer = -1;
                        }
                    }
                }
                this.game.showMessage("居民们得到了工资");
            }
            this.stage = 1260;
            if (h2 == 9 && dawn) {
                if (this.game.state.values[20] > 0) {
                    this.game.state.values[20]--;
                }
                // A values[32] of -1 means no target. This block never resets it, so while
                // values[20] stays at 0 the command is queued again each month.
                if (this.game.state.values[20] <= 0 && this.game.state.values[32] != -1) {
                    final int districtIndex = this.game.state.values[32];
                    final District dst = (District)this.game.districts.elementAt(districtIndex);
                    final int sid = this.game.state.values[33];
                    // values[33] must be a valid stageTable index whenever values[32] is set.
                    final StageRecord sr = this.game.stageTable[sid];
                    final Command cmd2 = new Command(32);
                    cmd2.district = dst;
                    cmd2.stage = sr;
                    queueCommand(cmd2);
                }
            }
            this.stage = 1270;
            if (h2 == 10 && dawn) {
                for (int i = 0; i < this.game.districts.size(); ++i) {
                    final District spot = (District)this.game.districts.elementAt(i);
                    if (spot.residents.size() != 0) {
                        for (int j = 0; j < spot.residents.size(); ++j) {
                            final Unit2 u7 = (Unit2)spot.residents.elementAt(j);
                            // Example: joinMonth 3 triggers in month 1, since (3 + 2) % 4 = 1.
                            if (u7.ageGroup == 0 && (u7.joinMonth + 2) % 4 == this.game.state.values[1]) {
                                u7.onAnniversary();
                            }
                        }
                    }
                }
            }
            this.stage = 1280;
            if (h2 == 12) {
                for (int i = 0; i < this.game.eventRecords.length; ++i) {
                    final EventRecord ev = this.game.eventRecords[i];
                    if (ev != null) {
                        if (ev.status != 2) {
                            if (this.game.checkCondition(ev.condition, null)) {
                                // Status 2 keeps each event record from firing again. Matched
                                // records are queued in pendingEvents as {index, 0}.
                                ev.setStatus(2);
                                this.game.fireTask(ev.taskId, true, null, null, 0);
                                this.game.pendingEvents.addElement(new int[] { i, 0 });
                            }
                        }
                    }
                }
                for (int i = 0; i < this.game.units.size(); ++i) {
                    final Unit2 u8 = (Unit2)this.game.units.elementAt(i);
                    if (u8.owner != null) {
                        if (u8.ageGroup == 0) {
                            if (u8.workplace != null) {
                                int value = u8.owner.getBaseValue();
                                final int att = Game.randomInt(4);
                                if (att == 0) {
                                    value += u8.getAttackPower();
                                } else if (att == 1) {
                                    value += u8.getDefensePower();
                                } else if (att == 2) {
                                    value += u8.getSpeed();
                                } else if (att == 3) {
                                    value += u8.getSkill();
                                }
                                // Integer division applies: a base of 30 plus a stat of 25 gives
                                // 55 and adds 5 experience.
                                u8.addExperience(value / 10);
                            }
                        }
                    }
                }
            }
            this.stage = 1290;
            if (h2 == 22 && dawn) {
                this.game.rentEntries.removeAllElements();
                this.game.state.values[26] = 0;
                int rent = 0;
                for (int i = 0; i < this.game.districts.size(); ++i) {
                    final District d3 = (District)this.game.districts.elementAt(i);
                    Unit2 payer = null;
                    int dc = 0;
                    // Picks the resident with the highest score. On a tie the earlier resident
                    // stays payer.
                    for (int k = 0; k < d3.residents.size(); ++k) {
                        Unit2 u9 = (Unit2)d3.residents.elementAt(k);
                        if (payer == null) {
                            dc = u9.score;
                        } else if (u9.score > dc) {
                            dc = u9.score;
                        } else {
                            u9 = payer;
                        }
                        payer = u9;
                    }
                    // Payment is capped at the payer's score, while dueRent keeps the full amount.
                    // Example: due 50 with score 30 records paid 30 and due 50. An empty district
                    // records 0 paid.
                    int contribution = d3.rentDue();
                    if (payer != null) {
                        if (payer.score < contribution) {
                            contribution = payer.score;
                        }
                        payer.spendStamina(contribution);
                    } else {
                        contribution = 0;
                    }
                    d3.paidRent[this.game.state.values[1]] = contribution;
                    d3.dueRent[this.game.state.values[1]] = d3.rentDue();
                    rent += contribution;
                    if (contribution > 0) {
                        // A district that pays must have at least one tile, since firstElement on
                        // an empty Vector throws.
                        final MapTile tile = (MapTile)d3.tiles.firstElement();
                        this.game.rentEntries.addElement(new int[] { tile.col, tile.row, contribution, 0 });
                    }
                }
                if (rent > 0) {
                    final String str3 = StringUtil.format("房租收入 <co=FFFF00><0></co>得到了", formatAmount("万", rent));
                    this.game.showMessage(str3);
                }
                // Income and the fund record are posted even when rent is 0.
                this.game.addIncome(rent);
                this.game.recordFund(0, 0, rent);
                this.game.state.values[26] = rent;
            }
            this.stage = 1300;
            if (h2 == 20) {
                for (int i = 0; i < this.game.buildings.length; ++i) {
                    final Building2 b3 = this.game.buildings[i];
                    if (b3 != null) {
                        if (b3.state != 1) {
                            if (b3.state != 2) {
                                if (this.game.checkCondition(b3.effectMatrix, null)) {
                                    b3.markBuilt();
                                }
                            }
                        }
                    }
                }
            }
            this.stage = 1310;
            // Runs at every hour boundary in month 0, but the break below allows at most one birth
            // per call across all districts.
            if (this.game.state.values[1] == 0) {
                boolean mapperDone = false;
                for (int i = 0; i < this.game.districts.size(); ++i) {
                    final District d4 = (District)this.game.districts.elementAt(i);
                    if (d4.residents.size() == 0 || d4.isClosed() || d4.occupancy() >= d4.pageNo) {
                        continue;
                    }
                    for (int j = 0; j < d4.residents.size(); ++j) {
                        final Unit2 u10 = (Unit2)d4.residents.elementAt(j);
                        if (BitUtils.testBits(u10.flags, 262144)) {
                            continue;
                        }
                        if (u10.ageGroup != 4) {
                            continue;
                        }
                        if (u10.partner == null) {
                            continue;
                        }
                        if (u10.relation == 6) {
                            continue;
                        }
                        if (u10.relation == 7) {
                            continue;
                        }
                        if (u10.offspring.length >= 2) {
                            continue;
                        }
                        if (u10.birthYear == this.game.state.values[0]) {
                            continue;
                        }
                        // A first child needs a rating of 100 and a second needs 500. Units with
                        // two children were skipped above.
                        int j2 = 100;
                        if (u10.offspring.length > 0) {
                            j2 = 500;
                        }
                        if (d4.rating() < j2) {
                            continue;
                        }
                        System.out.println(u10.getDisplayName(false) + "\t" + u10.offspring.length + "\t" + d4.rating());
                        u10.addChild();
                        mapperDone = true;
                        break;
                    }
                    if (mapperDone) {
                        break;
                    }
                }
            }
            this.stage = 1320;
            if (this.game.state.values[1] == 2) {
                if (!dawn) {
                    this.stage = 1330;
                    if (h2 == 12) {
                        int need = 0;
                        for (int i = 0; i < this.game.buildings.length; ++i) {
                            if (this.game.buildings[i] != null) {
                                this.game.refreshBuilding(this.game.buildings[i], true);
                                // Counts buildings whose progress has reached the requirement and
                                // whose result is not 1. A count of zero gives event 7; otherwise
                                // event 8 carries the count and command 58 is queued.
                                if (this.game.buildings[i].state == 1 && this.game.buildings[i].required <= this.game.buildings[i].progress && this.game.buildings[i].result != 1) {
                                    ++need;
                                }
                            }
                        }
                        if (need == 0) {
                            this.game.fireEvent(7, null, null);
                        } else {
                            this.game.fireEvent(8, String.valueOf(need), null);
                            queueCommand(new Command(58));
                        }
                    }
                    if (h2 == 7 && this.game.hasHealer()) {
                        this.game.fireEvent(186, null, null);
                    }
                }
                // Picks one unit per hour boundary, in hours 10..20 of month 2. Bit 33554432 keeps
                // a picked unit out until the next year clears it.
                if (h2 >= 10 && h2 <= 20) {
                    this.stage = 1340;
                    for (int j = 0; j < this.game.units.size(); ++j) {
                        final Unit2 u11 = (Unit2)this.game.units.elementAt(j);
                        if (u11.kind != 0) {
                            continue;
                        }
                        if (u11.ageGroup != 4) {
                            continue;
                        }
                        if (u11.relation != 0 && u11.relation != 1) {
                            continue;
                        }
                        if (BitUtils.testBits(u11.flags, 262144)) {
                            continue;
                        }
                        if (BitUtils.testBits(u11.flags, 33554432)) {
                            continue;
                        }
                        if (BitUtils.testBits(u11.flags, 16384)) {
                            continue;
                        }
                        // buildingIndex must be a valid buildingTable index.
                        final Building b5 = this.game.buildingTable[u11.buildingIndex];
                        final boolean success2 = Game.randomInt(100) < this.game.computeChance(b5, u11, false);
                        final String arg = this.game.labelOf(u11.owner) + "\t" + u11.getDisplayName(false);
                        this.game.fireEvent(187, arg, null);
                        final Command cmd3 = new Command(61);
                        cmd3.unit = u11;
                        cmd3.index = u11.buildingIndex;
                        cmd3.flag = (success2 ? 1 : 0);
                        queueCommand(cmd3);
                        u11.flags = BitUtils.or(u11.flags, 33554432);
                        break;
                    }
                }
            }
            this.stage = 1350;
            if (this.game.state.values[1] == 3) {
                if (dawn) {
                    this.stage = 1360;
                    if (h2 == 12) {
                        // Only the first building in state 2 is announced.
                        Building2 b3 = null;
                        for (int i = 0; i < this.game.buildings.length; ++i) {
                            if (this.game.buildings[i] != null) {
                                if (this.game.buildings[i].state == 2) {
                                    b3 = this.game.buildings[i];
                                    break;
                                }
                            }
                        }
                        if (b3 != null) {
                            if (!this.game.hasEvent(142)) {
                                this.game.fireEvent(142, null, null);
                            }
                            this.game.fireEvent(9, b3.name, null);
                            final Command cmd4 = new Command(69);
                            cmd4.index = b3.id;
                            queueCommand(cmd4);
                            this.game.fireEvent(10, b3.name, null);
                        }
                    }
                    this.stage = 1370;
                    if (h2 == 23) {
                        this.game.fireEvent(161, null, null);
                        queueCommand(new Command(51));
                    }
                } else {
                    this.stage = 1380;
                    if (h2 == 7 && this.game.hasGuard()) {
                        this.game.fireEvent(183, null, null);
                    }
                    this.stage = 1390;
                    if (h2 == 15 && this.game.hasGuard()) {
                        this.game.fireEvent(184, null, null);
                        queueCommand(new Command(62));
                    }
                }
            }
        }
    }

}
